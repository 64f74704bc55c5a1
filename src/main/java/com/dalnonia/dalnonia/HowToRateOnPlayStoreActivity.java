/*
 * Shows a dialog with a cached image that explains how to rate the app, taking the image URL from
 * RemoteConfigManager. onCreate finishes at once when FileDownloader has no cached file for that
 * URL, and closing the dialog finishes the activity. hasRatingImage applies the same two checks,
 * so callers can tell beforehand whether this screen has anything to show.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.overlay.RemoteConfigManager;
import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.FileDownloader;

import java.io.File;

public class HowToRateOnPlayStoreActivity extends BaseScreenActivity {
  public static final String TAG = HowToRateOnPlayStoreActivity.class.getSimpleName();
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String url = RemoteConfigManager.getHowToRate();
    // An empty URL returns without calling finish, unlike the missing-file case below.
    if (url.isEmpty()) {
      return;
    }
    File imgFile = FileDownloader.getCachedFile(this, url);
    if (imgFile == null) {
      finish();
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The view is inflated with a null parent because the dialog supplies its own container.
    @SuppressLint("InflateParams")
    View d = LayoutInflater.from(this).inflate(R.layout.how_to_rate_on_play_store, null);
    ImageView imageView = d.findViewById(R.id.how_to_rate_image);
    imageView.setImageURI(Uri.fromFile(imgFile));
    builder.setView(d);
    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
    Dialog dialog = builder.create();
    // Finishing on dismiss, not in the OK handler, covers every way the dialog closes.
    dialog.setOnDismissListener(dialogInterface -> finish());
    AppUtils.showDialogSafe(dialog, null);
  }

  @Override
  public String getScreenName() {
    return HowToRateOnPlayStoreActivity.class.getSimpleName();
  }

  /**
   * @return true if we have instructions how to rate our app on Google Play
   */
  public static boolean hasRatingImage(Context context) {
    String downloadFrom = RemoteConfigManager.getHowToRate();
    if (downloadFrom.isEmpty()) {
      return false;
    }
    // A null result from the cache means there is no image to show, even when a URL is configured.
    File f = FileDownloader.getCachedFile(context, downloadFrom);
    return f != null;
  }
}
