/*
 * Static helpers used across the app: guards for views and dialogs, checks of device and system
 * state, media-store and cache file handling, hashing, reading bytes and text from streams,
 * copying cursors, and converting between the Android Rect and the proto Rect. The shared state is
 * all static. The static block fills the accent map and the country-code set once and tries to get
 * a reflective handle on the platform TextLine cache. webViewStatus remembers the result of the
 * WebView probe. Several methods build on each other: openVideoForEditing goes through
 * getVideoSize, getVideoInfo and getMediaUriForPath, and md5Hex feeds computeMd5. Many system
 * calls are wrapped so that a failure is logged through CrashLogger or swallowed instead of
 * thrown.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$Image;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.ScreenInfoProto$Rect;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenText;
import com.dalnonia.dalnonia.ScreenInfoProto$SelectionInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import com.dalnonia.dalnonia.ScreenInfoProto$ThumbnailInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.google.common.io.BaseEncoding;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.FastTrackActivity;
import com.dalnonia.dalnonia.HowToRateOnPlayStoreActivity;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.DalnoniaApplication;
import com.dalnonia.dalnonia.DalnoniaService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * general helper functions
 */
public class AppUtils {

    /**
     * Maps lower-case accented Latin letters to their plain letters. It is filled once in the
     * static block and then only read, by normalizeAccents. That method lower-cases each character
     * before the lookup, so upper-case keys are never needed.
     */
    public static final HashMap<Character, Character> accentMap = new HashMap<Character, Character>();
    /**
     * Two-letter, lower-case codes checked by initRegionFeatures, isUnlistedCountry and
     * runIfListedCountry. Lookups are exact string matches, so an upper-case or three-letter code
     * is never found in the set.
     */
    public static final Set<String> countryCodes;
    /**
     * Read once from Build.MANUFACTURER and not final, so it can be reassigned. The is*Device
     * checks lower-case it before comparing it with a single exact name.
     */
    public static String manufacturer = Build.MANUFACTURER;

    /**
     * Reflective handle on the static sCached field of android.text.TextLine, or null when the
     * lookup failed. clearTextLineCache returns at once when it is null.
     */
    public static final Field textLineCache;

    // -1 while unknown, 0 when the WebView check failed, 1 when it worked
    public static final AtomicInteger webViewStatus;

    static {
        // A fixed set that never changes after class load; ArraySet keeps the small set compact
        // while contains() is still a simple lookup.
        countryCodes = new ArraySet<>(Arrays.asList("br", "us", "mx", "in", "ca", "cn", "vn",
                "id", "ve", "ar", "co", "pe", "ec", "au", "nz", "nc", "jp", "kp", "kr",
                "cd", "cg", "dz", "eg", "ng", "ao", "ke", "za", "mg", "tz", "et", "ly", "ma",
                "cl", "py", "uy", "bo", "ru", "th", "pk"));

        // Only lower-case forms are listed. For example "É" reaches the map as "é" after
        // Character.toLowerCase and comes out as "e".
        accentMap.put('à', 'a');
        accentMap.put('á', 'a');
        accentMap.put('ã', 'a');
        accentMap.put('â', 'a');
        accentMap.put('ä', 'a');

        accentMap.put('é', 'e');
        accentMap.put('è', 'e');
        accentMap.put('ê', 'e');
        accentMap.put('ë', 'e');

        accentMap.put('í', 'i');
        accentMap.put('ì', 'i');
        accentMap.put('î', 'i');
        accentMap.put('ï', 'i');

        accentMap.put('ò', 'o');
        accentMap.put('ó', 'o');
        accentMap.put('ô', 'o');
        accentMap.put('õ', 'o');
        accentMap.put('ö', 'o');

        accentMap.put('ù', 'u');
        accentMap.put('ú', 'u');
        accentMap.put('û', 'u');
        accentMap.put('ü', 'u');

        accentMap.put('ç', 'c');
        accentMap.put('ñ', 'n');

        // Stays null if any step throws: a missing class, a missing field, or a refused
        // setAccessible. The catch takes every Exception, so class loading never fails because of
        // this lookup.
        Field field = null;
        try {
            Class<?> textLineClass = Class.forName("android.text.TextLine");
            field = textLineClass.getDeclaredField("sCached");
            field.setAccessible(true);
        } catch (Exception ignored) {
        }
        // A static final field must be assigned exactly once, so the result goes through the local
        // variable and is assigned after the try, whether or not the lookup succeeded.
        textLineCache = field;
        webViewStatus = new AtomicInteger(-1);
    }

