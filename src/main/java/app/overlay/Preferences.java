/*
 * Maps each app setting to a string key in the preference store held by DataContentProvider:
 * getters read the raw string and turn it into a typed value with a default for a missing key, and
 * setters turn the value into a string and pass it to setSharedPrefValue. That method checks the
 * in-memory PREFS_CACHE and, if the value changed, sends it to the provider through the
 * ContentResolver. There are two separate stores, the normal map and the flagged (ephemeral) map.
 * A key written with putPref must be read with getPrefFlagged, and a key written with
 * setSharedPrefValue(..., false) must be read with getPref, or the reader sees null. Some settings
 * are composite strings or Base64-encoded protobuf messages.
 */
package app.overlay;

import com.dalnonia.dalnonia.FrameshapeProto$FrameShapes;
import com.dalnonia.dalnonia.ScreenInfoProto$ReminderConfig;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;
import android.util.Size;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.DalnoniaApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// the following class gives a convenience interface to getting and setting preference, leaving aside the low-level storage issues
// convert the value of your own preferenceas appropriate
public class Preferences {

  ///////////////////////////////////////////////////////////////////////////////////////////
  // NB! the preference values are retrieved and updated synchronously
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static int getJpgQuality(Context context) {
    // Like most numeric getters here, a missing key gives the default, but a stored string that is
    // not a number makes parseInt throw NumberFormatException to the caller.
    String s = getPref(context, "jpgQual");
    return s == null ? 80 : Integer.parseInt(s);
  }

  public static void setJpgQuality(Context context, int jpgQuality) {
    setSharedPrefValue(context, "jpgQual", String.valueOf(jpgQuality), false, false);
  }

    public static int getObLaunchMode(Context context) {
        // Read from the flagged store because the matching setter writes with putPref; a missing
        // key gives mode 0.
        String s = getPrefFlagged(context, "ob_launch_mode");
        if (s == null) {
            return 0;
        }
        return Integer.parseInt(s);
    }

    public static void setObLaunchMode(Context context, int obLaunchMode) {
        // putPref writes to the flagged store, so this value can only be read back through
        // getPrefFlagged.
        putPref(context, "ob_launch_mode", String.valueOf(obLaunchMode));
    }

    public static void setObSugMode(Context context, int obSugMode) {
        putPref(context, "ob_sug_mode", String.valueOf(obSugMode));
    }

  public static int getVidQualFps(Context context) {
    String s = getPref(context, "vidQualFPS");
    return s == null ? 30 : Integer.parseInt(s);
  }

  public static void setVidQualFps(Context context, int vidQualFps) {
    setSharedPrefValue(context, "vidQualFPS", String.valueOf(vidQualFps), false, false);
  }

  /**
   * When no bitrate is stored, the default comes from remote config and the real screen size. The
   * first entry whose minimum size the screen's shorter side reaches wins, so entries should be
   * listed from largest to smallest. Example: config "1440:10,1080:8,0:4" on a 1080x2400 screen
   * gives vSize 1080; 1440 is not reached, 1080 is, so the result is 8 * 1000000 = 8000000.
   */
  public static int getVidQualBps(Context context) {
    String s = getPref(context, "vidQualBps");
    if (s == null) {
      // use the default one according to device. Smaller devices get lower resolutions!
      Point screenSize = new Point();
      AppUtils.getRealScreenSize(context, screenSize);
      int shortSide = screenSize.x;
      int longSide = screenSize.y;
      // comma separated "minSize:mbps" entries
      String howInstAs = RemoteConfigManager.howInstAs.get();
      // default values
      int bitRate = 6000000;
      // A null or empty config, or one where no entry matches, keeps the 6000000 default.
      if (howInstAs != null && !howInstAs.isEmpty()) {
        String[] parts = howInstAs.split(",");
        List<Pair<Integer, Integer>> intParts = new ArrayList<>();
        for (String part : parts) {
          String[] subParts = part.split(":");
          // Entries without exactly one colon, and entries with non-numeric parts, are dropped
          // without error.
          if (subParts.length == 2) {
            try {
              intParts.add(new Pair<Integer, Integer>(Integer.parseInt(subParts[0]), Integer.parseInt(subParts[1])));
            } catch (NumberFormatException e) {
              // skip malformed entries
            }
          }
        }
        // min is taken because getRealScreenSize fills x and y in the device's current
        // orientation, not as short and long side.
        int vSize = Math.min(shortSide, longSide);
        for (Pair<Integer, Integer> pair : intParts) {
          if (vSize >= pair.first) {
            // first entry whose minimum size is reached by the screen
            bitRate = pair.second * 1000000;
            break;
          }
        }
      }
      return bitRate;
    }
    return Integer.parseInt(s);
  }

  public static void setVidQualBps(Context context, int vidQualBps) {
    setSharedPrefValue(context, "vidQualBps", String.valueOf(vidQualBps), false, false);
  }

