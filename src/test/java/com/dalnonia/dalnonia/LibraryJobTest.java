/*
 * Runs the launcher's library screen end to end. Each test saves captures through the same capture
 * screen and Save button the user goes through, then starts ProcessImageActivity from the launcher
 * intent. The tests then drive the grid with synthetic touches, clicks and dialog buttons. Helpers
 * find cards by row id and wait until the grid shows an exact list of ids. They also build
 * MotionEvents with chosen timestamps to make taps, long presses and double taps. Every wait pumps
 * the main looper, because the grid, thumbnails and dialogs fill in only as posted work runs.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.overlay.CardAdapter;
import app.overlay.CardThumbnailLayout;
import app.overlay.DataLayerProcess;
import app.overlay.Preferences;
import app.overlay.ThumbnailCursor;
import app.overlay.ThumbnailPagerAdapter;
import app.overlay.ThumbnailView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** the library of captures from the launcher, with labels and settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class})
public class LibraryJobTest {
    private Application app;

    @Before
    public void startProcess() {
        app = RuntimeEnvironment.getApplication();
        // A new process, as Android starts it (see DataLayerProcess).
        DataLayerProcess.start(true);
    }

    /** Saves a capture the way the user does: the capture service's entry, then Save. */
    private long saveCapture(int color) throws Exception {
        // A 360x640 bitmap in one solid color, so a thumbnail can later be matched to its capture
        // by its center pixel.
        Bitmap shot = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        shot.eraseColor(color);
        FastTrackActivity.processScreenshot(app, shot, false, "edge");
        // The started intent is taken off the application's started-activity queue here, so later
        // checks of that queue do not see it.
        FastTrackActivity screen = Robolectric.buildActivity(FastTrackActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Save is clicked only once the capture is shown.
        FastTrackJobTest.waitFor("the capture shown", () -> screen.captureShown);
        screen.findViewById(R.id.ft_save_button).performClick();
        // The capture screen finishing marks the save as done.
        FastTrackJobTest.waitFor("the capture saved", screen::isFinishing);
        // A null query returns every stored capture.
        ThumbnailCursor rows = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(app, null);
        // Newest first.
        return rows.getId(0);
    }

    /** What the agreement page of the onboarding stores (OnBoardingPagerAdapter.saveAnalyticsChoice). */
    private void agreeAsOnboardingDoes() {
        // Without this agreement and install version, launching goes to onboarding instead of the
        // library, as the first test shows.
        Preferences.setAgreedTermsAndPrivacy(app);
        Preferences.setInstallVersion(app, 1L);
    }

    private ProcessImageActivity launch() {
        // A launcher intent limited to this package; resolving it finds the launcher activity,
        // whose component is then set explicitly.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        main.setComponent(app.getPackageManager().resolveActivity(main, 0).getComponentInfo().getComponentName());
        // setup() runs create, start and resume, so the fragment and its grid exist.
        return Robolectric.buildActivity(ProcessImageActivity.class, main).setup().get();
    }

    private static RecyclerView grid(ProcessImageActivity activity) {
        return activity.getFirstFragment().getView().findViewById(R.id.recycler_view);
    }

    /** Row ids of the cards the grid shows, in order. */
    private static long[] cards(ProcessImageActivity activity) throws Exception {
        RecyclerView grid = grid(activity);
        CardAdapter adapter = (CardAdapter) grid.getAdapter();
        // Waits until every data item has a child view, so cardAt finds a view holder for every
        // position.
        FastTrackJobTest.waitFor("the grid laid out", () -> grid.getChildCount() == adapter.getDataCount());
        long[] ids = new long[adapter.getDataCount()];
        for (int i = 0; i < ids.length; i++) {
            // Ids are read in adapter position order, top of the grid first.
            ids[i] = cardAt(grid, i).getRowSelId();
        }
        return ids;
    }

    private static CardThumbnailLayout cardAt(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition finds only laid-out items, so callers first wait for
        // layout, as cards() does.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_thumbnail);
    }

    private static CardThumbnailLayout card(ProcessImageActivity activity, long rowId) {
        RecyclerView grid = grid(activity);
        // Only attached child views are searched, so a card that is not laid out gives the
        // AssertionError below.
        for (int i = 0; i < grid.getChildCount(); i++) {
            CardThumbnailLayout card = grid.getChildAt(i).findViewById(R.id.card_thumbnail);
            if (card.getRowSelId() == rowId) {
                return card;
            }
        }
        throw new AssertionError("no card for row " + rowId);
    }

    private static void waitForGrid(ProcessImageActivity activity, long... expected) throws Exception {
        // Tries for 30 s. Each round advances the main looper by 50 ms and compares ids only once
        // the adapter holds the expected count, so cards() never waits on a list of another size.
        long end = System.currentTimeMillis() + 30000;
        long[] shown = null;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // cardAdapter can still be null before the fragment has set up its grid.
            CardAdapter adapter = activity.getFirstFragment().cardAdapter;
            if (adapter != null && adapter.getDataCount() == expected.length) {
                shown = cards(activity);
                if (java.util.Arrays.equals(shown, expected)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        // On timeout this reports the last full list seen, or null if the count never matched.
        assertArrayEquals(expected, shown);
    }

    private static void touch(View view, int action, long downTime, long eventTime) {
        // Touches land at the center of the view.
        touch(view, action, downTime, eventTime, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private static void touch(View view, int action, long downTime, long eventTime, float x, float y) {
        // A meta state of 0 means no modifier keys; recycle returns the event to the pool once it
        // is dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps one of the buttons a DalnoniaMenuButtonsView draws (after the frame that shows them). */
    private static void tapButton(DalnoniaMenuButtonsView buttons, int buttonId) {
        View root = buttons.getRootView();
        // Drawing the root once into a throwaway bitmap runs the frame the buttons need, so bounds
        // reflects the drawn layout before it is read.
        root.draw(new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        android.graphics.Rect bounds = buttons.bounds[buttons.indexOfId(buttonId)];
        long down = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the button's center is well under the long-press
        // timeout, so it reads as a tap.
        touch(buttons, MotionEvent.ACTION_DOWN, down, down, bounds.exactCenterX(), bounds.exactCenterY());
        touch(buttons, MotionEvent.ACTION_UP, down, down + 50, bounds.exactCenterX(), bounds.exactCenterY());
        ShadowLooper.idleMainLooper();
    }

    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, down);
        // The looper is moved 100 ms past the long-press timeout before the up, so the long press
        // fires while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        touch(view, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis());
        ShadowLooper.idleMainLooper();
    }

    private static void doubleTap(View view) {
        long first = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, first, first);
        touch(view, MotionEvent.ACTION_UP, first, first + 50);
        // The second down comes 100 ms after the first up, within ViewConfiguration's double-tap
        // timeout, so the two taps count as one double tap.
        touch(view, MotionEvent.ACTION_DOWN, first + 150, first + 150);
        touch(view, MotionEvent.ACTION_UP, first + 150, first + 200);
        ShadowLooper.idleMainLooper();
    }

    private static View bar(ProcessImageActivity activity, int id) {
        return activity.getFirstFragment().getView().findViewById(id);
    }

    @Test
    public void launcherShowsOnboardingToANewUserAndTheLibraryOfStoredCapturesOtherwise() throws Exception {
        // With no agreement stored, the launcher redirects to onboarding and finishes itself.
        ProcessImageActivity first = launch();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        agreeAsOnboardingDoes();
        long red = saveCapture(Color.RED);
        long green = saveCapture(Color.GREEN);
        ProcessImageActivity library = launch();
        // Page 1 of the pager is the grid; page 0 is selected in the settings test to reach the
        // settings button.
        assertEquals(1, library.pager.getCurrentItem());
        // Newest first, each card showing its own capture.
        waitForGrid(library, green, red);
        RecyclerView grid = grid(library);
        int[] colors = {Color.GREEN, Color.RED};
        for (int i = 0; i < 2; i++) {
            ThumbnailView image = cardAt(grid, i).getImageView();
            // Waits until a bitmap is set, because the thumbnail is filled in after the card
            // appears.
            FastTrackJobTest.waitFor("the thumbnail", () -> image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
            Bitmap thumbnail = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The center pixel must be within 16 of the expected color in red and green, and blue
            // is not compared; for Color.GREEN that means red near 0 and green near 255.
            int pixel = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
            assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(colors[i])) < 16
                    && Math.abs(Color.green(pixel) - Color.green(colors[i])) < 16);
        }
        // The pager behind the grid pages through the same captures.
        assertArrayEquals(new long[] {green, red}, ((ThumbnailPagerAdapter) library.pager.getAdapter()).results);
    }

    @Test
    public void searchNarrowsTheGridAndAnEmptySearchRestoresIt() throws Exception {
        agreeAsOnboardingDoes();
        // Blue is saved first, so it ends up second in the newest-first grid.
        long invoice = saveCapture(Color.BLUE);
        long other = saveCapture(Color.YELLOW);
        ProcessImageActivity library = launch();
        waitForGrid(library, other, invoice);

        // A double tap opens the notes of a capture; the note is searchable.
        doubleTap(card(library, invoice));
        // The dialog opened by the double tap is the latest one shown.
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notes.isShowing());
        List<EditText> edits = new ArrayList<>();
        // EditTexts are gathered in tree order, and the note text goes into the third one found.
        collect(notes.getWindow().getDecorView(), EditText.class, edits);
        edits.get(2).setText("Electricity invoice March");
        // The positive button saves the note before the search runs.
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The search button reveals the search box, as the next assertion checks.
        bar(library, R.id.search_button).performClick();
        EditText search = (EditText) bar(library, R.id.search_box);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("invoice");
        // Only the capture whose note contains "invoice" is left.
        waitForGrid(library, invoice);
        // Clearing the text restores both cards, newest first.
        search.setText("");
        waitForGrid(library, other, invoice);
    }

    // Walks the tree depth first, parent before children, so the list order follows the layout's
    // child order.
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    @Test
    public void aLabelAttachedToASelectionFiltersTheGrid() throws Exception {
        agreeAsOnboardingDoes();
        long work = saveCapture(Color.CYAN);
        long other = saveCapture(Color.MAGENTA);
        ProcessImageActivity library = launch();
        waitForGrid(library, other, work);

        // Select one card and give it a new label.
        longPress(card(library, work));
        // The long press puts the grid in selection mode, shown by the selection top bar.
        assertEquals(View.VISIBLE, bar(library, R.id.top_bar_grid_view_selection).getVisibility());
        bar(library, R.id.add_labels_top_bar_button).performClick();
        Dialog labels = ShadowDialog.getLatestDialog();
        ((EditText) labels.findViewById(R.id.label_edit_text)).setText("Work");
        // confirm_new_label creates the typed label, then button_2 closes the dialog, as the
        // assertion below checks.
        labels.findViewById(R.id.confirm_new_label).performClick();
        labels.findViewById(R.id.button_2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!labels.isShowing());
        // Selection mode is closed before the filter button is used.
        library.getFirstFragment().closeSelection();

        // Filter the grid by that label.
        bar(library, R.id.labels_filter_button).performClick();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // The label is found by the string of each list item; with duplicates the last match wins,
        // and -1 remains when none matches.
        int index = -1;
        for (int i = 0; i < filter.getListView().getAdapter().getCount(); i++) {
            if ("Work".equals(String.valueOf(filter.getListView().getAdapter().getItem(i)))) {
                index = i;
            }
        }
        assertTrue(index >= 0);
        // clickOnItem ticks the label, and the positive button applies the filter.
        shadowOf(filter).clickOnItem(index);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForGrid(library, work);
        // An active label filter shows the filter strip above the grid.
        assertEquals(View.VISIBLE, bar(library, R.id.label_filter_scroll).getVisibility());

        // Back drops the filter first.
        library.onBackPressed();
        // After Back both cards return.
        waitForGrid(library, other, work);
    }

    @Test
    public void openingACaptureInAListFilteredByLabelCountsItsPlaceInThatList() throws Exception {
        // Three captures are saved oldest first, and only the first and third receive the label.
        long oldLabelled = saveCapture(Color.CYAN);
        saveCapture(Color.MAGENTA);
        long newLabelled = saveCapture(Color.BLUE);
        long label = DataContentProvider.getOrCreateLabelId(app.getContentResolver(), "Trips", null, null, true);
        DataContentProvider.updateMarkDirty(app.getContentResolver(), "+" + label,
                new String[] {String.valueOf(oldLabelled), String.valueOf(newLabelled)}, true);

        // As a notification opens a capture of a list filtered by that label.
        Bundle list = new Bundle();
        list.putString("tagsFilter", String.valueOf(label));
        // Newest first, the filtered list reads newLabelled then oldLabelled, so oldLabelled is at
        // index 1, while in the unfiltered list it would be at index 2.
        Intent open = ProcessImageActivity.buildIntentForRow(oldLabelled, app,
                new Intent(app, ProcessImageActivity.class).putExtra("ib", list));
        assertEquals("com.dalnonia.dalnonia.open_saved_thumbnail", open.getAction());
        // Second of the two labelled captures (third of all three).
        assertEquals(1, open.getBundleExtra("ib").getInt("position"));
    }

    @Test
    public void deletingASelectionRemovesItsCards() throws Exception {
        agreeAsOnboardingDoes();
        long kept = saveCapture(Color.GRAY);
        long deleted = saveCapture(Color.BLACK);
        ProcessImageActivity library = launch();
        waitForGrid(library, deleted, kept);

        // A long press selects the card and shows the bottom selection bar.
        longPress(card(library, deleted));
        DalnoniaMenuButtonsView deleteBar = (DalnoniaMenuButtonsView) bar(library, R.id.delete_button_bar_selection_grid);
        assertEquals(View.VISIBLE, bar(library, R.id.bottom_part_grid_while_selecting).getVisibility());
        // Delete is drawn inside DalnoniaMenuButtonsView rather than as a child view, so it is hit
        // by coordinates through tapButton.
        tapButton(deleteBar, R.id.delete_button_bar_selection_grid);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The deletion runs only after the confirm dialog's positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();


        waitForGrid(library, kept);
        ThumbnailCursor rows = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(app, null);
        // The stored rows agree with the grid: only the kept capture remains.
        assertEquals(1, rows.cursor.rowCount);
        assertEquals(kept, rows.getId(0));
    }

    @Test
    public void settingsFromTheLibraryChangeWhatTheCaptureCodeReads() throws Exception {
        agreeAsOnboardingDoes();
        long before = saveCapture(Color.RED);
        ProcessImageActivity library = launch();
        waitForGrid(library, before);

        // Settings open from page 0, so the pager is moved there without animation.
        library.pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        library.findViewById(R.id.open_settings_button).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // The settings content can appear after the dialog does, so the test waits for the storage
        // section.
        FastTrackJobTest.waitFor("the settings inflated", () -> settings.findViewById(R.id.options_for_storage) != null);
        SettingsSection storage = settings.findViewById(R.id.options_for_storage);
        // Clicking a section's title expands it, so its controls can be used.
        storage.titleView.performClick();
        SeekBar quality = settings.findViewById(R.id.image_quality_seekbar);
        // Moving the seek bar to its maximum stores a JPG quality of 100.
        quality.setProgress(quality.getMax());
        assertEquals(100, Preferences.getJpgQuality(app));
        // The recording quality the capture service starts a recording with.
        SettingsSection video = settings.findViewById(R.id.video_quality_section);
        // The fps choice sits inside two nested sections, each expanded through its title before
        // fps_15 is clicked.
        video.titleView.performClick();
        ((SettingsSection) settings.findViewById(R.id.fps_section)).titleView.performClick();
        settings.findViewById(R.id.fps_15).performClick();
        assertEquals(15, Preferences.getVidQualFps(app));

        long after = saveCapture(Color.RED);
        // The capture saved before the settings change has a .jpg file name, while the one saved
        // after ends in "p.png".
        assertTrue(payloadName(before).endsWith(".jpg"));
        assertTrue(payloadName(after), payloadName(after).endsWith("p.png"));
    }

    private String payloadName(long rowId) {
        // Looks up the stored row by id and returns the file name of its image payload.
        return DataContentProvider.getThumbnailInfoById(app.getContentResolver(), rowId).getImage().getPayloadFilename();
    }
}
