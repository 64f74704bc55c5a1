package com.dalnonia.dalnonia;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Shows a mock of the Samsung Pie assist settings screen. */
public class MockAssistSettingsActivity extends AppCompatActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This screen only inflates a static layout.
    setContentView(R.layout.mock_assist_settings_samsung_pie);
  }
}