  /**
   * Returns the stored pair when both sides are stored; otherwise missing sides come from the real
   * screen size and the pair is reduced.
   */
  public static Size getVidQualResolution(Context context, boolean portrait) {
    String shortSideS = getPref(context, "vidQualResSs");
    String longSideS = getPref(context, "vidQualResLs");
    // use the default one according to device. Smaller devices get lower resolutions!
    int shortSide, longSide;
    if (shortSideS == null || longSideS == null) {
      Point screenSize = new Point();
      AppUtils.getRealScreenSize(context, screenSize);
      // If only one side is stored, that stored side is used as is, and it is still halved
      // together with the derived side below.
      shortSide = shortSideS == null ? Math.min(screenSize.x, screenSize.y) : Integer.parseInt(shortSideS);
      longSide = longSideS == null ? Math.max(screenSize.x, screenSize.y) : Integer.parseInt(longSideS);
      // Limit resolution: halve until the short side is below 1080
      if (!AppUtils.isSamsungDevice()) {
        // Example on a non-Samsung 1440x3200 screen: shortSide 1440 is at least 1080, so it halves
        // once to 720 and longSide to 1600, and the loop stops. Both sides are halved together to
        // keep the aspect ratio, up to integer rounding. A short side of 0 skips the loop.
        while (shortSide >= 1080) {
          shortSide /= 2;
          longSide /= 2;
        }
      }
    } else {
      shortSide = Integer.parseInt(shortSideS);
      longSide = Integer.parseInt(longSideS);
    }
    // Portrait gives width = short side; landscape swaps the two so width is the long side.
    if (portrait) {
      return new Size(shortSide, longSide);
    } else {
      return new Size(longSide, shortSide);
    }
  }

  public static void setVidQualResolution(Context context, int shortSide, int longSide) {
    // The two sides are written as separate keys, so getVidQualResolution only skips the
    // screen-derived default once both have been set.
    setSharedPrefValue(context, "vidQualResSs", String.valueOf(shortSide), false, false);
    setSharedPrefValue(context, "vidQualResLs", String.valueOf(longSide), false, false);
  }

  public static int getAdsRemStatus(Context context) {
    String s = getPref(context, "adsRemStatus");
    return s == null ? 0 : Integer.parseInt(s);
  }

  public static void setAdsRemStatus(Context context, int status) {
    setSharedPrefValue(context, "adsRemStatus", String.valueOf(status), false, false);
  }

  /**
   * An ads-removed status of 2 always returns 5, whatever gdprStatus holds; every other status
   * falls through to the stored value, default 0.
   */
  public static int getGdprStatus(Context context) {
    int adsRemStatus = getAdsRemStatus(context);
    // ads removed status overrides the stored gdpr status
    if (adsRemStatus == 2) {
      return 5;
    }
    String s = getPref(context, "gdprStatus");
    int gdprStatus = s == null ? 0 : Integer.parseInt(s);
    return gdprStatus;
  }

  public static void setGdprStatus(Context context, int status) {
    setSharedPrefValue(context, "gdprStatus", String.valueOf(status), false, false);
  }

