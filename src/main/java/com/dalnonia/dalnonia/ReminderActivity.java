/*
 * Lets the user create, edit or delete a reminder for an image region, which is either a file URI
 * with an optional crop or a stored selection identified by a set id. launch builds the "ib"
 * bundle. When asked, it first looks up the reminders already stored for the set and offers them
 * in a chooser, and the picked reminder is passed on under "ibrp". The activity keeps the form's
 * date and time in calendar and the weekday choices in dayOfWeekChecked, and applyFormToReminder
 * copies both into reminderBuilder, which updateDisplay and onConfirm then read. onCreate wires
 * the controls, onResume loads the passed reminder once and renders a notification-style preview
 * on each resume, and onConfirm either stores and schedules the reminder or returns its bytes to
 * the caller. computeNextTriggerTime resolves one-time, weekly, monthly and yearly reminders to
 * the next trigger time in milliseconds.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.content.res.AppCompatResources;

import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.FileHelper;
import app.overlay.Preferences;
import app.overlay.CrashLogger;
import app.overlay.ReminderBubbles;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class ReminderActivity extends BaseScreenActivity {
  public static final String TAG = ReminderActivity.class.getSimpleName();

  /**
   * Launch the reminder activity, or first let the user pick one of the reminders
   * already set for the selection.
   *
   * @param callingActivity Calling activity (used to supply context).
   * @param imgRect If url is set, indicate the rectangle area to crop from image.
   * @param url Url of image to crop.  If null, the reminder describes something stored
   * in the data content provider.
   * @param setId Id of the selection.
   * @param getExtras True to look up the reminders already scheduled for this selection.
   */
  public static void launch(
      Activity callingActivity, Rect imgRect, Uri url, long setId,
      boolean getExtras) {

    Intent mIntent = new Intent(callingActivity, ReminderActivity.class);

    Bundle bundle = new Bundle();

    // Stays null unless the lookup below runs and parses every row; null or empty makes launch
    // skip the chooser.
    ScreenInfoProto$Reminder[] reminderInfoExtras = null;

    if (url != null) {
      // Create from file selection
      if (imgRect != null) {
        bundle.putParcelable("ibcrop", imgRect);
      }
      bundle.putParcelable("iburi", url);
    } else {
      // Create from existing selection
      url = DataContentProvider.getShareUriForRect(
          setId, AppUtils.toProtoRect(imgRect));
      // The crop passed on keeps imgRect's width and height but is moved to the origin, e.g.
      // (40,60,240,160) becomes (0,0,200,100).
      if (imgRect != null) {
        Rect rect = new Rect(0, 0, imgRect.width(), imgRect.height());
        bundle.putParcelable("ibcrop", rect);
      }
      bundle.putParcelable("iburi", url);

      // onResume reads "ibrsid" into reminderSetId, and its presence makes onConfirm store and
      // schedule the reminder itself instead of returning it.
      bundle.putLong("ibrsid", setId);
      // Search if there are any items already scheduled for this selectionID
      if (getExtras) {
        ContentResolver cr = callingActivity.getContentResolver();
        // The set id is passed as the selection string; try-with-resources closes the cursor on
        // every path.
        try (Cursor csr = cr.query(
            DataContentProvider.ALARM_IDS_URI, null, String.valueOf(setId), null, null)) {

          if (csr != null) {
            // Slot i is filled from the cursor row at position i, so the array order follows the
            // query's row order.
            reminderInfoExtras = new ScreenInfoProto$Reminder[csr.getCount()];

            final int columnIdxAlarmInfoProto = csr.getColumnIndex("ai");

            for (int i = 0; i < csr.getColumnCount(); i++) {
              String columnName = csr.getColumnName(i);
            }
            for (int i = 0; i < csr.getCount(); i++) {
              csr.moveToPosition(i);
              try {
                // Each row's "ai" column holds one serialized reminder.
                byte[] imgBytes = csr.getBlob(columnIdxAlarmInfoProto);
                reminderInfoExtras[i] = ScreenInfoProto$Reminder.parseFrom(
                    imgBytes);
              } catch (Exception e) {
                // One unreadable row discards the whole array, so the caller gets a blank form
                // rather than a partial chooser.
                CrashLogger.logException(e, DataContentProvider.TAG, "DCP getAlarmsForSelectionId", null);
                reminderInfoExtras = null;
                break;
              }
            }
          }
        }
      }
    }

    mIntent.putExtra("ib", bundle);
    mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    final ScreenInfoProto$Reminder[] finalReminderInfoExtraArray = reminderInfoExtras;

    // Request code 1002 is used here and by onAlarmChosen, so the caller sees the same code
    // whether or not the chooser was shown.
    if (finalReminderInfoExtraArray == null || finalReminderInfoExtraArray.length <= 0) {
      // Start alarm settings directly
      callingActivity.startActivityForResult(mIntent, 1002);
    } else {
      // Display options
      CharSequence[] dialogItems = new CharSequence[finalReminderInfoExtraArray.length + 1];
      // Item 0 is "create new", so reminder i sits at item i + 1; onAlarmChosen subtracts one to
      // map back.
      dialogItems[0] = callingActivity.getString(R.string.option_alarm_chooser_create_new);
      for (int i = 0; i < finalReminderInfoExtraArray.length; i++) {
        Calendar calendar = Calendar.getInstance();
        // Labels show the next trigger from now rather than the stored time, so a weekly reminder
        // set weeks ago shows its coming occurrence.
        calendar.setTimeInMillis(
            computeNextTriggerTime(System.currentTimeMillis(), finalReminderInfoExtraArray[i]));
        String dateFormat = DateFormat.getDateInstance().format(calendar.getTime());
        String timeFormat = formatTime(callingActivity, calendar);
        String suffix = "";
        // Same precedence as isOneTime's fields: a nonzero weekday mask wins over monthly, then
        // yearly; one-time reminders get no suffix.
        if (finalReminderInfoExtraArray[i].getDaysOfWeekMask() != 0) {
          suffix = " " + callingActivity.getString(R.string.description_reminder_weekly);
        } else if (finalReminderInfoExtraArray[i].getMonthly()) {
          suffix = " " + callingActivity.getString(R.string.description_reminder_monthly);
        } else if (finalReminderInfoExtraArray[i].getYearly()) {
          suffix = " " + callingActivity.getString(R.string.description_reminder_yearly);
        }
        dialogItems[i + 1] = timeFormat + ", " + dateFormat + suffix;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);
      builder
          .setTitle(R.string.select_one_alarm_option)
          .setItems(dialogItems, (dialog, which) ->
              onAlarmChosen(mIntent, finalReminderInfoExtraArray, callingActivity, dialog, which));

      AppUtils.showDialogSafe(builder.create(), null);
    }
  }

  /**
   * Create notification from reminder data.  A one-time notification will be shown immediately
   * if the reminder time is in the past; otherwise it is scheduled.
   *
   * @param ctx Context.
   * @param proto Reminder details.
   * @param setId Set id of pixels selection associated with this reminder.
   */
  public static void createNotification(
      Context ctx, ScreenInfoProto$Reminder proto, long setId) {

    String msg = " Creating alarm notification for proto: " + proto + " time in future ";
    msg += (proto.getWhenTimeMillis() - System.currentTimeMillis());
    // Only one-time reminders can expire; repeating ones always take the scheduling branch.
    boolean hasExpired =
        isOneTime(proto) && proto.getWhenTimeMillis() < System.currentTimeMillis();

    if (hasExpired) {
      // If the user sets the reminder time to two minutes ago (repeat = once),
      // show the notification immediately and delete it
      long alarmId = setId;
      // The set id is used as the alarm id for the trigger intent.
      NotificationsService.showNotification(ctx,
          NotificationsService.buildTriggerIntent(ctx, proto, alarmId),
          false);
      int notificationId = proto.getNotificationId();
      // The stored row is deleted by notification id, so an expired one-time reminder is shown
      // once and not kept.
      ctx.getContentResolver().delete(
          DataContentProvider.ALARM_INFO_URI, String.valueOf(proto.getNotificationId()), null);

    } else {
      NotificationsService.scheduleNotification(
          ctx.getApplicationContext(), proto, setId);
    }
  }

  /**
   * The generator is seeded with the current milliseconds; the result can be any int, negative or
   * zero included.
   */
  public static void setRandomNotificationId(ScreenInfoProto$Reminder.Builder builder) {
    int result = new Random(System.currentTimeMillis()).nextInt();
    builder.setNotificationId(result);
  }

  /**
   * Draw the alarm notification so the user can visualize the alarm.

   * @return Bit map representing the notification
   */
  public final Bitmap renderPreview(
      Context ctx, Bitmap bitmap, Rect destRect) {
    // The layout is inflated without a parent, so it has no size until the manual measure and
    // layout below run.
    ViewGroup notification_layout = (ViewGroup) LayoutInflater.from(ctx)
        .inflate(R.layout.preview_for_notification, null);

    View imageFrame = notification_layout.findViewById(R.id.notification_image_frame);

    String msg = "notification_layout = " + notification_layout + " imageFrame = " + imageFrame
        + " imageFrame.getLayoutParams() = " + imageFrame.getLayoutParams()
        + " imageFrame.getLayoutParams().width = " + imageFrame.getLayoutParams().width
        + " imageFrame.getLayoutParams().height = " + imageFrame.getLayoutParams().height;

    // This is ViewGroup, which doesn't have a parent, so we haveto specify measure specs
    notification_layout.measure(
        imageFrame.getLayoutParams().width,
        imageFrame.getLayoutParams().height);

    // The image frame's layout-param width and height serve as both measure specs and layout
    // bounds, so the returned bitmap takes that size.
    notification_layout.layout(0, 0,
        imageFrame.getLayoutParams().width,
        imageFrame.getLayoutParams().height);

    ImageView img = (ImageView) notification_layout.findViewById(R.id.notification_image);
    // Read after layout; sRect starts as the whole image view area and is then shrunk to keep the
    // source's aspect ratio.
    int imgFrameW_pix = img.getWidth();
    int imgFrameH_pix = img.getHeight();

    Rect sRect = new Rect(0, 0, imgFrameW_pix, imgFrameH_pix);

    // A null destRect means the whole bitmap is the source region.
    if (destRect == null) {
      destRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    // Wide source: with a 200x100 frame and a 400x100 source, the fitted height is 200*100/400 =
    // 50, marginY = round((100-50)/2) = 25, so sRect becomes (0,25,200,75).
    if (destRect.width() > destRect.height()) {
      float newImgHeightForWidthFit = imgFrameW_pix *
          (float) destRect.height() / destRect.width();

      // We have room on top and bottom
      int marginY = Math.max(0, Math.round((imgFrameH_pix - newImgHeightForWidthFit) / 2f));
      sRect.top += marginY;
      sRect.bottom -= marginY;
    } else {
      // Tall or square source: with a 200x100 frame and a 100x200 source, the fitted width is
      // 100*100/200 = 50, marginX = round((200-50)/2) = 75, so sRect becomes (75,0,125,100).
      float newImgWidthForHeightFit = imgFrameH_pix *
          (float) destRect.width() / destRect.height();
      // Fill in vertical space
      int marginX = Math.max(0, Math.round((imgFrameW_pix - newImgWidthForHeightFit) / 2f));
      sRect.left += marginX;
      sRect.right -= marginX;
    }

    Bitmap btmp = Bitmap.createBitmap(
        notification_layout.getWidth(), notification_layout.getHeight(), Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas();
    canvas.setBitmap(btmp);

    ReminderBubbles bubbles = new ReminderBubbles(ctx.getResources());
    // save and restore limit the clip to the bubbles, so the image and the layout drawn later are
    // not cut to the image bounds.
    canvas.save();
    canvas.clipRect(img.getLeft(), img.getTop(), img.getRight(), img.getBottom());
    bubbles.drawBubbles(canvas, -1L);
    canvas.restore();
    // sRect was computed in the image view's own coordinates; the offset moves it into the
    // layout's coordinates on the canvas.
    sRect.offset(img.getLeft(), img.getTop());

    msg = "drawbitmap dest = " + sRect + " w = " + img.getWidth() + " h = "
        + img.getHeight() + " left = " + img.getLeft();

    try {
      // destRect is the source region of the bitmap and sRect the target; a drawing failure is
      // logged and the preview is still returned with bubbles and layout.
      canvas.drawBitmap(bitmap, destRect, sRect, null);
    } catch (Exception e) {
      CrashLogger.logException(e, TAG, "REM caught", null);
    }
    // The layout is drawn last, so its views paint over the bubbles and the image.
    notification_layout.draw(canvas);

    return btmp;
  }

  public View rootView = null;
  /**
   * Date and time chosen on the form; read by applyFormToReminder, updateDisplay and
   * isValidDateTime.
   */
  public Calendar calendar = null;
  /**
   * Reminder being edited; applyFormToReminder refreshes its time and repeat fields from the form
   * before each read.
   */
  public ScreenInfoProto$Reminder.Builder reminderBuilder = null;
  /**
   * -1 means no stored selection, in which case onConfirm hands the reminder back to the caller.
   */
  public long reminderSetId = -1;

  public void showDatePicker(View v) {
    Calendar c = Calendar.getInstance();
    // The picker opens on today's date, not calendar's; the callback replaces only year, month and
    // day, so the chosen time remains.
    DatePickerDialog dialog = new DatePickerDialog(rootView.getContext(),
        (view, year, monthOfYear, dayOfMonth) -> {
          calendar.set(year, monthOfYear, dayOfMonth);
          updateDisplay();
        },
        c.get(Calendar.YEAR),
        c.get(Calendar.MONTH),
        c.get(Calendar.DAY_OF_MONTH));
    AppUtils.showDialogSafe(dialog, null);
  }

  public void showTimePicker(View btn) {
    // Opens on calendar's current hour and minute, in 24-hour mode if the device uses it; the
    // callback changes only those two fields.
    TimePickerDialog timePickerDialog = new TimePickerDialog(
        rootView.getContext(),
        (TimePicker timePicker, int hours, int minutes) -> {
          calendar.set(Calendar.HOUR_OF_DAY, hours);
          calendar.set(Calendar.MINUTE, minutes);
          updateDisplay();
        },
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        android.text.format.DateFormat.is24HourFormat(rootView.getContext()));
    AppUtils.showDialogSafe(timePickerDialog, null);
  }

  public void onConfirm(View view) {
    isValidDateTime();
    // A one-time time not after now is replaced by now plus 20 seconds, which applyFormToReminder
    // then floors to the minute, e.g. 10:00:30 gives 10:00:50, stored as 10:00:00.
    if (!isValidDateTime()) {
      calendar = Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis() + 20000);
    }
    applyFormToReminder();

    // With a set id the reminder is stored and scheduled here; otherwise its bytes go back under
    // "reminder_info" with RESULT_OK.
    if (reminderSetId != -1) {
      ScreenInfoProto$Reminder reminder = reminderBuilder.build();
      DataContentProvider.insertAlarmReminder(getContentResolver(), reminder, reminderSetId);
      NotificationsService.scheduleNotification(
          getApplicationContext(),
          reminder,
          reminderSetId);
    } else {
      Intent intent = new Intent();
      intent.putExtra("reminder_info", reminderBuilder.build().toByteArray());
      setResult(RESULT_OK, intent);
    }
    finish();
  }

  public void onDelete(View view) {
    String msg = "Deleting alarm notification for proto: ";

    ScreenInfoProto$Reminder proto = reminderBuilder.build();
    msg += proto;
    // For a brand-new reminder this is the random id from onResume, so nothing stored matches it.
    NotificationsService.cancelNotification(getApplicationContext(), proto.getNotificationId());
    // The alarm's PendingIntent matches the one scheduleNotification set (request code and action).
    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getService(this,
        proto.getNotificationId(), NotificationsService.buildTriggerIntent(this, proto, reminderSetId),
        PendingIntent.FLAG_UPDATE_CURRENT));

    // The row is deleted by notification id, and the caller gets RESULT_CANCELED.
    getContentResolver().delete(
        DataContentProvider.ALARM_INFO_URI, String.valueOf(proto.getNotificationId()), null);
    setResult(Activity.RESULT_CANCELED, new Intent());
    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode,
      final Intent intentData) {
    // Request 1001 results carry a ringtone picker URI; it is kept as a string on the builder and
    // saved when onConfirm builds the reminder.
    if (requestCode == 1001 && intentData != null) {
      Bundle bundle = intentData.getExtras();
      if (bundle != null) {
        Uri uri = (Uri) bundle.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri != null) {
          reminderBuilder.setRingToneUri(uri.toString());
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both are created before any listener or updateDisplay can read them.
    calendar = Calendar.getInstance();
    reminderBuilder = ScreenInfoProto$Reminder.newBuilder();

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.reminder_layout);
    // All later view lookups go through this window root view.
    rootView = getWindow().getDecorView().getRootView();

    rootView.findViewById(R.id.reminder_select_date_button).setOnClickListener(this::showDatePicker);
    // Touches on the combined date/time area go to onDateButtonTouch, which clicks either the date
    // button or the time button.
    rootView.findViewById(R.id.alarm_button_date).setOnTouchListener(this::onDateButtonTouch);
    rootView.findViewById(R.id.reminder_select_time_button).setOnClickListener(this::showTimePicker);
    rootView.findViewById(R.id.reminder_confirm_button).setOnClickListener(this::onConfirm);
    rootView.findViewById(R.id.reminder_delete_button).setOnClickListener(this::onDelete);

    // The three repeat boxes act as a single choice: checking one clears the other two. setChecked
    // does not fire these click listeners.
    rootView.findViewById(R.id.check_box_weakly).setOnClickListener(view -> {
      ((CheckBox) rootView.findViewById(R.id.check_box_monthly)).setChecked(false);
      ((CheckBox) rootView.findViewById(R.id.check_box_yearly)).setChecked(false);
      rootView.findViewById(R.id.reminder_days_of_week).setVisibility(
          ((CheckBox) view).isChecked() ? View.VISIBLE : View.INVISIBLE);

      // Turning weekly on resets the selection to today only, e.g. on a Tuesday only day 3 is
      // marked.
      if (((CheckBox) view).isChecked()) {
        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.DAY_OF_WEEK);

        for (int i = 1; i <= 7; i++) {
          TextView dayOfWeek = rootView.findViewById(dayToViewId(i));
          Context ctx = getApplicationContext();
          if (i == today) {
            dayOfWeek.setBackground(
                AppCompatResources.getDrawable(ctx, R.drawable.circular_checkbox_selected));
            // dayOfWeekChecked is indexed by Calendar day minus one, so Sunday is index 0.
            dayOfWeekChecked[i - 1] = true;
          } else {
            dayOfWeek.setBackground(
                AppCompatResources.getDrawable(ctx, R.drawable.circular_checkbox));
            dayOfWeekChecked[i - 1] = false;
          }
        }
      }
      updateDisplay();
    });

    rootView.findViewById(R.id.check_box_monthly).setOnClickListener(view -> {
      ((CheckBox) rootView.findViewById(R.id.check_box_weakly)).setChecked(false);
      ((CheckBox) rootView.findViewById(R.id.check_box_yearly)).setChecked(false);
      rootView.findViewById(R.id.reminder_days_of_week).setVisibility(View.INVISIBLE);
      updateDisplay();
    });
    rootView.findViewById(R.id.check_box_yearly).setOnClickListener(view -> {
      ((CheckBox) rootView.findViewById(R.id.check_box_weakly)).setChecked(false);
      ((CheckBox) rootView.findViewById(R.id.check_box_monthly)).setChecked(false);
      rootView.findViewById(R.id.reminder_days_of_week).setVisibility(View.INVISIBLE);
      updateDisplay();
    });

    // Day of week list:
    DateFormatSymbols dfs = new DateFormatSymbols();

    // getShortWeekdays is indexed by Calendar day constants with an empty index 0, hence the
    // length-8 check.
    String[] shortDaysOfWeekNames = dfs.getShortWeekdays();
    for (int nameIndex = 0; nameIndex < 7; nameIndex++) {
      // Labels start from the locale's first weekday and wrap, e.g. with Monday (2) first,
      // nameIndex 6 gives 8, which wraps to 1 (Sunday).
      int ourCalendarDay = calendar.getFirstDayOfWeek() + nameIndex;
      if (ourCalendarDay > 7) {
        ourCalendarDay -= 7;
      }
      if (shortDaysOfWeekNames != null && shortDaysOfWeekNames.length == 8) {
        // Each label is the uppercased first character of the short weekday name.
        String dayShortName = shortDaysOfWeekNames[ourCalendarDay].substring(0, 1);
        dayShortName = dayShortName.toUpperCase();

        ((TextView) rootView.findViewById(dayToViewId(ourCalendarDay)))
            .setText(dayShortName);
      }
      int viewId;
      // The day maps to its clickable container id; the default branch is reached only for a value
      // outside 1 to 7.
      switch (ourCalendarDay) {
        case 1: viewId = R.id.button_day_of_week_1; break;

        case 2: viewId = R.id.button_day_of_week_2; break;

        case 3: viewId = R.id.button_day_of_week_3; break;

        case 4: viewId = R.id.button_day_of_week_4; break;

        case 5: viewId = R.id.button_day_of_week_5; break;

        case 6: viewId = R.id.button_day_of_week_6; break;

        case 7: viewId = R.id.button_day_of_week_7; break;
        default: throw new InvalidParameterException("Invalid day of week - it should mStart with 1");
      }
      // The day is recovered from the clicked view's id via buttonIdToDay, and the container's
      // first child is the label whose background is swapped.
      rootView.findViewById(viewId).setOnClickListener(v -> {
        TextView dayOfWeek = (TextView)((LinearLayout) v).getChildAt(0);
        if (dayOfWeekChecked[buttonIdToDay(v.getId()) - 1]) {
          dayOfWeek.setBackground(
              AppCompatResources.getDrawable(getApplicationContext(),
                  R.drawable.circular_checkbox));
        } else {
          dayOfWeek.setBackground(
              AppCompatResources.getDrawable(getApplicationContext(),
                  R.drawable.circular_checkbox_selected));
        }
        // The flag is flipped after the background is chosen from the old state, so the picture
        // and the flag stay in step.
        dayOfWeekChecked[buttonIdToDay(v.getId()) - 1] = !dayOfWeekChecked[
            buttonIdToDay(v.getId()) - 1];

        updateDisplay();
      });
    }
    // Replaces the calendar with the default reminder time; onResume may later overwrite it from
    // "ibrp".
    calendar = getDefaultCalendar(this);
    updateDisplay();
  }

  /**
   *
   * @return The day number (1-7) corresponding to the button with the given Id.
   */
  public final int buttonIdToDay(int id) {
    // Inverse of the container mapping in onCreate; any other id throws InvalidParameterException.
    switch (id) {
      case R.id.button_day_of_week_1: return 1;
      case R.id.button_day_of_week_2: return 2;
      case R.id.button_day_of_week_3: return 3;
      case R.id.button_day_of_week_4: return 4;
      case R.id.button_day_of_week_5: return 5;
      case R.id.button_day_of_week_6: return 6;
      case R.id.button_day_of_week_7: return 7;
      default: throw new InvalidParameterException("Invalid id for day of week button");
    }
  }

  /**
   * Maps a Calendar day 1 to 7 to its label TextView, not its container; other values throw
   * InvalidParameterException.
   */
  public final int dayToViewId(int i) {
    switch (i) {
      case 1: return R.id.day_of_week_1;
      case 2: return R.id.day_of_week_2;
      case 3: return R.id.day_of_week_3;
      case 4: return R.id.day_of_week_4;
      case 5: return R.id.day_of_week_5;
      case 6: return R.id.day_of_week_6;
      case 7: return R.id.day_of_week_7;
      default: throw new InvalidParameterException("Invalid day of week - it should mStart with 1");
    }
  }

  /**
   * One flag per weekday, Sunday first; as a field initializer it is ready before onCreate runs,
   * though declared below it.
   */
  public final boolean [] dayOfWeekChecked = new boolean[7];

  /**
   * Set after the first onResume, so later resumes, e.g. after a picker dialog or the ringtone
   * screen, keep the user's edits.
   */
  private boolean formLoaded = false;

  @Override
  public void onResume() {
    super.onResume();

    Intent intent = getIntent();
    Bundle bundleToUpdate = intent.getBundleExtra("ib");
    // Without the "ib" bundle from launch there is nothing to edit, so the activity closes.
    if (bundleToUpdate == null) {
      finish();
      return;
    }

    // A new random id is set on the first resume, before any merge. An id stored in "ibrp" overrides
    // it. A brand-new reminder keeps that id on later resumes.
    if (!formLoaded) {
      setRandomNotificationId(reminderBuilder);
    }

    if (!formLoaded && bundleToUpdate.containsKey("ibrp")) {
      try {
        byte[] reminderBytes = bundleToUpdate.getByteArray("ibrp");
        if (reminderBytes != null) {
          // Fields present in the stored bytes overwrite the builder's, including the notification
          // id set just above.
          reminderBuilder.mergeFrom(reminderBytes);
        }
      } catch (InvalidProtocolBufferException e) {
        // This should not throw as we serialized the proto ourselves
        CrashLogger.logException(e, TAG, "REM caught", null);
      }
      // The form starts at the stored reminder time.
      calendar.setTimeInMillis(reminderBuilder.getWhenTimeMillis());

      ScreenInfoProto$Reminder revisedProto = reminderBuilder.build();

      // Repeat boxes are restored here directly because setChecked does not run the click
      // listeners from onCreate, so the weekday row and flags are set by hand.
      if (!isOneTime(revisedProto)) {
        if (revisedProto.getDaysOfWeekMask() != 0) {
          rootView.findViewById(R.id.reminder_days_of_week).setVisibility(View.VISIBLE);
          ((CheckBox)rootView.findViewById(R.id.check_box_weakly)).setChecked(true);

          for (int i = 1; i <= 7; i++) {
            TextView dayOfWeek = (TextView) rootView.findViewById(dayToViewId(i));
            // Bit (7 - i) holds day i, so Sunday is bit 6; e.g. mask 34 (bits 5 and 1) marks
            // Monday and Friday.
            if ((revisedProto.getDaysOfWeekMask() & (1 << 7 - i)) != 0) {
              dayOfWeek.setBackground(AppCompatResources.getDrawable(getApplicationContext(),
                R.drawable.circular_checkbox_selected));
              dayOfWeekChecked[i - 1] = true;
            } else {
              dayOfWeek.setBackground(AppCompatResources.getDrawable(getApplicationContext(),
                  R.drawable.circular_checkbox));
              dayOfWeekChecked[i - 1] = false;
            }
          }
        } else  if (revisedProto.getMonthly()) {
          ((CheckBox) rootView.findViewById(R.id.check_box_monthly)).setChecked(true);
        } else if (revisedProto.getYearly()) {
          ((CheckBox) rootView.findViewById(R.id.check_box_yearly)).setChecked(true);
        }
      }
      updateDisplay();
    } else if (!formLoaded) {
      // A fresh reminder without "ibrp" starts at the default reminder time.
      calendar = getDefaultCalendar(this);
      updateDisplay();
    }
    formLoaded = true;

    if (bundleToUpdate.containsKey("ibrsid")) {
      // Read on every resume; -1 selects the file branch below.
      reminderSetId = bundleToUpdate.getLong("ibrsid");
    } else {
      reminderSetId = -1L;
    }
    // If this is from collection, the background is the saved selection
    // thumbnail, so we get that from there.
    if (reminderSetId != -1) {
      try {
        ScreenInfoProto$ThumbnailInfo coll_ti =
            DataContentProvider.getThumbnailInfoById(getContentResolver(), reminderSetId);
        if (coll_ti != null) {
          // The preview background is the stored selection's thumbnail.
          byte[] bytes = FileHelper.loadThumbnailBytes(this, coll_ti);
          Bitmap bitmap;
          if (bytes == null) {
            // Missing thumbnail bytes give a placeholder bitmap, so a preview is still drawn.
            bitmap = AppUtils.createFileNotFoundBitmap(getApplicationContext());
          } else {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          }

          if (bitmap != null) {
            Bitmap final_bmp = renderPreview(
                this,
                bitmap,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));

            ((ImageView) rootView.findViewById(R.id.notification_image)).setImageBitmap(final_bmp);
          }
        }
      } catch (Exception e) {
        // Any failure while loading the thumbnail is logged and closes the activity.
        CrashLogger.logException(e, TAG, "REM caught", null);
        finish();
      }
    } else {  // If this is from file, the image to display is the file itself
      Uri url = (Uri) bundleToUpdate.get("iburi");
      Rect imgRect = null;
      if (bundleToUpdate.containsKey("ibcrop")) {
        imgRect = (Rect) bundleToUpdate.get("ibcrop");
      }
      if (url == null) {
        // Without a URI no preview is drawn, but the form stays usable.
        return;
      }
      try {
        // Only FileNotFoundException is caught here.
        InputStream inputStream = getContentResolver().openInputStream(url);
        if (inputStream != null){
          Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
          if (bitmap != null) {
            // A null imgRect makes renderPreview use the whole image.
            Bitmap final_bmp = renderPreview(this, bitmap, imgRect);
            ((ImageView) rootView.findViewById(R.id.notification_image)).setImageBitmap(final_bmp);
          }
        }
      } catch (FileNotFoundException e) {
        CrashLogger.logException(e, TAG, "REM caught", null);
      }
    }
  }

  public final void updateDisplay() {
    // Syncs the builder with the form first, so the trigger computed below matches the checkboxes
    // and calendar.
    applyFormToReminder();
    Calendar mainAlarmTime = Calendar.getInstance();

    // The date label shows the next trigger date, which for a weekly reminder can be days after
    // calendar's date.
    long nextTriggerTime = computeNextTriggerTime(
        System.currentTimeMillis(), reminderBuilder.build());
    mainAlarmTime.setTimeInMillis(nextTriggerTime);

    DateFormat dateFormat = DateFormat.getDateInstance();
    String dateDescription = dateFormat.format(mainAlarmTime.getTime());

    TextView textViewDate = (TextView) findViewById(R.id.text_date_alarm);
    textViewDate.setText(dateDescription);

    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);

    // The chosen hour and minute are copied onto a current calendar only to format the time label.
    Calendar timeCalendar = Calendar.getInstance();
    timeCalendar.set(Calendar.HOUR_OF_DAY, hours);
    timeCalendar.set(Calendar.MINUTE, minutes);
    ((TextView) findViewById(R.id.text_time_alarm)).setText(formatTime(this, timeCalendar));
    TextView repeatText = findViewById(R.id.text_alarm_line3);

    if (isRepeating()) {
      repeatText.setVisibility(View.VISIBLE);

      // Checked days are listed Sunday to Saturday, whatever the locale's first weekday; days[i]
      // uses Calendar numbering.
      if (isWeeklyChecked()) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] days = dfs.getShortWeekdays();

        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 7; i++) {
          if (dayOfWeekChecked[i - 1]) {
            if (sb.length() > 0) {
              sb.append(", ");
            }
            sb.append(days[i]);
          }
        }
        repeatText.setText(sb);

      } else if (isMonthlyChecked()) {
        if (!((CheckBox) rootView.findViewById(R.id.check_box_monthly)).isChecked()) {
          ((CheckBox) rootView.findViewById(R.id.check_box_monthly)).setChecked(true);
        }
        repeatText.setText(R.string.every_month_from_this_date);

      } else if (isYearlyChecked()) {
        if (!((CheckBox) rootView.findViewById(R.id.check_box_yearly)).isChecked()) {
          ((CheckBox) rootView.findViewById(R.id.check_box_yearly)).setChecked(true);
        }
        repeatText.setText(R.string.every_year_from_this_date);
      }
    } else {
      // A one-time reminder not after now shows the invalid-date warning, rendered from HTML.
      if (!isValidDateTime()) {
        repeatText.setText(Html.fromHtml(getString(R.string.reminder_invalid_date)));
        repeatText.setVisibility(View.VISIBLE);
      } else {
        repeatText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * @return The next time this reminder should trigger.
   */
  public static long computeNextTriggerTime(long timeNow, ScreenInfoProto$Reminder reminderProto) {

    // One-time reminders return the stored time unchanged, even if it is in the past.
    boolean oneTime = isOneTime(reminderProto);
    if (oneTime) {
      return reminderProto.getWhenTimeMillis();
    }

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeNow);

    Calendar ourReminderTime = Calendar.getInstance();
    ourReminderTime.setTimeInMillis(reminderProto.getWhenTimeMillis());

    if (reminderProto.getDaysOfWeekMask() != 0) {
      int dayAdjust = 0;

      // Eight steps so that i = 7 revisits today's weekday a week on, e.g. now Wednesday 10:00
      // with only Wednesday 09:00 set: today is past, so the result is next Wednesday 09:00.
      for (int i = 0; i < 8; i++) {  // If today isn't set, check if the up to 8 consecutive days are set

        boolean repeatableThisDay;
        // Wraps past Saturday, e.g. Friday (6) plus 3 gives 9, which becomes 2 (Monday).
        int ourCalendarDay = calendar.get(Calendar.DAY_OF_WEEK) + i;
        if (ourCalendarDay > 7) {
          ourCalendarDay -= 7;
        }

        // The mask holds Calendar.SUNDAY in bit 6 down to Calendar.SATURDAY in bit 0.

        reminderProto.getDaysOfWeekMask();

        // Same layout as applyFormToReminder builds: day d is bit (7 - d).
        repeatableThisDay = (reminderProto.getDaysOfWeekMask() &
           (1 << (7 - ourCalendarDay))) != 0;

        if (repeatableThisDay) {
          Calendar result = Calendar.getInstance();
          result.setTimeInMillis(calendar.getTimeInMillis());

          // Takes today's date, sets the reminder's hour and minute with zero seconds, then moves
          // forward by dayAdjust days.
          result.set(Calendar.HOUR_OF_DAY, ourReminderTime.get(Calendar.HOUR_OF_DAY));
          result.set(Calendar.MINUTE, ourReminderTime.get(Calendar.MINUTE));
          result.set(Calendar.SECOND, 0);
          result.set(Calendar.MILLISECOND, 0);
          result.add(Calendar.DAY_OF_YEAR, dayAdjust);
          // Uses >=, so a trigger exactly at timeNow counts as next.
          if (result.getTimeInMillis() >= calendar.getTimeInMillis()) {
            return result.getTimeInMillis();
          }
        }
        // Counts days from today and stays equal to i.
        dayAdjust++;
      }

    } else if (reminderProto.getMonthly()) {
      // If the current month's trigger date is in the past, advance to the next, otherwise
      // use the current month.
      Calendar result = Calendar.getInstance();
      result.setTimeInMillis(calendar.getTimeInMillis());

      result.set(Calendar.MILLISECOND, 0);
      result.set(Calendar.SECOND, 0);
      result.set(Calendar.MINUTE, ourReminderTime.get(Calendar.MINUTE));
      result.set(Calendar.HOUR_OF_DAY, ourReminderTime.get(Calendar.HOUR_OF_DAY));
      // Only the day of month comes from the reminder, e.g. now the 20th at 10:00 with a reminder
      // on the 15th at 08:00: this month's 15th is past, so the result is the 15th of next month.
      result.set(Calendar.DAY_OF_MONTH, ourReminderTime.get(Calendar.DAY_OF_MONTH));
      // The year is taken from now, not from the stored reminder. A reminder saved in an earlier
      // year therefore resolves to a date in the current month, plus at most one month.
      result.set(Calendar.YEAR, calendar.get(Calendar.YEAR));

      if (result.getTimeInMillis() < calendar.getTimeInMillis()) {
        result.add(Calendar.MONTH, 1);
      }
      return result.getTimeInMillis();

    } else if (reminderProto.getYearly()) {
      Calendar result = Calendar.getInstance();
      result.setTimeInMillis(calendar.getTimeInMillis());

      result.set(Calendar.MILLISECOND, 0);
      result.set(Calendar.SECOND, 0);
      result.set(Calendar.MINUTE, ourReminderTime.get(Calendar.MINUTE));
      result.set(Calendar.HOUR_OF_DAY, ourReminderTime.get(Calendar.HOUR_OF_DAY));
      // Setting MONTH and DAY_OF_MONTH keeps the calendar date, not the day's ordinal, so leap
      // years do not shift the original month and day.
      result.set(Calendar.MONTH, ourReminderTime.get(Calendar.MONTH));
      // E.g. a reminder on 3 March at 08:00 checked in June: this year's date is past, so one year
      // is added.
      result.set(Calendar.DAY_OF_MONTH, ourReminderTime.get(Calendar.DAY_OF_MONTH));

      if (result.getTimeInMillis() < calendar.getTimeInMillis()) {
        result.add(Calendar.YEAR, 1);
      }
      return result.getTimeInMillis();
    }

    String msg = "Alarm is not any of the known types = ";
    msg += reminderProto.toString();

    // Reached only when the weekly loop finds no qualifying day, since the other cases return
    // earlier; the result is one minute after timeNow.
    return calendar.getTimeInMillis() + 60000; // Fail, but be polite, move 1m in the future
  }

  /**
   * Creates and schedules a reminder at the default time for the given selection.
   */
  public static void createDefaultAlarm(Context ctx, long alarmId) {
    // Repeat fields are left unset, so the default reminder is one-time, with a fresh random id,
    // stored under alarmId and then scheduled.
    ScreenInfoProto$Reminder.Builder builder = ScreenInfoProto$Reminder.newBuilder();
    setRandomNotificationId(builder);

    builder.setWhenTimeMillis(getDefaultCalendar(ctx).getTimeInMillis());

    ScreenInfoProto$Reminder newProto = builder.build();
    DataContentProvider.insertAlarmReminder(ctx.getContentResolver(), newProto, alarmId);

    NotificationsService.scheduleNotification(
        ctx.getApplicationContext(),
        newProto, alarmId);
  }

  /**
   * Default reminder time, taken from the reminder configuration.
   */
  public static Calendar getDefaultCalendar(Context ctx) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());

    ScreenInfoProto$ReminderConfig config =
        Preferences.getReminderConfig(ctx);

    // Mode 0 adds the configured hours to now, e.g. 14:37:45 plus 3 hours gives 17:37; other modes
    // use the configured time of day.
    if (config.getPrefferedDefaultReminder() == 0) {
      // Default alarm a configured number of hours in the future
      calendar.add(Calendar.HOUR_OF_DAY, config.getPrefferedTimeIntervalHours());
    } else {
      calendar.set(Calendar.HOUR_OF_DAY, config.getBestTimeHour());
      calendar.set(Calendar.MINUTE, config.getBestTimeMinutes());

      // A best time less than a minute ahead moves to the next day, e.g. 09:00 with now at
      // 08:59:30 becomes tomorrow 09:00.
      if (calendar.getTimeInMillis() < System.currentTimeMillis() + 60000) {
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        // If this is the same time as now or before that, take next
        // day's best time.
      }
    }
    // Seconds are zeroed but milliseconds are kept; applyFormToReminder later floors the stored
    // time to the minute.
    calendar.set(Calendar.SECOND, 0);
    return calendar;
  }

  public static String formatTime(Context ctx, final Calendar toFormat) {
    // Short time style in the locale of the context's resource configuration.
    DateFormat df = SimpleDateFormat.getTimeInstance(
        SimpleDateFormat.SHORT, ctx.getResources().getConfiguration().locale);
    return df.format(toFormat.getTime());
  }

  public static boolean isOneTime(ScreenInfoProto$Reminder newProto) {
    // A reminder is one-time only when all three repeat fields are unset.
    return !newProto.getMonthly() &&
        !newProto.getYearly() &&
        newProto.getDaysOfWeekMask() == 0;
  }

  public static void onAlarmChosen(Intent intent, ScreenInfoProto$Reminder[] finalReminderInfoExtraArray1, Activity callingActivity1, DialogInterface dialog, int which) {
    // Item 0 ("create new") leaves "ibrp" unset; item n passes reminder n - 1, matching how launch
    // built the labels.
    if (which > 0) {
      Bundle bundle = intent.getBundleExtra("ib");
      bundle.putByteArray("ibrp", finalReminderInfoExtraArray1[which - 1].toByteArray());
    }
    callingActivity1.startActivityForResult(intent, 1002);
  }

  @Override
  public String getScreenName() {
    return "Reminder";
  }

  public final boolean isMonthlyChecked() {
    return ((CheckBox) findViewById(R.id.check_box_monthly)).isChecked();
  }

  public final boolean isRepeating() {
    return isWeeklyChecked() || isMonthlyChecked() || isYearlyChecked();
  }

  public final boolean isValidDateTime() {
    // Repeating reminders always count as valid; a one-time time must be strictly after now.
    return isRepeating() || calendar.getTimeInMillis() - System.currentTimeMillis() > 0;
  }

  public final boolean isWeeklyChecked() {
    return ((CheckBox) findViewById(R.id.check_box_weakly)).isChecked();
  }

  public final boolean isYearlyChecked() {
    return ((CheckBox) findViewById(R.id.check_box_yearly)).isChecked();
  }

  /**
   * Returning true consumes every event, so the button's own click never fires; only ACTION_DOWN
   * opens a picker.
   */
  public boolean onDateButtonTouch(View btn, MotionEvent event) {
    int height = btn.getHeight();

    int action = event.getAction();
    float evy = event.getY();
    // If touch is below the middle, show time picker, otherwise date picker.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // Integer halving, e.g. height 120: y 40 is under 60, so the date picker opens, while y 80
      // opens the time picker.
      if (event.getY() < btn.getHeight() / 2) {
        rootView.findViewById(R.id.reminder_select_date_button).performClick();
      } else {
        rootView.findViewById(R.id.reminder_select_time_button).performClick();
      }
    }
    return true;
  }

  public final void applyFormToReminder() {
    // Floors to the minute, e.g. 10:15:42.500 becomes 10:15:00.000.
    reminderBuilder.setWhenTimeMillis(calendar.getTimeInMillis() / 60000 * 60000);

    // The flags are checked in order: yearly, then monthly, then weekly. The first checked box
    // wins. If no box is checked, the repeat fields on the builder are cleared, including any
    // values merged from "ibrp".
    int daysOfWeek = 0;
    if (isYearlyChecked()) {
      reminderBuilder.setYearly(true);
      reminderBuilder.setMonthly(false);
      reminderBuilder.setDaysOfWeekMask(0);

    } else if (isMonthlyChecked()) {
      reminderBuilder.setMonthly(true);
      reminderBuilder.setYearly(false);
      reminderBuilder.setDaysOfWeekMask(0);

    } else if (isWeeklyChecked()) {
      reminderBuilder.setMonthly(false);
      reminderBuilder.setYearly(false);

      // Annoyingly, Calendar.SUNDAY is 1.
      for (int i = 1; i <= 7; i++) {
        daysOfWeek <<= 1;
        daysOfWeek |= dayOfWeekChecked[i - 1] ? 1 : 0; // Calendar.SUNDAY is 1
      }
      reminderBuilder.setDaysOfWeekMask(daysOfWeek);
    } else {
      reminderBuilder.setMonthly(false);
      reminderBuilder.setYearly(false);
      reminderBuilder.setDaysOfWeekMask(0);
    }
  }
}