    /**
     * A null dialog is ignored. Any exception thrown by dismiss() is logged instead of propagated,
     * so callers can dismiss from late callbacks without a try block of their own.
     */
    public static void dismissDialog(DialogInterface dialog) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "dismissDialog", null);
        }
    }

    /**
     * Reads the process flag set by the application class. When the flag is false, an
     * IllegalStateException is built and logged, not thrown, and the method returns false, so
     * callers must check the result before going on.
     */
    public static boolean isMainProcess() {
        if (!DalnoniaApplication.isMainProcess) {
            CrashLogger.logException(new IllegalStateException("WorkManager must be used in only one (main) process due to SQL"), "uw", "getWorkManagerConfiguration", null);
            return false;
        }
        return true;
    }

    /**
     * Quietly skips a null context and an Activity that is already destroyed. Any failure while
     * building or showing the toast is logged with the string id.
     */
    public static void showToast(Context context, int stringId, int duration) {
        if (context == null) {
            return;
        }

        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }

        try {
            // Toast needs a Looper on the calling thread, so a plain worker thread without one
            // gets a Looper prepared here. A thread that already has one is left as it is.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            Toast.makeText(context, stringId, duration).show();
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "Toast stringId: " + stringId, null);
        }
    }

    /**
     * Removes a creator suffix from a shared label and can append a count. The label row's
     * createdBy column is loaded by id; when rawLabel has the form 'name':creator and the creator
     * matches exactly, only name is kept. With sharedLabelMap {5→3}, lid 5, createdBy "u1" and
     * rawLabel "'Trip':u1", the result is "Trip (3)". An id missing from the map gives "(0)", and
     * a null map adds nothing.
     */
    public static String formatCreatedByLabel(Context context, String rawLabel, long lid, Map<Long, Integer> sharedLabelMap) {
        String createdBy = "";
        ContentValues contentValues = DataContentProvider.loadLabelRow(context.getContentResolver(), new String[]{"createdBy"}, "_id=?", new String[]{String.valueOf(lid)});
        if (contentValues != null && contentValues.containsKey("createdBy")) {
            createdBy = contentValues.getAsString("createdBy");
        }


        if (!createdBy.isEmpty()) {
            // Pattern.quote makes createdBy literal, so regex characters in a creator name cannot
            // change the match. The whole label must match, including the quotes around the name.
            Matcher m = Pattern.compile("^'(.+)'(:" + Pattern.quote(createdBy) + ")$").matcher(rawLabel);
            if (m.matches()) {
                rawLabel = m.group(1);
            }
        }

        return rawLabel + (sharedLabelMap == null ? "" : " (" + (sharedLabelMap.containsKey(lid) ? sharedLabelMap.get(lid) : 0) + ")");
    }

    /**
     * Reads the asset one line at a time and adds "\n" after every line, so the result always ends
     * with a newline and any "\r\n" endings become "\n". The reader uses the platform default
     * charset. An IOException is logged and the method returns null.
     */
    public static String readAssetText(Context context, String filename) {
        BufferedReader reader = null;
        try {
            StringBuilder assetString = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                assetString.append(mLine).append("\n");
            }
            return assetString.toString();
        } catch (IOException e) {
            CrashLogger.logException(e, "uw", "asset", null);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    CrashLogger.logException(e, "uw", "asset", null);
                }
            }
        }

        return null;
    }

    /**
     * Below API 23 this always returns true. From API 23 on it returns false when the current
     * assistant's label is not this app's name. Then the enabled state of the app's own service
     * component is read; the default state counts as enabled, and a failed lookup counts as
     * disabled. Only when the component counts as enabled is the "assist_running" flagged
     * preference also required to parse as true.
     */
    public static boolean isAssistantServiceActive(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isOwnAppAssistant(context)) {
                return false;
            }
            boolean isEnabled;
            try {
                int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context.getPackageName(), DalnoniaService.class.getName()));
                isEnabled = state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } catch (Exception ignored) {
                isEnabled = false;
            }

            if (isEnabled) {
                String isRunning = Preferences.getPrefFlagged(context, "assist_running");
                if (!(isRunning != null && Boolean.parseBoolean(isRunning))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Registers a file with the media store by its DATA path, with DATE_ADDED set to the current
     * milliseconds and, from API 29, DATE_TAKEN too. Any failure, including a null path, is logged
     * and the method returns normally.
     */
    @SuppressWarnings("deprecation")
    public static void insertImageInMediaStore(String filePath, Context context) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.ImageColumns.DATA, filePath);
            cv.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            }
            Uri baseUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Only a lower-case ".mp4" suffix selects the video collection. Every other path goes
            // into the images collection.
            if (filePath.endsWith(".mp4")) {
                baseUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            context.getContentResolver().insert(baseUri, cv);

        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "insertImageInMediaStore", null);
        }
    }

    /**
     * Starts a new thread for each call so the content-resolver insert runs off the caller's
     * thread. The arguments are given in the opposite order from the synchronous method.
     */
    public static void insertImageInMediaStoreAsync(Context context, String filePath) {
        new Thread(() -> insertImageInMediaStore(filePath, context)).start();
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Reports a null view as GONE, so callers can treat a missing view the same as a hidden one.
     */
    public static int getVisibilityOrGone(View view) {
        if (view == null) {
            return View.GONE;
        }

        return view.getVisibility();
    }

    public static void setVisibilitySafe(View view, int flag) {
        if (view == null) {
            return;
        }
        view.setVisibility(flag);
    }

    /**
     * Both a null parent and a child id that is not found are ignored quietly.
     */
    public static void setChildVisibility(View view, int childId, int visibility) {
        if (view == null) {
            return;
        }
        View child = view.findViewById(childId);
        if (child != null) {
            child.setVisibility(visibility);
        }
    }

    public static void setWindowChildVisibility(Window window, int childId, int visibility) {
        if (window == null) {
            return;
        }
        View child = window.findViewById(childId);
        if (child != null) {
            child.setVisibility(visibility);
        }
    }

    /**
     * Below API 23 the overlay permission is granted at install time, so no runtime check is made
     * and true is returned.
     */
    public static boolean canDrawOverlays(Context context) {
        return !(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || Settings.canDrawOverlays(context);
    }

    /**
     * Logs the analytics tag before running the listener. A throwing listener is logged, not
     * propagated, and true is returned in every case, so the long press is always consumed.
     */
    public static boolean runLongClickListener(String tag, View.OnClickListener listener, View view) {
        Analytics.logAnalyticsClick(view.getContext(), tag);
        try {
            listener.onClick(view);
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "long click listener: " + tag, null);
        }
        return true; // long click handled
    }

    /**
     * The two layout flags let content draw behind the status bar. FLAG_TRANSLUCENT_STATUS is
     * cleared so the transparent status-bar color takes effect, and FLAG_LAYOUT_NO_LIMITS lets the
     * window extend past the screen decorations.
     */
    public static void setFullscreenImmersive(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /** Whether the capture service is running, as it records itself in the scServRunning preference. */
    public static boolean isServiceRunning(Context context) {
        // Boolean.parseBoolean returns false for null and for any text other than "true" in any
        // letter case, so a missing preference reads as not running.
        return Boolean.parseBoolean(Preferences.getPref(context, "scServRunning"));
    }

    /**
     * Reads the current attributes, then sets or clears the bits: with flags 0b1010 and bits
     * 0b0010, on gives 0b1010 and off gives 0b1000. setAttributes is needed because the window
     * applies changes only when the modified LayoutParams are set back.
     */
    public static void setWindowFlag(final Activity activity, final int bits, final boolean on) {
        final Window win = activity.getWindow();
        final WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public static boolean isLgeDevice() {
        // An exact match on the lower-cased manufacturer string; any longer or different spelling
        // does not match. The two methods below work the same way.
        return manufacturer.toLowerCase().equals("lge");
    }

    public static boolean isSamsungDevice() {
        return manufacturer.toLowerCase().equals("samsung");
    }

    public static boolean isXiaomiDevice() {
        return manufacturer.toLowerCase().equals("xiaomi");
    }

    /**
     * A null view is skipped, because hiding the keyboard needs that view's window token.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * The InputMethodManager comes from the view's own context. If the view is not focused or not
     * attached, the platform request has no effect.
     */
    public static void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Reads the flattened assistant component from Settings.Secure. A null setting returns null,
     * while a value that cannot be parsed returns the localized "none" string. A parsed
     * component's label is tried as a service, then as an activity, then as its whole application.
     * Each lookup that throws falls through to the next one, and UNKNOWN is returned when all
     * three fail.
     */
    public static String getAssistantAppLabel(Context context) {
        String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "assistant");
        final String UNKNOWN = context.getString(R.string.current_assistant_none);

        if (settingValue == null) {
            return null;
        }

        ComponentName cn = ComponentName.unflattenFromString(settingValue);

        if (cn != null) {
            final PackageManager pm = context.getPackageManager();

            //return active assistant
            try {
                return pm.getServiceInfo(cn, 0).loadLabel(pm).toString();
            } catch (Exception e) { /*ignore*/ }

            try {
                return pm.getActivityInfo(cn, 0).loadLabel(pm).toString();
            } catch (Exception e) { /*ignore*/ }

            try {
                ApplicationInfo ai = pm.getApplicationInfo(cn.getPackageName(), 0);
                // getApplicationLabel returns a CharSequence. The cast throws when it is not a
                // String, and that exception is caught like the others, so the result falls back
                // to UNKNOWN.
                return (String) pm.getApplicationLabel(ai);
            } catch (Exception e) { /*ignore*/ }

            return UNKNOWN;
        }
        return UNKNOWN;
    }

    /**
     * An empty list gives a new empty array. Otherwise elements are copied by index, and null
     * entries are copied as null.
     */
    public static String[] toStringArray(List<String> list) {
        if (list.size() == 0) {
            return new String[0];
        }

        String[] arr = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = list.get(i);
        }

        return arr;
    }

    /**
     * Compares only the package of the assistant component with this app's package, so unlike
     * isOwnAppAssistant it does not depend on labels. A missing or unparsable setting gives false.
     */
    public static boolean isAssistantSelf(Context context) {
        boolean assist = false;
        String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "assistant");
        context.getPackageName();

        if (settingValue != null) {
            ComponentName cn = ComponentName.unflattenFromString(settingValue);

            if (cn != null) {
                //return if our app is the active assistant
                return cn.getPackageName().equals(context.getPackageName());
            }

        }
        return assist;
    }

    /**
     * Compares labels, not packages: true only when the assistant's resolved label equals this
     * app's app_name string. When no assistant is set, the "none" string is compared and the
     * result is false unless it equals app_name.
     */
    public static boolean isOwnAppAssistant(Context context) {
        boolean assist = false;
        String assistantLabel = getAssistantAppLabel(context);
        assistantLabel = assistantLabel == null ? context.getString(R.string.current_assistant_none) : assistantLabel;

        if (assistantLabel.equals(context.getResources().getString(R.string.app_name))) {
            assist = true;
        }
        return assist;
    }

    /**
     * Type 0 checks the assistant package, type 1 the floating-button preference, and type 2 the
     * isNotForCap preference. Any other type returns false.
     */
    public static boolean checkPermissionByType(Context context, int type) {
        switch (type) {
            case 0:
                return isAssistantSelf(context);
            case 1:
                return Preferences.isFloatingButton(context);
            case 2:
                return Preferences.isNotForCap(context);

        }
        return false;
    }

    /**
     * From API 24 a user profile can be running but still locked, so the UserManager is asked, and
     * a missing manager also counts as locked. Below API 24 there is no such state, and true is
     * returned.
     */
    public static boolean isUserUnlocked(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            UserManager userManager = context.getApplicationContext().getSystemService(UserManager.class);
            if (userManager == null || !userManager.isUserUnlocked()) {
                return false;
            }
        }
        return true;
    }

    /*
     * Computes the on-screen bounds of the text between startIndex and endIndex.
     * Works only after the TextView has laid out its text. */
    public static void computeTextBounds(TextView textView, String htmlText, int bottom, int startIndex, int endIndex, Rect outRect) {

        htmlText.length();

        // getLayout() is null until the TextView has been measured and laid out. In that case the
        // method returns and outRect keeps whatever it held before.
        Layout layout = textView.getLayout();

        if (layout == null) {
            return;
        }

        // Measure left and right edges of the text
        double x0 = layout.getPrimaryHorizontal(startIndex);
        // Horizontal positions of the start and end offsets within the layout, before padding,
        // scroll and screen position are added.
        double x1 = layout.getPrimaryHorizontal(endIndex);

        // The selection counts as wrapped when its start and end fall on different layout lines.
        final int startLine = layout.getLineForOffset(startIndex);
        int endLine = layout.getLineForOffset(endIndex);
        boolean wrapped = startLine != endLine;

        // bounds for first line
        layout.getLineBounds(startLine, outRect);

        // Screen position of the TextView, filled by getLocationOnScreen as x in index 0 and y in
        // index 1.
        int[] xy = new int[2];
        textView.getLocationOnScreen(xy);

        // Line bounds are in layout coordinates, so the top compound padding and the vertical
        // scroll are added to shift them into the view's space.
        final double paddingTop = textView.getCompoundPaddingTop();
        outRect.top = (int) (outRect.top + paddingTop + textView.getScrollY());
        outRect.bottom = (int) (outRect.bottom + paddingTop + textView.getScrollY());

        // Compares the space above the first line with the space between its bottom and the given
        // bottom limit. For example top 300, line bottom 340 and bottom 1000 give 300 > 660, which
        // is false, so a wrapped selection uses its last line.
        boolean wrapUp = outRect.top > bottom - outRect.bottom;
        if (wrapped) {
            if (wrapUp) {
                // When the selection wraps and there is more space above, the first line is kept
                // and its right end becomes the end position.
                x1 = layout.getLineRight(startLine);
            } else {
                // overwrite outRect to get last line bounds
                layout.getLineBounds(endLine, outRect);

                outRect.top = (int) (paddingTop + outRect.top + textView.getScrollY());
                outRect.bottom = (int) (paddingTop + outRect.bottom + textView.getScrollY());

                // The last line's bounds replace the first line's, and the start position moves to
                // that line's left edge.
                x0 = layout.getLineLeft(endLine);
            }
        }

        // Screen x, the start position, the left compound padding and the line's own left bound
        // are added and the horizontal scroll is subtracted. The right edge is the left edge plus
        // the measured span.
        outRect.left = (int) (xy[0] + x0 + textView.getCompoundPaddingLeft() - textView.getScrollX() + outRect.left);
        outRect.right = (int) (outRect.left + x1 - x0);

        // The left edge is then set again so the rectangle is as wide as the whole htmlText
        // measured with the view's paint and ends at the right edge. For example right 500 and a
        // measured width of 120 give left 380.
        float rawWidth = textView.getPaint().measureText(htmlText);
        outRect.left = Math.round(outRect.right - rawWidth);

        // Finally the rectangle is shifted by the view's left and top position within its parent.
        outRect.offset(textView.getLeft(), textView.getTop());
    } // computeTextBounds

    /**
     * A case-sensitive suffix test: ".JPG" and ".jpeg" both return false.
     */
    public static boolean isImagePath(String file) {
        return file.endsWith(".jpg") || file.endsWith(".png");
    }

    public static boolean isVideoPath(String file) {
        return file.endsWith(".mp4");
    }

    /**
     * Prepares free text for a prefix query. Null gives an empty string. The listed punctuation
     * becomes spaces, the result is trimmed, lower-cased and stripped of accents, and "*" is
     * appended only when something is left. For example "Café-Bar" becomes "cafe bar*", and "--"
     * becomes "".
     */
    public static String normalizeSearchQuery(String query) {
        if (query == null) {
            return "";
        }

        query = query.replaceAll("[-+/;()|_'\"*]", " ").trim();

        query = AppUtils.normalizeAccents(query);

        if (!query.isEmpty()) {
            query = query + "*";
        }

        return query;
    }

    /**
     * Commas and colons become spaces before the query is sent. The web-search action is tried
     * first. If no activity handles it, a view intent for a search URL with the encoded query is
     * tried. When neither resolves, nothing happens and no error is raised.
     */
    public static void openWebSearch(Context context, String query) {
        query = query.replaceAll("[,:]", " ");

        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SearchManager.QUERY, query);

        boolean success = intent.resolveActivityInfo(context.getPackageManager(), 0) != null;

        if (!success) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(query)));

            success = intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
        }

        if (success) {
            context.startActivity(intent);
        }
    } // openWebSearch

    /**
     * The resolve check comes first, so a URL that no app can open is skipped instead of causing
     * an ActivityNotFoundException.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Encodes as US-ASCII, where each character outside that range becomes the replacement byte
     * '?'. So "é" and "è" give the same hash.
     */
    public static String hashStringMd5(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        return md5Hex(bytes);
    }

    /**
     * The union span is the full height minus the overlap, so the test holds when the overlap
     * exceeds 10% of the summed heights. Rects 0–10 and 5–15 give span 15 < 18 and return true;
     * 0–10 and 9–19 give span 19 < 18 and return false.
     */
    public static boolean isRectsVerticallyOverlapping(ScreenInfoProto$Rect r1, ScreenInfoProto$Rect r2) {
        final double spanThreshold = 0.9; // how close the joint span must be to the summed heights
        final int totalSpanHeight = Math.max(r1.getBottom(), r2.getBottom()) - Math.min(r1.getTop(), r2.getTop());
        final int combinedHeight = r1.getBottom() - r1.getTop() + (r2.getBottom() - r2.getTop());
        return totalSpanHeight < combinedHeight * spanThreshold;
    }

    /**
     * True when the union of the two vertical ranges stays under 1.2 times the taller height.
     * Rects 0–10 and 1–11 give 11 < 12, true; 0–10 and 3–13 give 13 < 12, false. A much shorter
     * rect inside the taller one also passes, for example 0–100 and 40–50 give 100 < 120.
     */
    public static boolean isRectHeightSimilar(Rect r1, ScreenInfoProto$Rect r2) {
        final double spanThreshold = 1.2; // how close the joint span must be to the larger height
        final int totalSpanHeight = Math.max(r1.bottom, r2.getBottom()) - Math.min(r1.top, r2.getTop());
        final int combinedHeight = Math.max(r1.height(), r2.getBottom() - r2.getTop());
        return totalSpanHeight < combinedHeight * spanThreshold;
    }

    /**
     * The same test as isRectHeightSimilar, with float edges on the first rect.
     */
    public static boolean isRectFHeightSimilar(RectF r1, ScreenInfoProto$Rect r2) {
        final double spanThreshold = 1.2; // how close the joint span must be to the larger height
        final float totalSpanHeight = Math.max(r1.bottom, r2.getBottom()) - Math.min(r1.top, r2.getTop());
        final float combinedHeight = Math.max(r1.height(), r2.getBottom() - r2.getTop());
        return totalSpanHeight < combinedHeight * spanThreshold;
    }

    /**
     * Exact comparison of all four integer edges. No tolerance is applied.
     */
    public static boolean rectEquals(Rect rect, ScreenInfoProto$Rect protoRect) {
        return rect.left == protoRect.getLeft() && rect.top == protoRect.getTop() && rect.right == protoRect.getRight()
                && rect.bottom == protoRect.getBottom();
    }

    /**
     * Starts from the default locale's three-letter country in upper case; getISO3Country throws
     * MissingResourceException when no such code exists, and that gives null. When a
     * TelephonyManager exists, its network country value always replaces the locale value, so an
     * empty telephony value returns null even if the locale has a country.
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String countryCode = Locale.getDefault().getISO3Country().toUpperCase();
            if (tm != null) {
                countryCode = tm.getNetworkCountryIso();
            }

            if (countryCode.isEmpty()) {
                return null;
            }

            return countryCode;

        } catch (MissingResourceException e) {
            return null;
        }
    }

    public static long getAvailableMemory() {
        // Uses the current process Runtime.
        return getAvailableMemory(Runtime.getRuntime());
    }

    public static long getAvailableMemory(Runtime runtime) {
        // Used heap is the allocated total minus its free part, and the result is the maximum heap
        // minus that. With max 512 MB, total 200 MB and free 50 MB, 150 MB is used and 362 MB is
        // returned.
        long allocatedMemory = runtime.totalMemory() - runtime.freeMemory();
        return Runtime.getRuntime().maxMemory() - allocatedMemory;
    }

    public static void logMemoryUsage(String tag, String message) {
        long totalMb = Runtime.getRuntime().totalMemory() / 1048576L;
    }

    /**
     * Density from the default display's metrics. Without a WindowManager, the fixed fallback of
     * 1.75 is returned.
     */
    public static float getDisplayDensity(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.density;
        }

        return 1.75f;
    }

    /**
     * Returns the raw data word of the resolved attribute; for a color attribute that is the ARGB
     * value. References are followed because resolveRefs is true. An attribute that does not
     * resolve leaves the new TypedValue's data at 0.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * A null name returns the cache directory itself instead of a child file.
     */
    public static File getCacheFile(Context context, String name) {
        if (name == null) {
            return context.getCacheDir();
        }
        return new File(context.getCacheDir(), name);
    }

    public static boolean isCacheFileExists(Context context, String name) {
        return new File(context.getCacheDir(), name).exists();
    }

    /**
     * A file that already exists is returned as it is, without reading the stream at all.
     * Otherwise the stream is copied in 10000-byte chunks into the new file. The output is closed
     * here, but the input stream stays open and belongs to the caller.
     */
    public static File copyStreamToCache(Context context, InputStream is, String filename) throws IOException {
        File file = new File(context.getCacheDir(), filename);
        if (file.exists()) {
            return file;
        }

        byte[] buffer = new byte[10000];
        int read;
        try (FileOutputStream fos = new FileOutputStream(file)) {
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
        }

        return file;
    }

    /**
     * Null when there is no context or the icon cannot be loaded. Otherwise the bitmap takes its
     * size from the two dimension resources, is filled with opaque white, and the icon is
     * stretched over the whole bitmap.
     */
    public static Bitmap createFileNotFoundBitmap(Context context) {
        if (context == null) {
            return null;
        }

        Drawable notFoundIcon = AppCompatResources.getDrawable(context.getApplicationContext(), R.drawable.ic_sd_card_black_24dp);

        if (notFoundIcon == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(context.getResources().getDimensionPixelSize(R.dimen.width_file_not_found_image), context.getResources().getDimensionPixelSize(R.dimen.height_file_not_found_image), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);

        notFoundIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        notFoundIcon.draw(canvas);

        return bitmap;
    }

    /**
     * Must stay in step with compressBitmap, which writes PNG at the same threshold of 98. For
     * example quality 98 gives ".png" and 97 gives ".jpg".
     */
    public static String getImageExtension(int quality) {
        return quality >= 98 ? ".png" : ".jpg";
    }

    /**
     * The same as runLongClickListener without a return value: the tag is logged first and a
     * throwing listener is caught and logged.
     */
    public static void runClickListener(String tag, View.OnClickListener listener, View view) {
        Analytics.logAnalyticsClick(view.getContext(), tag);
        try {
            listener.onClick(view);
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "click listener: " + tag, null);
        }
    }

    /**
     * Works depth first: each child is cleared before its parent calls removeAllViews, and only
     * after that is this view's context swapped. Any exception stops the walk quietly, which can
     * leave the remaining views untouched.
     */
    public static void recursivelyRemoveContextReferences(View view) {
        try {
            view.clearFocus();
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    recursivelyRemoveContextReferences(vg.getChildAt(i));
                }
                vg.removeAllViews();
            }
            clearViewContext(view);
        } catch (Exception e) {
        }
    }

    /**
     * Uses reflection on the View's mContext field to replace the view's context with the
     * application context, so the view no longer holds the context it was inflated with. Any
     * failure is swallowed.
     */
    public static void clearViewContext(View v) {
        try {
            Field field = View.class.getDeclaredField("mContext");
            field.setAccessible(true);
            field.set(v, v.getContext().getApplicationContext());
        } catch (Exception e) {
            String message = "onDetachedFromWindow e = " + e + "\n" + Log.getStackTraceString(e);
        }
    }

    /**
     * Wraps the bytes in a FileChunkProvider and hashes them with computeMd5 without a suffix.
     */
    static public String md5Hex(final byte[] data) {
        return computeMd5(new FileChunkProvider(data), null);
    }

    /**
     * The call order on the source is fixed: execute() once, getData() repeatedly until it returns
     * null, each chunk fed to the digest, then onReset(). An optional suffix is added to the
     * digest in the platform default charset. A missing MD5 algorithm is logged and an empty
     * string is returned.
     */
    public static String computeMd5(ChunkedReader source, String hashSuffix) {
        try {
            MessageDigest complete = MessageDigest.getInstance("MD5");

            source.execute();

            byte[] buffer;
            while ((buffer = source.getData()) != null) {
                complete.update(buffer, 0, buffer.length);
            }

            source.onReset();

            if (hashSuffix != null) {
                byte[] suffixHash = hashSuffix.getBytes();
                complete.update(suffixHash, 0, suffixHash.length);
            }

            byte[] b = complete.digest();
            BigInteger bigInt = new BigInteger(1, b);
            // The width is twice the digest length, 32 for MD5's 16 bytes, and the zero padding
            // keeps leading zero bytes. A digest starting with byte 0x0a starts with "0a", not
            // "a".
            return String.format("%0" + (b.length << 1) + "x", bigInt);
        } catch (NoSuchAlgorithmException e) {
            CrashLogger.logException(e, "uw", "Utils caught", null);
        }
        return "";
    } // computeMd5

    /**
     * Only an explicit DISABLED state counts as off, so the default state counts as enabled. A
     * failing lookup returns false.
     */
    public static boolean isServiceEnabled(Context context) {
        try {
            int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context.getPackageName(), DalnoniaService.class.getName()));
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (Exception e) {
            String message = "Exception when disabling service e = " + e + "\n" + Log.getStackTraceString(e);
        }
        return false;
    }

    /**
     * DONT_KILL_APP stops the package manager from killing this app's process when the component
     * state changes. Failures are swallowed.
     */
    public static void disableService(Context context) {
        try {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(), DalnoniaService.class.getName()),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            String message = "Exception when disabling service e = " + e + "\n" + Log.getStackTraceString(e);
        }
    }

    /**
     * Returns at once when there is no rating image. Otherwise the activity is started by sending
     * a PendingIntent whose request code is the current time in milliseconds cut to an int. A
     * failed send is logged under the activity's tag.
     */
    public static void launchRateActivity(Context context) {
        if (!HowToRateOnPlayStoreActivity.hasRatingImage(context)) {
            return;
        }

        Intent intent = new Intent(context, HowToRateOnPlayStoreActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
        try {
            pendingIntent.send();
        } catch (Exception e) {
            CrashLogger.logException(e, HowToRateOnPlayStoreActivity.TAG, "launch", null);
        }
    }

    /**
     * Queues a DeleteOldVideosTask on the low-priority runner. The given path is excluded from
     * deletion.
     */
    public static void cleanOldVideosAsync(Context context, String path) {
        TaskRunner.executeOnLowPriority(new DeleteOldVideosTask(context, path));
    }

    /**
     * Names the file long_screenshot followed by the current milliseconds and ".jpg", inside the
     * screenshot directory. No file is created here.
     */
    public static File newLongScreenshotFile(Context context) {
        return new File(getScreenshotDir(context) + "/long_screenshot" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Real size includes the system bars. On any failure the size is set to 1×1, which keeps both
     * dimensions non-zero for callers that divide by them.
     */
    public static void getRealScreenSize(Context context, Point outSize) {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            getRealMetrics(windowManager, outSize);
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "getRealMetrics", null);
            outSize.set(1, 1);
        }
    }

    /**
     * Prefers the removable-storage directory from getExternalStorageDir. Otherwise a folder named
     * after the app inside the app's external Movies directory is used. mkdir creates only the
     * last level, and null is returned when the folder neither exists nor can be created.
     */
    public static File getScreenshotDir(Context context) {
        File externalStorage = getExternalStorageDir(context);
        File screenshotDir = externalStorage != null ? externalStorage : new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), context.getString(R.string.app_name));
        boolean isCreated = screenshotDir.exists();

        if (!isCreated) {
            isCreated = screenshotDir.mkdir();
        }

        if (!isCreated) {
            return null;
        }

        return screenshotDir;
    }

    public static boolean hasExternalStorage(Context context) {
        return getExternalStorageDir(context) != null;
    }

    /**
     * getExternalFilesDirs gives one directory per storage volume. The first entry that is
     * non-null, not emulated and mounted is returned.
     */
    public static File getExternalStorageDir(Context context) {
        try {
            String appDirName = context.getString(R.string.app_name);
            File[] files = context.getExternalFilesDirs(appDirName);

            boolean illegalArgumentExceptionFound = false;
            if (files != null) {
                for (File f : files) {
                    try {
                        if (f != null && !Environment.isExternalStorageEmulated(f) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(f))) {
                            return f;
                        }
                    } catch (IllegalArgumentException ignored) {
                        illegalArgumentExceptionFound = true;
                    }
                }

                // Reached only when no volume qualified, because a match returns from inside the
                // loop. All candidate paths are then logged, joined by commas with a trailing
                // comma, and null entries appear as "null".
                if (illegalArgumentExceptionFound) {
                    StringBuilder completePaths = new StringBuilder();
                    for (File f : files) {
                        completePaths.append(f == null ? "null" : f.getPath()).append(",");
                    }
                    CrashLogger.logException(new IllegalArgumentException("Checking external dir"), "uw", "paths = " + completePaths.toString(), null);

                }
            }
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "filesDir", null);
        }

        return null;
    }

    /**
     * Background task that writes a "file not found" placeholder into the given file. Only a weak
     * reference to the application context is kept, so a collected context makes the task do
     * nothing.
     */
    public static final class CreateNotFoundImageTask extends BackgroundTask<Void, Void, Void> {
        public final WeakReference<Context> contextRef;
        public final File file;

        public CreateNotFoundImageTask(Context context, File file) {
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.file = file;
        }

        @Override
        public Void processInBackground(final Void... unused) {
            Context context = this.contextRef.get();
            if (context != null) {

                try {
                    Bitmap fileNotFoundBitmap = createFileNotFoundBitmap(context);
                    // When no placeholder bitmap can be made, the target file is deleted instead
                    // of being left with old or partial content.
                    if (fileNotFoundBitmap == null) {
                        file.delete();
                        return null;
                    }

                    try (final OutputStream out = new FileOutputStream(file)) {
                        // Written as JPEG at quality 80, whatever extension the target file has.
                        fileNotFoundBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    }
                } catch (Exception e) {
                    CrashLogger.logException(e, "uw", "MyCreateFileForFileNotFounAsyncTask", null);
                }
            }
            return null;
        }
    }

    /**
     * Background task that opens the editing activity for a video with a thumbnail bitmap that is
     * already prepared. The context is held weakly as the application context, and an IOException
     * from the launch is logged.
     */
    public static final class LaunchVideoTask extends BackgroundTask<Void, Void, Void> {
        public final WeakReference<Context> contextRef;
        public final Bitmap bitmap;
        public final String path;

        public LaunchVideoTask(Context context, Bitmap bitmap, String path) {
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.bitmap = bitmap;
            this.path = path;
        }

        @Override
        public Void processInBackground(final Void... unused) {
            Context context = this.contextRef.get();
            if (context != null) {

                try {
                    FastTrackActivity.launch(context, bitmap, -1L, false, false, null, "video", path);
                } catch (IOException e) {
                    CrashLogger.logException(e, "uw", "launching ft for video", null);
                }
            }
            return null;
        }
    }

    /**
     * Deletes recorded videos in the screenshot directory that are no longer needed. A file is
     * removed only when its name starts with "vid" and ends with ".mp4", and its path is neither
     * the excluded one nor a video path found in the selection rows. Any missing piece (context,
     * directory or listing) ends the task without deleting anything.
     */
    public static final class DeleteOldVideosTask extends BackgroundTask<Void, Void, Void> {
        public final WeakReference<Context> contextRef;

        public final String excludedPath;

        public DeleteOldVideosTask(Context context, String pathToExclude) {
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            excludedPath = pathToExclude;
        }

        @Override
        public Void processInBackground(final Void... unused) {
            Context context = this.contextRef.get();
            if (context == null) {
                return null;
            }
            File dir = getScreenshotDir(context);
            if (dir == null) {
                return null;
            }
            File[] files = dir.listFiles();
            if (files == null) {
                return null;
            }

            // Starts at capacity 0 and collects every path that must survive: the excluded path
            // plus each non-null video path from the query below.
            Set<String> cachedVideos = new ArraySet<>(0);
            if (excludedPath != null) {
                cachedVideos.add(excludedPath);
            }

            // Paths are compared as exact strings with File.getPath(), so the stored video paths
            // must use the same form as the directory listing.
            ThumbnailCursor cursor = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(context, null);
            for (int i = 0; i < cursor.cursor.rowCount; i++) {
                if (cursor.getVideo(i) != null) {
                    cachedVideos.add(cursor.getVideo(i));
                }
            }
            for (File videoFile : files) {
                if (videoFile.getName().endsWith(".mp4") && videoFile.getName().startsWith("vid") && !cachedVideos.contains(videoFile.getPath())) {

                    // remove the MediaStore entry too, then the file itself
                    try {
                        // getMediaUriForPath can return a content Uri for a single media-store
                        // match, or a file Uri when there is none. Whatever the delete call does,
                        // the finally block removes the file itself if it is still there, and
                        // every error is swallowed.
                        Uri mediaStoreUri = AppUtils.getMediaUriForPath(context, videoFile.getPath());
                        try {
                            if (mediaStoreUri != null) {
                                context.getContentResolver().delete(mediaStoreUri, null, null);
                            }
                        } catch (Exception e) {
                            String message = "Error while deleting file " + videoFile + " e = " + e + "\n" + Log.getStackTraceString(e);
                        } finally {
                            if (videoFile.exists()) { // in case media store did not delete the file
                                videoFile.delete();
                            }
                        }
                    } catch (Exception e) {
                        String message = "Error while deleting file " + videoFile + " e = " + e + "\n" + Log.getStackTraceString(e);
                    }
                }
            }

            return null;
        }
    }

    /**
     * A null view is ignored. Each click goes through runClickListener, so it is logged under the
     * tag and exceptions from the listener are caught.
     */
    public static void setClickListenerWithLog(View v, String tag, View.OnClickListener listener) {
        if (v == null) {
            return;
        }

        v.setOnClickListener(v1 -> runClickListener(tag, listener, v1));
    }

    /**
     * Lower-cases the text and replaces accented letters with their plain forms.
     */
    public static String normalizeAccents(String text) {
        // Each char is lower-cased with the locale-independent Character.toLowerCase and then
        // mapped if it is in accentMap. Other characters are kept as they are. For example
        // "Ñandú!" becomes "nandu!". A null text throws, so callers such as normalizeSearchQuery
        // check for null first.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            Character c = Character.toLowerCase(text.charAt(i));
            if (accentMap.containsKey(c)) {
                c = accentMap.get(c);
            }
            sb.append(c);
        }

        return sb.toString();
    }

    public static void postIfNotNull(Handler handler, Runnable action) {
        // Posts only when both the handler and the action exist, so optional callbacks can be
        // passed without checks.
        if (action != null && handler != null) {
            handler.post(action);
        }
    }

    public static void runIfNotNull(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * The cache directory itself is passed to deleteRecursively, so the directory is removed too
     * once all its contents have been deleted. Exceptions are only printed.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            dir.getPath();
            deleteRecursively(dir);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A directory's children are deleted first, because File.delete fails on a non-empty
     * directory. The first failure stops the walk and returns false, and what is left stays in
     * place. A path that is neither a directory nor a file, such as a missing one, returns false.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            if (!deleteChildren(fileOrDirectory)) {
                return false;
            }

            return fileOrDirectory.delete();
        } else if (fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        }

        return false;
    }

    /**
     * A null listing, from an I/O error, counts as an empty directory. A path that is not a
     * directory returns true without deleting anything.
     */
    public static boolean deleteChildren(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] list = fileOrDirectory.list();
            if (list == null) {
                return true; // same as directory is empty:
            }
            for (String child : list) {
                if (!deleteRecursively(new File(fileOrDirectory, child))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Resolves the path to a Uri, opens it with MediaExtractor and returns the size and duration
     * in microseconds of the first track whose MIME type starts with "video/". A null path, an
     * unresolved Uri, no video track, or any exception, such as a missing duration key, gives
     * null. The finally block releases the extractor on every path, including the return from
     * inside the loop.
     */
    public static Pair<Size, Long> getVideoInfo(Context context, String file) {
        if (file == null) {
            return null;
        }

        Uri mediaUri = getMediaUriForPath(context, file);
        if (mediaUri == null) {
            return null;
        }

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, mediaUri, null);
            for (int i = 0; i < extractor.getTrackCount(); ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    long durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    return new Pair<>(new Size(width, height), durationUs);
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        } finally {
            extractor.release();
        }

        return null;
    }

    /**
     * Only the size part of getVideoInfo, or null when that returns null.
     */
    public static Size getVideoSize(Context context, String file) {
        Pair<Size, Long> videoInfo = getVideoInfo(context, file);
        return videoInfo == null ? null : videoInfo.first;
    }

    /**
     * Names the file vid followed by the current milliseconds and ".mp4", which matches the name
     * pattern DeleteOldVideosTask removes unless the path is excluded or still referenced.
     */
    public static File newVideoFile(Context context) {
        return new File(getScreenshotDir(context) + "/vid" + System.currentTimeMillis() + ".mp4");
    }

    /**
     * Looks up the framework dimension by name. getIdentifier returns 0 when it is missing, and
     * then 0 is returned. The value is the configured height, whether or not a navigation bar is
     * currently shown.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * The rating-card timestamp is stored before any launch, so it is recorded even when the
     * launch fails. The store intent is pinned to the store package when that package is
     * installed. When a rating image exists, launchRateActivity is posted to the main looper 2000
     * ms after the store activity is started.
     */
    public static void openPlayStoreRating(Context context) {
        try {
            try {
                Preferences.setTsShowedRatingCard(context, System.currentTimeMillis());

                Intent intent = buildPlayStoreIntent(context, "market://details");

                if (AppUtils.isPackageInstalled(context, "com.android.vending")) {
                    intent.setPackage("com.android.vending");
                }

                context.startActivity(intent);
                if (HowToRateOnPlayStoreActivity.hasRatingImage(context)) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> launchRateActivity(context), 2000L);
                }
            } catch (ActivityNotFoundException anfe) {
                // Reached when no app handles the market scheme. The web page of the same listing
                // is opened instead, and a failure there goes to the outer catch and is logged.
                context.startActivity(buildPlayStoreIntent(context, "https://play.google.com/store/apps/details"));
            }
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "launchRateApp", null);
        }
    }

    public static Intent buildPlayStoreIntent(Context context, String urlPrefix) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", urlPrefix, context.getPackageName())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Each gate returns without showing anything: the offer must be enabled in remote config, the
     * GDPR status must not be 0, backup bit flag 1 must not be set, and the ads-removal status
     * must be 0. Only then is a BillingHelper built and its client's connection started with a
     * SkuQueryListener for the chosen SKU.
     */
    public static void showAdsRemoverOffer(Activity activity) {
        if (!RemoteConfigManager.adsRemovalOfferEnabled.get()) {
            return;
        }

        if (Preferences.getGdprStatus(activity) == 0) {
            return;
        }

        if (Preferences.isBitFlagSetBackup(activity, 1L)) {
            return;
        }

        if (Preferences.getAdsRemStatus(activity) != 0) {
            return;
        }

        BillingHelper manager = new BillingHelper(activity, null);
        String sku = !Preferences.isBitFlagSetBackup(activity, 1L) ? "ads_removal_super_discount" : "dalnonia_ads_remover";
        manager.billingClient.startConnection(new BillingHelper.SkuQueryListener(manager, activity, sku, true));
    }

    /**
     * setRequestedOrientation can throw on some devices and activity types, so the call is wrapped
     * and any failure is logged instead of crashing the caller.
     */
    public static void setOrientationSafe(Activity activity, int orientation) {
        try {
            activity.setRequestedOrientation(orientation);
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "setRequestedOrientation", null);
        }
    }

    /**
     * Fixes the activity to the plain, non-reversed landscape or portrait value that matches the
     * current configuration. Any other orientation value leaves the request unchanged.
     */
    public static void lockCurrentOrientation(Activity activity) {
        try {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            // On API level 26 the failure is not sent to CrashLogger. On every other level it is
            // logged.
            if (Build.VERSION.SDK_INT == 26) {
                String message = "stickToCurrentOrientation e = " + e + "\n" + Log.getStackTraceString(e);
            } else {
                CrashLogger.logException(e, "uw", "stickToCurrentOrientation", null);
            }
        }
    }

    /**
     * Portrait means the real height is strictly greater than the real width, so a square display
     * counts as landscape. A missing WindowManager or any failure gives true.
     */
    public static boolean isPortraitMode(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return true;
            }
            Point p = new Point();
            getRealMetrics(wm, p);
            return p.y > p.x;
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "isPortrait", null);
        }
        return true;
    }

    public static boolean isWideScreen() {
        // No context is needed: the system display metrics give the current width in dp.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Width in dp from the system display metrics: 1080 px at density 2.625 is about 411 dp,
        // so false; 1600 px at density 2.0 is 800 dp, so true.
        return metrics.widthPixels / metrics.density >= 600;
    }

    public static void showDialog(Dialog dialog) {
        showDialogSafe(dialog, null);
    }

    /**
     * The "dlg:" debug event is logged only after show() returns normally and only when a name is
     * given. A failing show, such as one on a window that is no longer valid, is logged instead of
     * thrown.
     */
    public static void showDialogSafe(Dialog dialog, String analyticsName) {
        try {
            dialog.show();
            if (analyticsName != null) {
                String analyticsTag = "dlg:" + analyticsName;
                Analytics.logDebug(Analytics.appContext, analyticsTag);
            }
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "dialog show", null);
        }
    }

    /**
     * The close button dismisses the dialog and then runs onClose if it is given. The settings
     * button opens this app's details page through a "package:" Uri and does not run onClose.
     */
    public static void showPermissionDeniedDialog(Activity activity, int titleId, Runnable onClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId);
        builder.setMessage(R.string.it_looks_like_you_denied_access_permanently);
        builder.setNegativeButton(R.string.text_close_dialog_button, (dialog, which) -> {
            dismissDialog(dialog);
            if (onClose != null) {
                onClose.run();
            }
        });
        builder.setPositiveButton(R.string.text_open_permission_settings, (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        });
        showDialogSafe(builder.create(), null);
    }


    public static boolean isOnMainThread() {
        // A missing main looper is treated as being on the main thread.
        return Looper.getMainLooper() == null || Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * getRealMetrics includes the system decorations, while getMetrics leaves out the parts the
     * app cannot draw on. Callers rely on the full physical size.
     */
    public static void getRealMetrics(WindowManager wm, Point outSize) {
        Display display = wm.getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        outSize.set(realMetrics.widthPixels, realMetrics.heightPixels);
    }

    /**
     * Compares the app area with the real size along the app area's longer side: height when
     * height > width, otherwise width. An app area of 1080×2200 on a 1080×2400 display gives
     * false, and 1080×2400 gives true. A missing WindowManager gives false.
     */
    public static boolean isDisplayAtNativeOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager == null) {
            return false;
        }

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        Point p = new Point();
        getRealMetrics(windowManager, p);

        return height > width ? height == p.y : width == p.x;
    }

    /**
     * Reads the static array through the reflective handle and sets each slot to null, which drops
     * the TextLine objects it held. A missing handle, a null array or any reflective failure
     * leaves the cache alone.
     */
    public static void clearTextLineCache() {
        if (textLineCache == null) {
            return;
        }
        try {
            Object cachedTextLines = textLineCache.get(null);
            if (cachedTextLines != null) {
                int length = Array.getLength(cachedTextLines);
                for (int i = 0; i < length; i++) {
                    Array.set(cachedTextLines, i, null);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * From API 26 the four-edge overload is used. Older levels use the overload with an explicit
     * INTERSECT operation, which gives the same clip.
     */
    public static void clipRectCompat(Canvas canvas, int left, int top, int right, int bottom) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipRect(left, top, right, bottom);
        } else {
            canvas.clipRect(left, top, right, bottom, Region.Op.INTERSECT);
        }
    }

    /**
     * The float edges are cut to int toward zero, so 10.9 becomes 10 and the clip can be up to one
     * pixel smaller on the right and bottom.
     */
    public static void clipRectCompat(Canvas canvas, RectF rect) {
        clipRectCompat(canvas, (int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
    }

    /**
     * Draws a zigzag line near the bottom of the canvas and fills the area below it with white.
     */
    public static void drawZigzagEdge(Canvas canvas, int teeth, int strokeWidth) {
        // A black stroke is drawn for the zigzag line, and a white fill is used for the area under
        // it.
        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        // With width 1000 and 20 teeth, each tooth is 50 wide.
        float toothWidth = (float) canvas.getWidth() / teeth;
        Path path = new Path();
        float canvasHeight = canvas.getHeight();
        // The zigzag band is two tooth widths high, 100 in that example. The path starts at the
        // left edge, 100 above the bottom.
        float edgeHeight = toothWidth * 2.0f;
        path.moveTo(0.0f, canvasHeight - edgeHeight);
        for (int i = 0; i < teeth; i++) {
            float halfTooth = toothWidth / 2.0f;
            // Each tooth goes half a tooth right and one tooth width down, then half a tooth right
            // and back up, so the points reach 50 above the bottom and the path ends at the right
            // edge.
            path.rLineTo(halfTooth, toothWidth);
            path.rLineTo(halfTooth, -toothWidth);
        }
        // The stroke is drawn before the path is closed, so only the zigzag is outlined and not
        // the sides or bottom.
        canvas.drawPath(path, linePaint);
        // Extends the same path to the bottom-right corner and the bottom-left corner, then closes
        // it back to the start. The white fill drawn afterwards covers the area under the zigzag,
        // including the lower half of the stroke.
        path.rLineTo(0.0f, edgeHeight);
        path.lineTo(0.0f, canvas.getHeight());
        path.close();
        canvas.drawPath(path, fillPaint);
    }

    /**
     * Decodes as UTF-8 into a buffer of charLimit chars and stops once charLimit chars have been
     * kept or the stream ends. With limit 5 and input "abcdefgh" the result is "abcde". A limit of
     * 0 gives an empty string. Neither the reader nor the stream is closed here.
     */
    public static String readTextLimited(InputStream is, int charLimit) throws IOException {
        Reader reader = new InputStreamReader(is, "UTF-8");
        char[] buffer = new char[charLimit];
        StringBuilder responseBuilder = new StringBuilder();
        int charsRead;
        while ((charsRead = reader.read(buffer)) != -1 && charLimit > 0) {
            if (charsRead > charLimit) {
                charsRead = charLimit;
            }
            responseBuilder.append(buffer, 0, charsRead);
            charLimit -= charsRead;
        }
        return responseBuilder.toString();
    }

    /**
     * Reads the whole stream into memory in 10000-byte chunks and decodes it as UTF-8. Malformed
     * bytes become replacement characters. The caller still has to close the stream.
     */
    public static String readStreamAsString(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[10000];
        int read;
        while ((read = is.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Copies with a single channel transfer of the source's size. FileOutputStream truncates the
     * destination first. try-with-resources closes both streams and their channels.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {

        try (FileInputStream fis = new FileInputStream(sourceFile); FileOutputStream fos = new FileOutputStream(destFile)) {

            FileChannel source = fis.getChannel();
            FileChannel destination = fos.getChannel();

            source.transferTo(0L, source.size(), destination);
        }
    }

    public static void noOp() {
    }

    /**
     * The array is sized from the file length cast to int, and only one read is made. The method
     * returns null when that read does not fill the array. An empty file reads 0 bytes, which
     * matches its length, so an empty array is returned.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];

        try (InputStream is = new FileInputStream(file)) {
            if (is.read(bytes) != file.length()) {
                return null;
            }
        }
        return bytes;
    }

    /**
     * end is a byte count starting at offset, and -1 means "to the end". A local file of 1000
     * bytes with offset 200 gives 800 bytes for end -1 and 100 bytes for end 100. Any exception on
     * the file path, as for a Uri that is not a readable file, falls through to the content
     * resolver.
     */
    public static byte[] readUriBytes(Context context, Uri uri, int offset, int end) {
        if (uri.getPath() != null) {
            File file = new File(uri.getPath());
            try (FileInputStream stream = new FileInputStream(file)) {
                // end is a byte count after offset, as in the content resolver path below.
                int length = (int) (end >= 0 ? end : file.length() - offset);
                byte[] bytes = new byte[length];
                stream.skip(offset);
                int read = stream.read(bytes, 0, length);
                if (read == -1) {
                    return null;
                }
                return bytes;
            } catch (Exception ignored) {
                // fall back to the content resolver
            }
        }

        // Copies the content stream in 1 KB chunks after skipping offset. With end 1500 the first
        // chunk gives 1024 bytes and the second is cut to 476, which reaches 1500, so the next
        // loop pass stops. An interrupted thread or any exception gives null.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            input.skip(offset);
            BufferedInputStream bufferedInput = new BufferedInputStream(input);
            int total = 0;
            while (true) {
                int read = bufferedInput.read(buffer);
                if (read == -1 || end >= 0 && total >= end) {
                    break;
                }
                if (end >= 0 && total + read > end) {
                    read = end - total;
                }
                output.write(buffer, 0, read);
                total += read;
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
            }
            input.close();
            bufferedInput.close();
            return output.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks only the byte after each byte that has its high bit set: the next byte must have the
     * form 10xxxxxx, or true is returned. The loop then skips past the following high-bit bytes.
     * So {0x41, 0xC3, 0xA9} gives false and {0xC3, 0x41} gives true. A lone high-bit byte at the
     * very end is never checked as a lead byte.
     */
    public static boolean hasInvalidUtf8(byte[] bytes) {
        for (int i = 0; i < bytes.length - 1; i++) {
            if ((bytes[i] & 0x80) != 0) {
                // a multi-byte sequence must continue with 10xxxxxx bytes
                if ((bytes[i + 1] & 0xc0) != 0x80) {
                    return true;
                }
                for (; i < bytes.length && (bytes[i] & 0x80) != 0; i++) {
                }
            }
        }
        return false;
    }

    /**
     * Sets the GDPR status to 0. showAdsRemoverOffer returns early on that value, and
     * initRegionFeatures acts only when the status is 1.
     */
    public static void resetState(Context context) {
        Preferences.setGdprStatus(context, 0);
    }

    /**
     * Acts only when the GDPR status is 1. A locally known code that is not in countryCodes resets
     * the state right away. An unknown code, when the network is connected, starts an asynchronous
     * lookup whose result runs the CountryRunnable when the country is not listed. A listed
     * country changes nothing.
     */
    public static void initRegionFeatures(Context context) {
        if (Preferences.getGdprStatus(context) == 1) {
            CountryRunnable task = new CountryRunnable(context);
            Runnable onUnlistedCountry = task;

            String countryCode = getCountryCode(context);
            if (countryCode == null) {
                if (isNetworkConnected(context)) {
                    CountryDetector.fetchCountryCode(context, country -> runIfListedCountry(null, onUnlistedCountry, country));
                }
            } else if (!countryCodes.contains(countryCode)) {
                resetState(task.context);
            }
        }
    }

    /**
     * Tries the local country code first, then the code kept by CountryDetector. When both are
     * missing the country counts as unlisted.
     */
    public static boolean isUnlistedCountry(Context context) {
        String countryCode = getCountryCode(context);
        if (countryCode == null) {
            countryCode = CountryDetector.getCountryCode(context);
        }
        if (countryCode == null) {
            return true;
        }
        return !countryCodes.contains(countryCode);
    }


    /**
     * True only when an active network exists and reports itself as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Needs an active network in the CONNECTED state. A metered network is allowed only when the
     * backup-on-Wi-Fi-only preference is off, so metered plus Wi-Fi-only gives false.
     */
    public static boolean canUseNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED
                && (!connectivityManager.isActiveNetworkMetered() || !Preferences.isBackupOnWifiOnly(context));
    }

    /**
     * A null code is not in the set, so it runs the otherwise branch. Either runnable may be null
     * and is then skipped.
     */
    public static void runIfListedCountry(Runnable ifListed, Runnable otherwise, String countryCode) {
        if (countryCodes.contains(countryCode)) {
            if (ifListed != null) {
                ifListed.run();
            }
        } else {
            if (otherwise != null) {
                otherwise.run();
            }
        }
    }

    /**
     * A linear scan over the installed applications that the package manager reports, comparing
     * package names exactly.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * From API 23 this returns true without a probe. On older levels, a call off the main thread
     * returns false without probing or caching. A cached result is reused. Otherwise a WebView is
     * built and given a URL to load, and webViewStatus records 1 on success or 0 on any exception.
     */
    public static boolean isWebViewAvailable(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }

        if (!isOnMainThread()) {
            return false;
        }

        // reuse the result of an earlier check
        if (AppUtils.webViewStatus.get() != -1) {
            return AppUtils.webViewStatus.get() == 1;
        }

        try {
            SystemClock.elapsedRealtime();
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            WebView webView = new WebView(context);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl("test");
            SystemClock.elapsedRealtime();
            AppUtils.webViewStatus.set(1);
            return true;
        } catch (Exception e) {
            AppUtils.webViewStatus.set(0);
        }

        return false;
    }

    /**
     * Initializes the default EGL display and reads the configs in two passes: first the count,
     * then the configs themselves. The method keeps the largest EGL_MAX_PBUFFER_WIDTH among them
     * and terminates the display. The result is never below 2048, so zero configs or smaller
     * values give 2048, while 4096 stays 4096.
     */
    public static int queryMaxTextureSize() {
        int maxWidth = 0;

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] vers = new int[2];
        egl.eglInitialize(dpy, vers);

        int[] numConfig = new int[1];
        egl.eglGetConfigs(dpy, null, 0, numConfig);
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        egl.eglGetConfigs(dpy, configs, numConfig[0], numConfig);

        int[] value = new int[1];
        for (int i = 0; i < numConfig[0]; i++) {
            egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            maxWidth = Math.max(maxWidth, value[0]);
        }
        egl.eglTerminate(dpy);

        return Math.max(maxWidth, 2048);
    }

    /**
     * Queries the image collection for ".jpg" and ".png" paths and the video collection otherwise,
     * matching DISPLAY_NAME against the bare file name. SQL LIKE treats "_" and "%" in that name
     * as wildcards.
     */
    public static Uri getMediaUriForPath(Context context, String file) {
        Uri uri;
        File videoFile = new File(file);
        String[] projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";
        String[] selectionArgs = new String[]{videoFile.getName()};

        Uri baseUri;
        if (isImagePath(file)) {
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            baseUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        try (Cursor cursor = context.getContentResolver().query(baseUri, projection, selection, selectionArgs, null)) {
            // Exactly one row must match, so two files with the same name in different folders
            // fall back to the file Uri below.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                int nameCol = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                int idCol = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                if (nameCol != -1 && idCol != -1) {
                    long mediaId = cursor.getLong(idCol);
                    uri = Uri.parse(baseUri + "/" + mediaId);
                    return uri;
                }
            }
        }

        // Without a single media-store match, an existing file gives a file Uri and a missing file
        // gives null.
        if (videoFile.exists()) {
            return Uri.fromFile(videoFile);
        }

        return null;
    }

    /**
     * A null context gives the text "null". A missing ActivityManager, or a process list without
     * this pid, gives null.
     */
    public static String getCurrentProcessName(Context context) {
        if (context == null) {
            return "null";
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null) {
            return null;
        }

        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    /**
     * Reads the int versionCode of this package. A NameNotFoundException is printed and 0 is
     * returned.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Compares each color in the typed array with the stored preference value. The first equal
     * entry gives the ColorStateList of that item's resource id, with vidMenuDefaultColor as the
     * fallback id. No match gives null. The finally block recycles the array on every path,
     * including the early return.
     */
    public static ColorStateList getVideoColorStateList(Context context) {
        TypedArray names = context.getResources().obtainTypedArray(R.array.videoColosrArray);
        try {
            final int idx = Preferences.getVidMenuColor(context);
            for (int i = 0; i < names.length(); i++) {
                final int value = names.getColor(i, Color.BLACK);
                if (value == idx) {
                    return context.getResources().getColorStateList(names.getResourceId(i, R.color.vidMenuDefaultColor));
                }
            }

            return null;
        } finally {
            names.recycle();
        }
    }

    /**
     * Available only from API 28. On older levels, without an ActivityManager, or when the call
     * throws, the result is false.
     */
    public static boolean isBackgroundRestricted(Context context) {
        boolean isRestricted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ActivityManager activityManager = context.getSystemService(ActivityManager.class);
                if (activityManager != null) {
                    isRestricted = activityManager.isBackgroundRestricted();
                }
            } catch (Exception ignored) {
            }
        }
        return isRestricted;
    }

    /**
     * Returns false for a null path or a video whose size cannot be read. In the main process, a
     * thumbnail FutureTask is submitted to the fixed pool and stored in pendingThumbnailTask
     * before the activity is launched without a bitmap. In other processes, the thumbnail is
     * extracted asynchronously at time 0 and LaunchVideoTask runs only when a bitmap comes back.
     * true is returned as soon as that work has been started.
     */
    public static boolean openVideoForEditing(final Context context, String file) {
        if (file != null) {
            Size videoSize = getVideoSize(context, file);
            if (videoSize == null) {
                return false;
            }

            if (DalnoniaApplication.isMainProcess) {
                FutureTask<Bitmap> defaultBitmapFuture = new FutureTask<>(() -> VideoThumbnails.extractDefaultThumbnail(videoSize, file));
                TaskRunner.fixedThreadPool.submit(defaultBitmapFuture);

                try {
                    FastTrackActivity.pendingThumbnailTask.set(defaultBitmapFuture);
                    FastTrackActivity.launch(context, null, -1L, true, false, null, "video", file);
                } catch (IOException e) {
                    CrashLogger.logException(e, "uw", "stopScreenRecord", null);
                    return false;
                }
            } else {
                VideoThumbnails.extractThumbnailAsync(videoSize, file, 0L, bitmap -> {
                    if (bitmap == null) {
                        return;
                    }
                    TaskRunner.executeOnLowPriority(new AppUtils.LaunchVideoTask(context, bitmap, file));
                });
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reads the "vidPathPending" flagged preference. The path is returned only when
     * openVideoForEditing accepts it, so calling this also starts opening the editor.
     */
    static public String getPendingVideoPath(Context context) {
        String pendingFile = Preferences.getPrefFlagged(context, "vidPathPending");
        if (pendingFile != null && openVideoForEditing(context, pendingFile)) {
            return pendingFile;
        }

        return null;
    }

    /**
     * The text is cut only when its UTF-8 form is over 122880 bytes. The first 122880 bytes are
     * then decoded, and malformed input is ignored. For example 122879 ASCII bytes followed by "é"
     * (two bytes) leave half of "é" at the cut, so it is dropped and 122879 chars remain. One char
     * per byte at most means the 122880-char buffer cannot overflow.
     */
    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // texts longer than 122880 bytes are cut to that size
        if (text.getBytes().length > 122880) {
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            byte[] bytes = text.getBytes(charset);
            if (bytes.length > 122880) {
                ByteBuffer input = ByteBuffer.wrap(bytes, 0, 122880);
                CharBuffer output = CharBuffer.allocate(122880);
                decoder.onMalformedInput(CodingErrorAction.IGNORE);
                decoder.decode(input, output, true);
                decoder.flush(output);
                text = new String(output.array(), 0, output.position());
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        try {
            // The chooser also gets FLAG_ACTIVITY_NEW_TASK so a non-activity context can start it.
            // A failed start is logged.
            Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_text));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(chooser);
        } catch (Exception e) {
            CrashLogger.logException(e, "uw", "Share caught", null);
        }
    }

    /**
     * Receives the URL of a tapped link from the UrlClickSpan objects installed by
     * setTextWithClickableLinks.
     */
    public interface LinkCallback {
        void onLinkClicked(String url);
    }

    /**
     * Parses the HTML, then replaces each URLSpan with a UrlClickSpan over the same range and with
     * the same flags, and removes the original so only the callback span handles the tap.
     * LinkMovementMethod is needed for clickable spans to receive touches.
     */
    public static void setTextWithClickableLinks(TextView textView, String html, LinkCallback callback) {
        CharSequence s = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(s);
        URLSpan[] spans = strBuilder.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);

            strBuilder.setSpan(new UrlClickSpan(callback, span), start, end, flags);
            strBuilder.removeSpan(span);
        }
        textView.setText(strBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * null maps to null. Otherwise the four edges are copied as they are.
     */
    public static ScreenInfoProto$Rect toProtoRect(Rect androidRect) {
        if (androidRect == null) {
            return null;
        }
        ScreenInfoProto$Rect.Builder rect = ScreenInfoProto$Rect.newBuilder();

        rect.setLeft(androidRect.left);
        rect.setTop(androidRect.top);
        rect.setRight(androidRect.right);
        rect.setBottom(androidRect.bottom);

        return rect.build();
    }

    public static Rect toAndroidRect(ScreenInfoProto$Rect rect) {
        return rect == null ? null : new Rect(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
    }

    /**
     * A null proto rect empties the output, setting all edges to 0, instead of leaving old values
     * in it.
     */
    public static void copyProtoRectInto(ScreenInfoProto$Rect rect, Rect output) {
        if (rect == null) {
            output.setEmpty();
        } else {
            output.set(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
        }
    }

    /**
     * Starts from a copy of the given ScreenInfo, or a new one, and always replaces the original
     * image: width, height and JPEG format, with the payload stored through
     * FileHelper.setImagePayload from screenTask. The remaining fields are filled only for a new
     * ScreenInfo or one that is still marked as fast importing.
     */
    public static ScreenInfoProto$ScreenInfo buildScreenInfo(Context context, ScreenInfoProto$ScreenInfo screenInfo, ScreenInfoProto$RecognizedText screenText, ChunkedReader screenTask, int width, int height, long timeMillis, String screenInfoHash, boolean isFastImporting, boolean prelaunchFtInLowPriority) {
        ScreenInfoProto$ScreenInfo.Builder screenInfoBuilder = screenInfo == null ? ScreenInfoProto$ScreenInfo.newBuilder() : ScreenInfoProto$ScreenInfo.newBuilder(screenInfo);

        ScreenInfoProto$Image.Builder imageBuilder = ScreenInfoProto$Image.newBuilder();
        imageBuilder.setWidth(width).setHeight(height).setFormat(ScreenInfoProto$Image.ImageFormat.JPEG);

        FileHelper.setImagePayload(context, screenTask, imageBuilder, timeMillis, prelaunchFtInLowPriority);

        ScreenInfoProto$Image image = imageBuilder.build();

        screenInfoBuilder.setOriginalImage(image);

        // Populate defaults only if not an ongoing operation
        if (screenInfo == null || screenInfo.getIsFastImporting()) {
            screenInfoBuilder.setIsFastImporting(isFastImporting);

            // A hash that is given is used as it is. Otherwise the payload just stored is loaded
            // back in full and hashed with MD5, and no hash is set when those bytes are null.
            String hash = screenInfoHash;
            if (hash == null) {
                byte[] imageBytes = FileHelper.loadPayloadBytes(context, screenInfoBuilder.getOriginalImage(), 0, -1);
                hash = imageBytes == null ? null : md5Hex(imageBytes);
            }
            if (hash != null) {
                screenInfoBuilder.setHash(hash);
            }

            if (screenText != null) {
                ScreenInfoProto$ScreenText.Builder textBuilder = ScreenInfoProto$ScreenText.newBuilder();
                ScreenInfoProto$RecognizedText.Builder recognizedText = ScreenInfoProto$RecognizedText.newBuilder(screenText);
                // The text blocks are cleared and added back in their original order, so masked
                // copies take the place of the hidden blocks.
                recognizedText.clearTextBlock();

                for (ScreenInfoProto$TextBlock textBlock : screenText.getTextBlockList()) {
                    if (textBlock.getHidden()) {
                        String origText = textBlock.getText();
                        ScreenInfoProto$TextBlock.Builder blockBuilder = ScreenInfoProto$TextBlock.newBuilder(textBlock);
                        char[] chars = new char[origText.length()];
                        // Every char of a hidden block becomes the same fixed mask char, so the
                        // text length stays the same while the content is gone, and the block is
                        // marked permanently hidden.
                        Arrays.fill(chars, 0, chars.length, (char) 0x2587); // mask the hidden text permanently
                        blockBuilder.setPermanentlyHidden(true);
                        String replacement2 = new String(chars);
                        blockBuilder.setText(replacement2);
                        textBlock = blockBuilder.build();
                    }
                    recognizedText.addTextBlock(textBlock);
                }
                textBuilder.setRecognizedText(recognizedText.build());
                screenInfoBuilder.setScreenText(textBuilder.build());
            }

            screenInfoBuilder
                    .setTimeMillis(timeMillis);

            screenInfoBuilder.hasScreenText();
        }

        return screenInfoBuilder.build();
    } // buildScreenInfo

    /**
     * Loads the original image bytes and crops them to the selection's unsaved offset rect. The
     * width and height are set from the crop size. A new bitmap is made only when the crop differs
     * from the full image or the rotation is not zero; otherwise the original bytes are reused. A
     * decode failure passes null bytes on to setImagePayload.
     */
    static public ScreenInfoProto$ThumbnailInfo updateCropInfo(Context context, ScreenInfoProto$Image originalImage, ScreenInfoProto$SelectionInfo mSelectionInfo, float screenRotation, long timeMillis, int imageQuality, boolean prelaunchFtInLowPriority, String path) {
        byte[] originalBytes = FileHelper.loadPayloadBytes(context, originalImage, 0, -1);

        Rect intRectCrop = AppUtils.toAndroidRect(mSelectionInfo.getRectOffsetInCurrentImageNotSaved());
        Rect intRectOriginal = new Rect(0, 0, originalImage.getWidth(), originalImage.getHeight());

        ScreenInfoProto$Image.Builder imageBuilder = ScreenInfoProto$Image.newBuilder();
        imageBuilder.setFormat(ScreenInfoProto$Image.ImageFormat.JPEG);

        imageBuilder.setWidth(intRectCrop.width()).setHeight(intRectCrop.height());

        byte[] currentBytes = originalBytes;
        if (originalBytes != null && (!intRectCrop.equals(intRectOriginal) || screenRotation != 0.0f)) {
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.length);

            if (originalBitmap != null) {
                ByteArrayOutputStream newOutputStream = new ByteArrayOutputStream();

                Matrix rotationMatrix = new Matrix();
                RectF bitmapRect = new RectF(0, 0, intRectCrop.width(), intRectCrop.height());

                RectF rotatedBounds = new RectF();
                // Rotating the crop rect around its center gives the output size. For a 400×300
                // crop and 90 degrees the bounds become left 50, top -50, 300 wide and 400 high,
                // so the new bitmap is 300×400.
                rotationMatrix.setRotate(screenRotation, bitmapRect.centerX(), bitmapRect.centerY());
                rotationMatrix.mapRect(rotatedBounds, bitmapRect);

                Bitmap rotatedBitmap = Bitmap.createBitmap(Math.round(rotatedBounds.width()), Math.round(rotatedBounds.height()), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(rotatedBitmap);
                // The canvas turns around its own center and then shifts by the negated bounds
                // origin. The crop region of the original bitmap is then drawn into the unrotated
                // crop rect.
                canvas.rotate(screenRotation, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
                canvas.translate(-rotatedBounds.left, -rotatedBounds.top);
                canvas.drawBitmap(originalBitmap, intRectCrop, bitmapRect, null);

                compressBitmap(rotatedBitmap, imageQuality, newOutputStream);
                currentBytes = newOutputStream.toByteArray();
            } else {
                currentBytes = null;
            }
        }
        FileHelper.setImagePayload(context, new FileChunkProvider(currentBytes), imageBuilder, timeMillis, prelaunchFtInLowPriority);

        ScreenInfoProto$ThumbnailInfo.Builder thumbnailBuilder = ScreenInfoProto$ThumbnailInfo.newBuilder();

        thumbnailBuilder.setImage(imageBuilder);
        // The stored selection info is copied with the unsaved offset rect removed.
        thumbnailBuilder.setSelectionInfo(ScreenInfoProto$SelectionInfo.newBuilder(mSelectionInfo).clearRectOffsetInCurrentImageNotSaved().build());

        if (path != null) {
            thumbnailBuilder.setVideoPath(path);
        }

        return thumbnailBuilder.build();
    } // updateCropInfo

    public static void compressBitmap(Bitmap bitmap, int quality, OutputStream stream) {
        // From quality 98 PNG is written, and the quality value has no effect on that lossless
        // format. Below 98 JPEG is written at the given quality. getImageExtension uses the same
        // threshold.
        bitmap.compress(quality >= 98 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Copies only the cursor's current row, keeping each column's stored type. Null columns are
     * put as null, and an unknown type throws.
     */
    public static ContentValues cursorToContentValues(Cursor cursor) {
        final int fieldCount = cursor.getColumnCount();
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < fieldCount; i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_FLOAT:
                    contentValues.put(cursor.getColumnName(i), cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    contentValues.put(cursor.getColumnName(i), cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    contentValues.put(cursor.getColumnName(i), cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    contentValues.put(cursor.getColumnName(i), cursor.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    contentValues.putNull(cursor.getColumnName(i));
                    break;
                default:
                    throw new RuntimeException("Unknown fieldType (" + cursor.getType(i) + ") for column" + i);
            }
        }

        return contentValues;
    } // cursorToContentValues

    /**
     * An existing FixedRowCursor, directly or inside one CursorWrapper, is copied with its copy
     * constructor. Any other cursor is read row by row into memory, blobs included, which moves
     * the source cursor through every row along the way.
     */
    static public FixedRowCursor toMemoryCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (cursor instanceof FixedRowCursor) {
            return new FixedRowCursor((FixedRowCursor) cursor);
        }

        if (cursor instanceof CursorWrapper) {
            Cursor wrappedCursor = ((CursorWrapper) cursor).getWrappedCursor();
            if (wrappedCursor instanceof FixedRowCursor) {
                return new FixedRowCursor((FixedRowCursor) wrappedCursor);
            }
        }

        int originalPos = cursor.getPosition();

        FixedRowCursor memoryCursor = new FixedRowCursor(cursor.getColumnNames(), cursor.getCount());

        int columnCount = cursor.getColumnCount();
        // Each row gets its own array of values, so rows added to the memory cursor do not share
        // storage.
        Object tempVars[][] = new Object[cursor.getCount()][columnCount];

        for (int curRow = 0; curRow < cursor.getCount(); curRow++) {
            cursor.moveToPosition(curRow);
            Object values[] = tempVars[curRow];
            for (int col = 0; col < columnCount; col++) {
                switch (cursor.getType(col)) {
                    case Cursor.FIELD_TYPE_FLOAT:
                        values[col] = cursor.getDouble(col);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        values[col] = cursor.getLong(col);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        values[col] = cursor.getString(col);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        values[col] = cursor.getBlob(col);
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        values[col] = null;
                        break;
                    default:
                        throw new RuntimeException("Unknown fieldType (" + cursor.getType(col) + ") for column" + col);
                }
            }
            memoryCursor.addRow(values);
        }
        // Both cursors are put back at the source's starting position, including -1 before the
        // first row.
        cursor.moveToPosition(originalPos);
        memoryCursor.moveToPosition(originalPos);

        return memoryCursor;
    } // toMemoryCursor

    /**
     * Copies first and closes the original only after that, so the returned cursor no longer
     * depends on it. A null input gives null.
     */
    public static Cursor copyAndCloseCursor(Cursor originalCursor) {
        final Cursor copiedCursor = toMemoryCursor(originalCursor);

        if (originalCursor != null) {
            originalCursor.close();
        }

        return copiedCursor;
    } // copyAndCloseCursor

    /**
     * Loads every label name and id. An empty label returns -1 and leaves labelsById unchanged.
     * Matching is case-insensitive: with "Work" stored, a request for "work" returns the id of
     * "Work" and records the stored spelling. When no name matches, the provider creates the label
     * and the new id is recorded with the requested spelling.
     */
    public static long getOrCreateLabelId(Context context, String label, Map<Long, String> labelsById) {
        ArrayMap<String, Long> labelIds = new ArrayMap<>();
        DataContentProvider.loadLabelIds(context.getContentResolver(), labelIds);
        if (!label.isEmpty()) {
            // labels are matched case-insensitively
            HashMap<String, String> namesByLowerCase = new HashMap<>();
            // When two stored names differ only in letter case, the one that comes later in the
            // iteration replaces the earlier one in this map.
            for (String name : labelIds.keySet()) {
                namesByLowerCase.put(name.toLowerCase(), name);
            }
            String lowerLabel = label.toLowerCase();
            if (namesByLowerCase.containsKey(lowerLabel)) {
                String existingName = namesByLowerCase.get(lowerLabel);
                labelsById.put(labelIds.get(existingName), existingName);
                return labelIds.get(existingName);
            }
            long id = DataContentProvider.getOrCreateLabelId(context.getContentResolver(), label, null, null, true);
            labelsById.put(id, label);
            return id;
        }
        return -1L;
    }

    /**
     * A null checkbox is ignored. The flag is stored only when the box is checked.
     */
    public static void markDontAskIfChecked(CheckBox showAgainCheckbox, long flag) {
        if (showAgainCheckbox == null) {
            return;
        }

        if (showAgainCheckbox.isChecked()) {
            markDontAskAgain(showAgainCheckbox.getContext(), flag);
        }
    } // markDontAskIfChecked

    /**
     * ORs the flag into the stored bitmask and saves it as a decimal string: stored 0x5 with flag
     * 0x2 gives 7. The debug tag uses hex, "DAA:2" in this example.
     */
    public static void markDontAskAgain(Context context, long flag) {
        Preferences.setSharedPrefValue(context, "dont_ask_again", String.valueOf(Preferences.getDontAskAgain(context) | flag), false, false);

        String analyticsTag = "DAA:" + Long.toHexString(flag);
        Analytics.logDebug(Analytics.appContext, analyticsTag);
    }

    /**
     * Hashes only the first signature with SHA-1 and returns 40 lower-case hex characters. A
     * missing package, no signatures, or no SHA-1 algorithm gives null.
     */
    static public String getSignatureHash(PackageManager packageManager, String packageName) {
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info != null && info.signatures != null && info.signatures.length != 0 && info.signatures[0] != null) {
                byte[] signature = info.signatures[0].toByteArray();
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                    final byte[] digest = messageDigest.digest(signature);
                    return BaseEncoding.base16().lowerCase().encode(digest);
                } catch (NoSuchAlgorithmException ignored) {
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /**
     * Lines that start with the prefix are dropped and the others are joined with no separator, so
     * "a\n#x\nb" with prefix "#" gives "ab". An empty prefix matches every line and gives an empty
     * result. Closing the reader also closes the given stream.
     */
    public static String readLinesExcludingPrefix(InputStream is, String prefix) throws IOException {
        StringBuilder logFileBuilder = new StringBuilder();
        String line;
        try (InputStreamReader in = new InputStreamReader(is); BufferedReader br = new BufferedReader(in)) {
            do {
                line = br.readLine();
                if (line != null && !line.startsWith(prefix)) {
                    logFileBuilder.append(line);
                }
            } while (line != null);
        }
        return logFileBuilder.toString();
    }

    public static Drawable getAssistantAppIcon(Context context) {
        // Icon of the app set as the assistant, as getAssistantAppLabel finds it; null when none.
        String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "assistant");
        // A missing setting or a value that cannot be parsed gives null without asking the package
        // manager.
        ComponentName cn = settingValue == null ? null : ComponentName.unflattenFromString(settingValue);
        if (cn == null) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationIcon(cn.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Whether the user chose to delete taken-over screenshots from the gallery (SettingsActivity's "delete_from_gallery"). */
    public static boolean shouldClearNotifications(Context context) {
        return Preferences.isDeleteFromGallery(context);
    }

    /** Whether this app holds notification-listener access, which cancelling another app's notification needs. */
    public static boolean canClearNotifications(Context context) {
        // Checks whether this package is in the set of packages with an enabled notification
        // listener.
        return androidx.core.app.NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /** Whether the app is done taking screenshots over from the gallery, i.e. no screenshot import is running. */
    public static boolean isReadyForCleanup(Context context) {
        // Reads the importing field of the primary importer at the moment of the call.
        return !ScreenshotImporter.primary.importing;
    }

}