  public static boolean isNotForCap(Context context) {
    String s = getPref(context, "notForCap");
    // Boolean getters follow two patterns. "s != null && parse" defaults to false. "s == null ||
    // parse" defaults to true. Any stored string other than a case-insensitive "true" reads as
    // false.
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setNotForCap(Context context, boolean notCap) {
    setSharedPrefValue(context, "notForCap", String.valueOf(notCap), false, false);
  }

  public static boolean isNotForCapKeep(Context context) {
    String s = getPref(context, "notForCapKeep");
    // Defaults to true when never stored.
    return s == null || Boolean.parseBoolean(s);
  }

  public static long getNumSavedScreenshots(Context context) {
    String s = getPref(context, "num_saved_screenshots");
    return s == null ? 0 : Long.parseLong(s);
  }

  /**
   * Takes an int but the getter parses a long, so stored values always fit both.
   */
  public static void setNumSavedScreenshots(Context context, int number) {
    setSharedPrefValue(context, "num_saved_screenshots", String.valueOf(number), false, false);
  }

  /**
   * Read-modify-write on screenshots_counter: an absent key counts as 0, so the first call stores
   * "1".
   */
  public static void incrementScreenshotsCounter(Context context) {
    String s = getPref(context, "screenshots_counter");
    int numScr =  s == null ? 0 : Integer.parseInt(s);
    numScr++;
    setSharedPrefValue(context, "screenshots_counter", String.valueOf(numScr), false, false);
  }

  public static long getAdSabotageCount(Context context) {
    String s = getPref(context, "adSabotagePCnt");
    return s == null ? 0 : Long.parseLong(s);
  }

  public static void setFolderId(Context context, String folderId) {
    setSharedPrefValue(context, "folderId", folderId, false, false);
  }

  public static void clearPublicKeyFolderId(Context context, String folderId) {
    // Writes null for the key; the folderId argument is not used.
    setSharedPrefValue(context, "publicKeyFolderId", null, false, false);
  }

  /**
   * Returns false before agreement with the terms, whatever "ownsat" holds.
   */
  public static boolean isOwnsAt(Context context) {
    if (!isAgreedTermsAndPrivacy(context)) {
      return false;
    }
    String s = getPref(context, "ownsat");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setOwnsAt(Context context, boolean ownsAt) {
    setSharedPrefValue(context, "ownsat", String.valueOf(ownsAt), false, false);
  }

  /**
   * The stored value is URL-safe Base64 of the proto bytes. A missing key, bad Base64 or bad proto
   * bytes all fall through to the built-in default of interval 2 hours and best time 20:00.
   */
  public static ScreenInfoProto$ReminderConfig getReminderConfig(Context context) {
    String s = getPref(context, "reminder_default_interval");
    if (s != null) {
      try {
        ScreenInfoProto$ReminderConfig config = ScreenInfoProto$ReminderConfig.parseFrom(Base64.decode(s, Base64.URL_SAFE));
        if (config != null) {
          return config;
        }
      } catch (Exception e) {
        // fall back to the default config
      }
    }
    return ScreenInfoProto$ReminderConfig.newBuilder()
                           .setPrefferedDefaultReminder(0)
                           .setPrefferedTimeIntervalHours(2)
                           .setBestTimeHour(20)
                           .setBestTimeMinutes(0)
                           .build();
  }

  public static void setInstallVersion(Context context, long code) {
    setSharedPrefValue(context, "installVersionKey", String.valueOf(code), false, false);
  }

  public static boolean isOrganizeScreenshots(Context context) {
    String s = getPref(context, "organize_screenshots");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setOrganizeScreenshots(Context context, boolean organize) {
    setSharedPrefValue(context, "organize_screenshots", String.valueOf(organize), false, false);
  }

    public static boolean isOnlinePref(Context context) {
        String s = getPref(context, "online_pref");
        return s != null && Boolean.parseBoolean(s);
    }

    public static void setOnlinePref(Context context, boolean organize) {
        setSharedPrefValue(context, "online_pref", String.valueOf(organize), false, false);
    }

    public static void setHasPermanentKeys(Context context, boolean hasPermanentKeys) {
        setSharedPrefValue(context, "hasPermanentKeys", String.valueOf(hasPermanentKeys), false, false);
    }


    public static void setLdpKey(Context context, Long ldpKey) {
        // A null Long is stored as the string "null", not as a missing key.
        String marker = String.valueOf(ldpKey);
        setSharedPrefValue(context, "ldpkey", marker, false, false);
    }

    // stored as "<value>:<timestamp in ms>"
    public static void setIpGeo(Context context, String ipGeo, long timestamp) {
        setSharedPrefValue(context, "ipgeo", ipGeo + ":" + timestamp, false, false);
    }

    // returns the stored value only if it is younger than maxAgeSeconds
    public static String getIpGeo(Context context, long maxAgeSeconds) {
        // Example: stored "abc:1000" with maxAgeSeconds 60 is returned only while
        // currentTimeMillis() - 1000 < 60000. A value that itself contains ':' splits into more
        // than two parts and reads as null. A timestamp that is not a number also reads as null.
        String s = getPref(context, "ipgeo");
        if (s == null) {
            return null;
        }
        String[] parts = s.split(":");
        if (parts.length != 2) {
            return null;
        }
        try {
            long timestamp = Long.parseLong(parts[1]);
            if (System.currentTimeMillis() - timestamp < maxAgeSeconds * 1000L) {
                return parts[0];
            }
        } catch (NumberFormatException e) {
            // treat as missing
        }
        return null;
    }

    public static boolean isInTutorial(Context context) {
        String s = getPref(context, "in_tutorial");
        return s != null && Boolean.parseBoolean(s);
    }

    public static void setInTutorial(Context context, boolean inTutorial) {
        // Turning the tutorial off also stamps time_tutorial_end with the current time; turning it
        // on leaves that stamp alone.
        setSharedPrefValue(context, "in_tutorial", String.valueOf(inTutorial), false, false);
        if (!inTutorial) {
            setSharedPrefValue(context, "time_tutorial_end", String.valueOf(System.currentTimeMillis()), false, false);
        }
    }

    public static void setFuncRecSeq(Context context, int funcRecSeq) {
        setSharedPrefValue(context, "func_rec_seq", String.valueOf(funcRecSeq), false, false);
    }

    public static void setRecScreen(Context context, boolean recScreen) {
        putPref(context, "isRecScreen", String.valueOf(recScreen));
    }

    public static void setUpwmpd(Context context, boolean upwmpd) {
        putPref(context, "upwmpd", String.valueOf(upwmpd));
    }
  ///////////////////////////////////////////////////

  ///////// TERMS PREFS
  public static boolean isAgreedTermsAndPrivacy(Context context) {
    // Only the presence of the key counts, not its value, so storing "false" here would still
    // count as agreed.
    return getPref(context, "agreed_terms_and_privacy") != null;
  }

  public static void setAgreedTermsAndPrivacy(Context context) {
    setSharedPrefValue(context, "agreed_terms_and_privacy", String.valueOf(true), false, false);
  }
  ///////////////////////////////////////////////////

  ///////// FLOATING BUTTON PREFS
  public static boolean isFloatingButton(Context context) {
    // The floating button reads as off until the terms are agreed, even if true is stored.
    if (!isAgreedTermsAndPrivacy(context)) {
      return false;
    }
    String s = getPref(context, "floatingButton");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setFloatingButton(Context context, boolean fb) {
    setSharedPrefValue(context, "floatingButton", String.valueOf(fb), false, false);
  }
  ///////////////////////////////////////////////////

  ///////// AUTOSAVE SCREENSHOT PREFS /////////////
  public static boolean isAutoSave(Context context) {
    String s = getPref(context, "auto_save");

    return s != null && Boolean.parseBoolean(s);
  }

  public static void setAutoSave(Context context, boolean autoSave) {
    setSharedPrefValue(context, "auto_save", String.valueOf(autoSave), false, false);
  }
  ////////////////////////////////////////////////

  ////////// ADS REM TIMESTAMP PREF /////////////
  public static void setAdsRemTsPen(Context context, long ts) {
    setSharedPrefValue(context, "adsRemTsPen", String.valueOf(ts), false, false);
  }
  ////////////////////////////////////////////////

  public static Long getInvInfoBlk(Context context) {
    String s = getPref(context, "invInfoBlk");
    // Returns a boxed Long; a missing key gives 0L rather than null.
    return s == null ? 0L : Long.parseLong(s);
  }

  public static boolean isSaveInSdCard(Context context) {
    String s = getPref(context, "saveInSDCard");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setSaveInSdCard(Context context, boolean saveInSdCard) {
    setSharedPrefValue(context, "saveInSDCard", String.valueOf(saveInSdCard), false, false);
  }
  //////////////////////////////////////////////////

  ///////////// SAVE IN GALLERY PREFS /////////////////////////////
  public static boolean isSaveInGallery(Context context) {
    String s = getPref(context, "saveInGallery");
    return s == null || Boolean.parseBoolean(s);
  }

  public static void setSaveInGallery(Context context, boolean saveInGallery) {
    setSharedPrefValue(context, "saveInGallery", String.valueOf(saveInGallery), false, false);
  }
  ////////////////////////////////////////////////////////////////

  ///////////// BACKUP PREFS /////////////////////////////
  public static boolean isBackupOnWifiOnly(Context context) {
    String s = getPref(context, "backup_on_wifi_only");
    return s == null || Boolean.parseBoolean(s);
  }

  public static void setBackupOnWifiOnly(Context context, boolean wifiOnly) {
    setSharedPrefValue(context, "backup_on_wifi_only", String.valueOf(wifiOnly), false, false);
  }
  ////////////////////////////////////////////////////////////////

  ///////////EDGE PREFS
  public static boolean isLaunchingEdgeBoot(Context context) {
    // Flagged store, matching putPref in setLaunchingEdgeBoot.
    String s = getPrefFlagged(context, "launchingEdgeBoot");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setLaunchingEdgeBoot(Context context, boolean launchingEdgeBoot) {
    putPref(context, "launchingEdgeBoot", String.valueOf(launchingEdgeBoot));
  }

  public static void setLastTClickedAds(Context context, long lastTClicked) {
    setSharedPrefValue(context, "lastTClickedAds", String.valueOf(lastTClicked), false, false);
  }

  public static void setLastAdsErrorTime(Context context, long ts) {
    setSharedPrefValue(context, "lTimestampAdsError", String.valueOf(ts), false, false);
  }

  /**
   * Returns true only when the flagged "edge_pos" value has exactly three comma-separated floats.
   * Any exception, including a dst shorter than 3, gives false. After a parse failure partway
   * through, the earlier elements of dst may already have been overwritten.
   */
  public static boolean readEdgePos(Context context, float[] dst) {
    try {
      String edgePosStr = getPrefFlagged(context, "edge_pos");
      if (edgePosStr == null) {
        return false;
      }
      String[] parts = edgePosStr.split(",");
      if (parts.length != 3) {
        return false;
      }
      for (int k = 0; k < 3; k++) {
        dst[k] = Float.parseFloat(parts[k]);
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static void setEdgePos(Context context, float[] pos) {
    // A null array stores a null value. In the main process that write is skipped when the key was
    // never cached.
    putPref(context, "edge_pos", pos == null ? null : pos[0] + "," + pos[1] + "," + pos[2]);
  }

  public static void setEdgeObMode(Context context, boolean edgeObMode) {
    putPref(context, "edge_ob_mode", String.valueOf(edgeObMode));
  }

  public static void setEdgeMustAnimate(Context context, long edgeMustAnimate) {
    putPref(context, "edge_must_animate", String.valueOf(edgeMustAnimate));
  }

  public static void setEdgeDeformation(Context context, float d_x, float d_y) {
    // Stored as "x,y" in the flagged store.
    putPref(context, "edge_deformation", d_x + "," + d_y);
  }

  public static void setEdgeThickness(Context context, int thickness) {
    setSharedPrefValue(context, "edge_thickness", String.valueOf(thickness), false, false);
  }

  public static int getEdgeYPos(Context context) {
    String s = getPref(context, "edge_y_pos");
    return s == null ? 50 : Integer.parseInt(s);
  }

  public static void setEdgeYPos(Context context, int percent) {
    setSharedPrefValue(context, "edge_y_pos", String.valueOf(percent), false, false);
  }

  public static void setEdgeSize(Context context, int percent) {
    setSharedPrefValue(context, "edge_size", String.valueOf(percent), false, false);
  }

  public static void setEdgeColor(Context context, int color) {
    setSharedPrefValue(context, "edge_color", String.valueOf(color), false, false);
  }

  ///////////////////////////////////////////////////////////////////

  ///////////VIDEO RECORDER PREFS
  public static boolean isRecAudio(Context context) {
    String s = getPref(context, "recAudio");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setRecAudio(Context context, boolean rec) {
    setSharedPrefValue(context, "recAudio", String.valueOf(rec), false, false);
  }

  public static boolean isLimVideoDuration(Context context) {
    String s = getPref(context, "limVideoDuration");
    return s == null || Boolean.parseBoolean(s);
  }

  public static void setLimVideoDuration(Context context, boolean lim) {
    setSharedPrefValue(context, "limVideoDuration", String.valueOf(lim), false, false);
  }

  public static long getMaxVideoDuration(Context context) {
    String s = getPref(context, "maxVideoDuration");
    // Default 180; stored values below 10 are raised to 10, so callers never see less than 10.
    return s == null ? 180 : Math.max(10, Long.parseLong(s));
  }

  public static void setMaxVideoDuration(Context context, long duration) {
    setSharedPrefValue(context, "maxVideoDuration", String.valueOf(duration), false, false);
  }

  public static boolean isRunImgProc(Context context) {
    // On a device whose primary ABI does not contain "x86", image processing is always on and the
    // stored value is ignored. A null ABI falls through to the stored preference, default true.
    if (Build.CPU_ABI != null && !Build.CPU_ABI.contains("x86")) {
      return true;
    }
    String s = getPref(context, "run_img_proc");
    return s == null || Boolean.parseBoolean(s);
  }

  public static void setRunImgProc(Context context, boolean runImgProc) {
    // The setter mirrors the getter: on non-x86 ABIs nothing is written.
    if (Build.CPU_ABI != null && !Build.CPU_ABI.contains("x86")) {
      return;
    }
    setSharedPrefValue(context, "run_img_proc", String.valueOf(runImgProc), false, false);
  }

  // CHECKPOINTS
  public static boolean isCheckPoint(Context context, String id) {
    // Each checkpoint id gets its own key prefixed with "checkPoint:", so ids need no
    // registration.
    String s = getPref(context, "checkPoint:" + id);
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setCheckPoint(Context context, String id, boolean value) {
    setSharedPrefValue(context, "checkPoint:" + id, String.valueOf(value), false, false);
  }

  /**
   * Portrait and landscape positions use separate keys. Each axis defaults to -1 on its own, so a
   * half-stored position gives one real coordinate and one -1.
   */
  public static Point getVidCamPosition(Context context, boolean portrait) {
    String sx = getPref(context, portrait ? "vidCamPX" : "vidCamLX");
    int rx = sx == null ? -1 : Integer.parseInt(sx);
    String sy = getPref(context, portrait ? "vidCamPY" : "vidCamLY");
    int ry = sy == null ? -1 : Integer.parseInt(sy);
    return new Point(rx, ry);
  }

  public static void setVidCamPositions(Context context, boolean portrait, int xCam, int yCam) {
    setSharedPrefValue(context, portrait ? "vidCamPX" : "vidCamLX", String.valueOf(xCam), false, false);
    setSharedPrefValue(context, portrait ? "vidCamPY" : "vidCamLY", String.valueOf(yCam), false, false);
  }

  // VID CAM SIZES
  public static int getVidRecCamSize(Context context) {
    String s = getPref(context, "vidRecCamSize");
    // Default is the midpoint of the dimension range with integer division, e.g. min 100 and max
    // 301 give 200.
    if (s == null) {
      // default to the middle of the allowed range
      int min = context.getResources().getDimensionPixelSize(R.dimen.video_rec_min_camera_size);
      int max = context.getResources().getDimensionPixelSize(R.dimen.video_rec_max_camera_size);
      return (max + min) / 2;
    }
    return Integer.parseInt(s);
  }

  /**
   * Maps 0..100 linearly onto min..max. Example: min 100, max 300, size 50 gives 0.5, so 100 + 0.5
   * * 200 = 200. Sizes above 100 are capped at max, and negative sizes are clamped up to min.
   */
  public static int percentToCamSize(Context context, int size) {
    int min = context.getResources().getDimensionPixelSize(R.dimen.video_rec_min_camera_size);
    int max = context.getResources().getDimensionPixelSize(R.dimen.video_rec_max_camera_size);
    // Max size in range
    float percRes = Math.min(1, size / 100.0f);
    return (int) Math.min(max, Math.max(min, min + percRes * (max - min)));
  }

  /**
   * Inverse of percentToCamSize after clamping camSize into min..max. Example: min 100, max 300,
   * camSize 250 gives diff 150, and 150 / 200 * 100 = 75. The final cast truncates toward zero.
   */
  public static int camSizeToPercent(Context context, int camSize) {
    int min = context.getResources().getDimensionPixelSize(R.dimen.video_rec_min_camera_size);
    int max = context.getResources().getDimensionPixelSize(R.dimen.video_rec_max_camera_size);

    camSize = Math.min(max, Math.max(min, camSize));
    int camSizeDiff = camSize - min;
    float percRes = (camSizeDiff / (float)(max - min)) * 100.0f;
    return (int) Math.min(100, Math.max(0, percRes));
  }

  // VID REC PENCIL COLOR
  public static void setVidRecPencilColor(Context context, int color) {
    setSharedPrefValue(context, "vidRecPencilColor", String.valueOf(color), false, false);
  }

  // VID REC PENCIL THICKNESS
  public static void setVidRecPencilThickness(Context context, int px) {
    setSharedPrefValue(context, "vidRecPencilThickness", String.valueOf(px), false, false);
  }


  public static int getVidMenuColor(Context context) {
    String s = getPref(context, "vidMenuColor");
    // The default comes from the colour resource and is not written back to the store.
    return s == null ? context.getResources().getColor(R.color.vidMenuDefaultColor) : Integer.parseInt(s);
  }

  public static void setVidMenuColor(Context context, int color) {
    setSharedPrefValue(context, "vidMenuColor", String.valueOf(color), false, false);
  }

  public static boolean isClapperboardEnabled(Context context) {
    String s = getPref(context, "clapperboardEnabled");
    return s == null || Boolean.parseBoolean(s);
  }

  public static void setClapperboardEnabled(Context context, boolean enabled) {
    setSharedPrefValue(context, "clapperboardEnabled", String.valueOf(enabled), false, false);
  }

  /**
   * Tests bits of the "dont_ask_again" value, not of "bit_flags"; compare isBitFlagSet.
   */
  public static boolean hasBitFlag(Context context, long bitFlag) {
    long originBitFlags = Preferences.getDontAskAgain(context);
    return (originBitFlags & bitFlag) != 0;
  }
  ////////////////////////////////////////////////////////////////////////

  public static void setVidControlPositions(Context context, boolean portrait,
                                            int xControl, int yControl) {
    // Same portrait and landscape key split as setVidCamPositions.
    setSharedPrefValue(context, portrait ? "vidControlPX" : "vidControlLX", String.valueOf(xControl), false, false);
    setSharedPrefValue(context, portrait ? "vidControlPY" : "vidControlLY", String.valueOf(yControl), false, false);
  }

  /**
   * Each valueName gets its own "editor_prefs:" key. A missing key or undecodable Base64 gives
   * null rather than an empty array.
   */
  public static byte[] getEditorPrefs(Context context, String valueName) {
    String s = getPref(context, "editor_prefs:" + valueName);
    try {
      return s == null ? null : Base64.decode(s, Base64.URL_SAFE);
    } catch (Exception e) {
      return null;
    }
  }

  public static void setEditorPrefs(Context context, String valueName, byte[] value) {
    // NO_WRAP keeps the encoded value on one line; URL_SAFE matches the decode flag in
    // getEditorPrefs.
    String encoded = Base64.encodeToString(value, Base64.NO_WRAP | Base64.URL_SAFE);
    setSharedPrefValue(context, "editor_prefs:" + valueName, encoded, false, false);
  }

  public static void setVidRecFrameShape(Context context, int frameShapeIdx) {
    setSharedPrefValue(context, "vidRecFrameShape", String.valueOf(frameShapeIdx), false, false);
  }

  // standard shapes
  public static FrameshapeProto$FrameShapes getFrameShapes(Context context) {
    String s = getPref(context, "frame_shapes");
    if (s != null) {
      try {
        FrameshapeProto$FrameShapes frameShapes = FrameshapeProto$FrameShapes.parseFrom(Base64.decode(s, Base64.URL_SAFE));
        return frameShapes == null ? FrameshapeProto$FrameShapes.newBuilder().build() : frameShapes;
      } catch (Exception e) {
        // fall back to empty shapes
      }
    }
    return FrameshapeProto$FrameShapes.newBuilder().build();
  }

  public static boolean isAchievementUnlocked(Context context, String achievementId) {
    String s = getPref(context, "achievement_unlocked:" + achievementId);
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setAchievementUnlocked(Context context, String achievementId) {
    setSharedPrefValue(context, "achievement_unlocked:" + achievementId, String.valueOf(true), false, false);
  }

  // appends to a comma separated queue of prizes
  public static void enqueueUnlockedPrize(Context context, String prizeType) {
    // Example: queue "a" plus "b" becomes "a,b". An empty stored string counts as an empty queue,
    // so no leading comma appears. Duplicates are kept.
    String s = getPref(context, "achiev_unlocked_prize_queue");
    if (s != null && !s.isEmpty()) {
      prizeType = s + "," + prizeType;
    } else {
      prizeType = "" + prizeType;
    }
    setSharedPrefValue(context, "achiev_unlocked_prize_queue", prizeType, false, false);
  }

  public static void setAssistRunning(Context context, boolean running) {
    // Besides storing the flagged running state, this always clears bit 8 of "dont_ask_again" in
    // the normal store, whether running is true or false.
    putPref(context, "assist_running", String.valueOf(running));
    long originBitFlags = Preferences.getDontAskAgain(context);
    originBitFlags &= ~8L;

    setSharedPrefValue(context, "dont_ask_again", String.valueOf(originBitFlags), false, false);
  }

  public static boolean isConfAsAssistant(Context context) {
    String s = getPref(context, "conf_as_assistant");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setConfAsAssistant(Context context, boolean confAsAssistant) {
    setSharedPrefValue(context, "conf_as_assistant", String.valueOf(confAsAssistant), false, false);
  }

  public static boolean isAssistConfigHelpersEnabled(Context context) {
    // Flagged store, matching putPref in the setter.
    String s = getPrefFlagged(context, "assist_config_helpers_enabled");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setAssistConfigHelpersEnabled(Context context, boolean enabled) {
    putPref(context, "assist_config_helpers_enabled", String.valueOf(enabled));
  }


  public static void setFullBrightnessInFs(Context context, boolean fullBrightness) {
    setSharedPrefValue(context, "full_brightness_in_fs", String.valueOf(fullBrightness), false, false);
  }

  public static boolean isFullBrightnessInFs(Context context) {
    String s = getPref(context, "full_brightness_in_fs");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setTsShowedRatingCard(Context context, long lastTimeRated) {
    setSharedPrefValue(context, "ts_showed_rating_card", String.valueOf(lastTimeRated), false, false);
  }

  public static void setAskRating(Context context, boolean ar) {
    setSharedPrefValue(context, "ask_rating", String.valueOf(ar), false, false);
  }

  public static boolean isCamPip(Context context) {
    String s = getPref(context, "camPIP");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setCamPip(Context context, boolean ar) {
    setSharedPrefValue(context, "camPIP", String.valueOf(ar), false, false);
  }

  public static void setScServRunning(Context context, boolean ar) {
    putPref(context, "scServRunning", String.valueOf(ar));
  }

  public static boolean isShowOnScControls(Context context) {
    String s = getPref(context, "showOnScControls");
    // With nothing stored, the default follows whether the app can currently draw overlays, so it
    // can change as that permission changes.
    return s == null ? AppUtils.canDrawOverlays(context) : Boolean.parseBoolean(s);
  }

  public static void setShowOnScControls(Context context, boolean ar) {
    setSharedPrefValue(context, "showOnScControls", String.valueOf(ar), false, false);
  }

  public static void putPref(Context context, String key, String value) {
    // Shortcut for a flagged, non-backup write; read the value back with getPrefFlagged.
    setSharedPrefValue(context, key, value, false, true);
  }

  // writes through the content provider; skipped when the cached value is unchanged
  public static void setSharedPrefValue(Context context, String key, String value, boolean backup, boolean flagged) {
    // Picks the in-memory map that matches the store being written, so the change check compares
    // against the right copy.
    DataContentProvider.PreferenceCache prefCache = DataContentProvider.PREFS_CACHE;
    Map<String, String> cache;
    if (flagged) {
      cache = prefCache.ephemeralPrefs;
    } else {
      cache = prefCache.normalPrefs;
    }
    try {
      // The finally block calls releasePreferencesLock on every path, including the two early
      // returns below.
      DataContentProvider.ensurePreferencesLoaded(context);
      if (DalnoniaApplication.isMainProcess(context)) {
        // In the main process a write is skipped when it would change nothing: a null for a key
        // that is not cached, or a value equal to the cached one. Otherwise the local cache is not
        // touched here.
        if (value == null && !cache.containsKey(key)) {
          return;
        }
        if (value != null && value.equals(cache.get(key))) {
          return;
        }
      } else {
        // Outside the main process the local cache is updated directly before the provider call,
        // so this process reads its own write at once.
        cache.put(key, value);
      }
    } finally {
      DataContentProvider.releasePreferencesLock();
    }
    try {
      ContentValues values = new ContentValues();
      values.put(key, value);
      // The provider receives the backup and flagged switches as the strings "true" or "false" in
      // selectionArgs, with no selection clause.
      String[] selectionArgs = {String.valueOf(backup), String.valueOf(flagged)};
      context.getContentResolver().update(DataContentProvider.SHARED_PREFS_URI, values, null, selectionArgs);
    } catch (IllegalArgumentException e) {
      // IllegalArgumentException from the provider is logged and swallowed, so the caller does not
      // learn that the write failed; other exceptions propagate.
      CrashLogger.logException(e, DataContentProvider.TAG, "setSharedPrefValue", null);
    }
  }

  public static String getPref(Context context, String key) {
    return DataContentProvider.getPreference(context, key, false);
  }

  public static String getPrefFlagged(Context context, String key) {
    // The third argument selects the flagged store that putPref writes to.
    return DataContentProvider.getPreference(context, key, true);
  }

  public static String getPrefBackup(Context context, String key) {
    return DataContentProvider.getPreference(context, key, false);
  }

  /**
   * Example: stored flags 5 with bitFlags 2 becomes 7. An absent key starts at 0.
   */
  public static void addBitFlags(Context context, long bitFlags) {
    String s = getPref(context, "bit_flags");
    long flags = s == null ? 0 : Long.parseLong(s);
    flags |= bitFlags;

    setSharedPrefValue(context,
        "bit_flags", String.valueOf(flags), false, false);
  }

  /**
   * Example: stored flags 7 with bitFlags 4 becomes 3. Clearing bits that are not set leaves the
   * value unchanged, and the write is then skipped as unchanged.
   */
  public static void clearBitFlags(Context context, long bitFlags) {
    String s = getPref(context, "bit_flags");
    long flags = s == null ? 0 : Long.parseLong(s);
    flags &= ~(bitFlags);

    setSharedPrefValue(context,
        "bit_flags", String.valueOf(flags),
        false, false);
  }

  public static long getDontAskAgain(Context context) {
    String s = getPref(context, "dont_ask_again");
    return s == null ? 0 : Long.parseLong(s);
  }

  public static boolean isBitFlagSet(Context context, long bitFlag) {
    String s = getPref(context, "bit_flags");
    // The ternary binds looser than &, so this is (s == null ? 0 : parsed & bitFlag) != 0 and is
    // true if any requested bit is set.
    return (s == null ? 0L : Long.parseLong(s) & bitFlag) != 0;
  }

  public static boolean isBitFlagSetBackup(Context context, long bitFlag) {
    String s = getPrefBackup(context, "bit_flags_bk");
    return (s == null ? 0L : Long.parseLong(s) & bitFlag) != 0;
  }

  /**
   * Same OR update as addBitFlags but on "bit_flags_bk", written with backup set to true so the
   * provider gets the backup switch.
   */
  public static void addBitFlagsBackup(Context context, long bitFlags) {
    String s = getPrefBackup(context, "bit_flags_bk");
    long originBitFlags = s == null ? 0 : Long.parseLong(s);
    originBitFlags |= bitFlags;

    setSharedPrefValue(context,
        "bit_flags_bk", String.valueOf(originBitFlags),
        true, false);
  }

  public static void setLastLabelUsed(Context context, Long labelId) {
    // A null labelId is stored as the string "null".
    String s = String.valueOf(labelId);
    setSharedPrefValue(context, "lastLabelUsed", s, false, false);
  }

  public static boolean isAnalytics(Context context) {
    String s = getPref(context, "analytics");
    return s == null || Boolean.parseBoolean(s);
  }

  public static void setAnalytics(Context context, boolean isAnalytics) {
    setSharedPrefValue(context, "analytics", String.valueOf(isAnalytics), false, false);
  }

  public static boolean isDeleteFromGallery(Context context) {
    // SettingsActivity.setDeleteFromGallery stores it with putPref, so it is read from the flagged store.
    String s = getPrefFlagged(context, "delete_from_gallery");
    return s != null && Boolean.parseBoolean(s);
  }

  public static void setReminderConfig(Context context, ScreenInfoProto$ReminderConfig config) {
    // Same encoding as getReminderConfig reads: URL-safe Base64 of the proto bytes.
    setSharedPrefValue(context, "reminder_default_interval", Base64.encodeToString(config.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP), false, false);
  }
}
