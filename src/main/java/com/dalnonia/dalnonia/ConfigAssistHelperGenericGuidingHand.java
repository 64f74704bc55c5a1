package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.overlay.GuideHelperActivity;

public class ConfigAssistHelperGenericGuidingHand extends GuideHelperActivity {

/**
 * Log tag for this screen.
 */
public static final String TAG = ConfigAssistHelperGenericGuidingHand.class.getSimpleName();

/**
 * All arguments are passed through to launchHelper; the false argument precedes indefinite in its
 * order.
 */
public static void launch(
    Context context,
    String widgetId,
    boolean indefinite,
    int value,
    int star,
    long startTimeMillis,
    boolean useSideChannel,
    boolean useImpression,
    boolean reverseTransition,
    String animationType) {
  Intent startIntent = new Intent(context, ConfigAssistHelperGenericGuidingHand.class);
  // Argument order differs from this method's own parameters: startTimeMillis follows
  // useSideChannel and reverseTransition, and widgetId comes last.
  launchHelper(context, startIntent, false, indefinite, value, star,
      useSideChannel, reverseTransition, startTimeMillis, animationType, useImpression, widgetId);
}

@Override
public String getScreenName() {
  return "ConfigAssistHelperGenericGuidingHand";
}

@Override
public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
}

@Override
public void onResume() {
  super.onResume();
}
}
