/*
 * Hosts the ads-removal purchase. start() opens this activity in a new, cleared task. onCreate
 * hands the activity to BillingHelper.launchRemovalFlow with closeScreen as the callback, and that
 * callback finishes the activity.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.overlay.BaseScreenActivity;
import app.overlay.BillingHelper;

/**
 * An Activity that starts the In-App Billing flow
 */
public class AdsRemovalActivity extends BaseScreenActivity {
  public static final String TAG = AdsRemovalActivity.class.getSimpleName();

  public static void start(final Context context) {
    final Intent intent = new Intent(Intent.ACTION_SEND, null, context, AdsRemovalActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // CLEAR_TASK only takes effect together with NEW_TASK. It empties the target task before this
    // activity starts.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  @Override public String getScreenName() {
    return TAG;
  }

  public void closeScreen() {
    finish();
  }

  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    BillingHelper.launchRemovalFlow(this, this::closeScreen);
  }
}
