/*
 * Checks the capture editor end to end with native graphics. Each test saves a yellow 360x640
 * capture through the post-capture screen, opens it through the edit entry, and then acts only
 * through taps and touch events. It then checks what the content provider stores and what the
 * reopened page holds. saveCapture must run before openForEditing, which needs the row id it
 * returns. tapButton draws the whole window before tapping, because a menu button's bounds are
 * only known after a frame. Work that ends on its own, such as loading pages or writing edits, is
 * polled through FastTrackJobTest.waitFor.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.overlay.DataLayerProcess;
import app.overlay.PageSettings;
import app.overlay.PathItem;
import app.overlay.Preferences;
import app.overlay.RecentItem;
import app.overlay.RecentsTabHost;
import app.overlay.ThumbnailCursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The editor of a stored capture (edit mode of a library page), its saved edits, and crop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class})
public class EditorJobTest {
    // Set fresh for each test in startProcess and used by every helper that needs a Context.
    private Application app;

    @Before
    public void startProcess() {
        app = RuntimeEnvironment.getApplication();
        // Runs first, before any preference is written or activity built, as a freshly started
        // process would.
        DataLayerProcess.start(true);
        // What the onboarding stores, so the library opens.
        Preferences.setAgreedTermsAndPrivacy(app);
        Preferences.setInstallVersion(app, 1L);
    }

    /** A capture saved the way the user saves one: the capture entry, then Save. */
    private long saveCapture() throws Exception {
        // The 360x640 size is what the stroke test checks page coordinates against: half of 640 is
        // the 320 expected for a stroke drawn at mid-height.
        Bitmap shot = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.YELLOW);
        // The false flag leaves the post-capture screen waiting for Save; FastTrackJobTest shows
        // that true saves at once and opens a reminder instead.
        FastTrackActivity.processScreenshot(app, shot, false, "edge");
        // getNextStartedActivity removes the queued intent, so each capture's screen is built from
        // its own intent.
        FastTrackActivity screen = Robolectric.buildActivity(FastTrackActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        FastTrackJobTest.waitFor("the capture shown", () -> screen.captureShown);
        screen.findViewById(R.id.ft_save_button).performClick();
        // Finishing is the screen's sign that the save has ended; reading the row earlier could
        // miss it.
        FastTrackJobTest.waitFor("the capture saved", screen::isFinishing);
        // Index 0 is read as the newest row, the same way the crop and flyer tests pick the
        // capture they just stored.
        return DataContentProvider.getBasicPropertiesOfSelectionsForQuery(app, null).getId(0);
    }

    /** Opens the capture the way the app's edit entry does, and waits for its page. */
    private RecentsTabHost openForEditing(long rowId) throws Exception {
        ProcessImageActivity.openEditScreenshot(app, rowId);
        Intent edit = shadowOf(app).getNextStartedActivity();
        ProcessImageActivity library = Robolectric.buildActivity(ProcessImageActivity.class, edit).setup().get();
        // The renderer must have a non-zero width before returning, because the tests compute
        // touch points from its size.
        FastTrackJobTest.waitFor("the capture's page", () -> library.getCurrentFragment() != null
                && library.getCurrentFragment().rowId == rowId && library.getCurrentFragment().page != null
                && library.getCurrentFragment().renderer.getWidth() > 0);
        return library.getCurrentFragment();
    }

    /** Taps a button a DalnoniaMenuButtonsView draws (after a frame that lays them out). */
    private static void tapButton(View root, int menuId, int buttonId) {
        // Runs pending layout before the frame is drawn, so the menu's size is final.
        ShadowLooper.idleMainLooper();
        View window = root.getRootView();
        // Drawing into a throwaway bitmap of the window's size gives the menu the frame that fills
        // its bounds array.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        DalnoniaMenuButtonsView menu = (DalnoniaMenuButtonsView) root.findViewById(menuId);
        // bounds is indexed by the button's position in the menu, so indexOfId turns the resource
        // id into that index.
        Rect bounds = menu.bounds[menu.indexOfId(buttonId)];
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share one down time and one point, so the menu sees a single tap at the
        // button's center.
        touch(menu, MotionEvent.ACTION_DOWN, down, bounds.exactCenterX(), bounds.exactCenterY());
        touch(menu, MotionEvent.ACTION_UP, down, bounds.exactCenterX(), bounds.exactCenterY());
        // Lets whatever the tap posted to the main thread run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view, int action, long downTime, float x, float y) {
        // A one-pointer event with no meta keys; callers pass the same downTime for every event of
        // a gesture so moves and the lift belong to it.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event came from the shared pool, so it goes back once dispatched.
        event.recycle();
    }

    // Callers check for null first, as nothing may have been written for a row yet.
    private static EditorProto$Edits savedEdits(long rowId) {
        return DataContentProvider.getEdits(RuntimeEnvironment.getApplication().getContentResolver(), rowId);
    }

    @Test
    public void aStrokeAndATextAreSavedAsEditsComeBackOnReopeningAndUndoRemovesTheLastEdit() throws Exception {
        long rowId = saveCapture();
        RecentsTabHost page = openForEditing(rowId);
        View screen = page.requireActivity().getWindow().getDecorView();
        // The edit button sits in the activity's window, not in the fragment's view, so the decor
        // view is searched.
        tapButton(screen, R.id.screenshot_view_buttons, R.id.edit_button);
        assertTrue(page.editMode);

        // A stroke drawn with the pencil across the middle of the page.
        DalnoniaRenderer renderer = page.renderer;
        // Mid-height of the view, which the assertions below expect to land near y = 320 on the
        // page.
        float y = renderer.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(renderer, MotionEvent.ACTION_DOWN, down, renderer.getWidth() / 4f, y);
        // Each move goes 20 px right and 5 px down: from width/4 to width/4 + 80 and from y to y +
        // 20 after four moves.
        for (int i = 1; i <= 4; i++) {
            touch(renderer, MotionEvent.ACTION_MOVE, down, renderer.getWidth() / 4f + i * 20, y + i * 5);
        }
        // The lift repeats the last move's point, so the stroke keeps five points.
        touch(renderer, MotionEvent.ACTION_UP, down, renderer.getWidth() / 4f + 80, y + 20);
        // Then a text, typed in the text tool.
        tapButton(page.getView(), R.id.menu_edit_actions, R.id.text_button);
        ((EditText) page.getView().findViewById(R.id.text)).setText("Paid");

        // The relay writes the edits a few seconds after the last change.
        FastTrackJobTest.waitFor("the edits saved", () -> savedEdits(rowId) != null
                && savedEdits(rowId).getEditCount() == 2 && "Paid".equals(savedEdits(rowId).getEdit(1).getText()));
        // Read once after the wait, so all assertions look at the same stored state.
        EditorProto$Edits saved = savedEdits(rowId);
        assertEquals(EditorProto$Edit.EditType.EDIT_TYPE_PENCIL, saved.getEdit(0).getEditType());
        // The down point and four moves (the finger lifts where the last move ended).
        assertEquals(5, saved.getEdit(0).getPointXCount());
        // Stored in page coordinates: on the 360x640 capture, not on the screen.
        float x0 = saved.getEdit(0).getPointX(0);
        float y0 = saved.getEdit(0).getPointY(0);
        // Worked check: the stroke starts at a quarter of the view's width, which must fall in the
        // left half of the 360-wide page (0 to 180), and at mid-height, within 2 of 320.
        assertTrue(x0 + "," + y0, x0 > 0 && x0 < 180 && Math.abs(y0 - 320) < 2);
        assertEquals(EditorProto$Edit.EditType.EDIT_TYPE_TEXT, saved.getEdit(1).getEditType());
        // Done must take the page out of edit mode.
        tapButton(page.getView(), R.id.menu_edit_actions, R.id.editor_done_button);
        assertTrue(!page.editMode);

        // Opened again, the page draws the same edits.
        RecentsTabHost again = openForEditing(rowId);
        // The reopened page's tracker is polled, because its items are restored after the page
        // appears.
        PageSettings edits = again.page.editTracker;
        FastTrackJobTest.waitFor("the edits restored", () -> edits.items.size() == 2);
        assertTrue(edits.items.get(0) instanceof PathItem);
        assertEquals(5, ((PathItem) edits.items.get(0)).points.size());
        assertEquals("Paid", ((PageSettings.TextItem) edits.items.get(1)).text);

        // Undo removes the last edit, the text, and that is saved too.
        tapButton(again.requireActivity().getWindow().getDecorView(), R.id.screenshot_view_buttons, R.id.edit_button);
        // The item list shrinks right away, as the next assertion shows, while the stored edits
        // only follow later, hence the waitFor after it.
        tapButton(again.getView(), R.id.menu_edit_actions, R.id.undo_pencil);
        assertEquals(1, edits.items.size());
        FastTrackJobTest.waitFor("the undo saved", () -> savedEdits(rowId).getEditCount() == 1);
        assertEquals(EditorProto$Edit.EditType.EDIT_TYPE_PENCIL, savedEdits(rowId).getEdit(0).getEditType());
    }

    @Test
    public void backRightAfterAStrokeSavesItAtOnceAndLeavesTheEditor() throws Exception {
        long rowId = saveCapture();
        RecentsTabHost page = openForEditing(rowId);
        tapButton(page.requireActivity().getWindow().getDecorView(), R.id.screenshot_view_buttons, R.id.edit_button);
        DalnoniaRenderer renderer = page.renderer;
        long down = SystemClock.uptimeMillis();
        // Fixed view coordinates are enough here; only the count of saved edits is checked.
        touch(renderer, MotionEvent.ACTION_DOWN, down, 100, 100);
        touch(renderer, MotionEvent.ACTION_MOVE, down, 150, 150);
        touch(renderer, MotionEvent.ACTION_UP, down, 150, 150);

        // Back does not wait for the relay's delay.
        page.requireActivity().onBackPressed();
        // A single idle and no polling: the stored edit must already be there.
        ShadowLooper.idleMainLooper();
        assertEquals(1, savedEdits(rowId).getEditCount());
        assertTrue(!page.editMode);
    }

    @Test
    public void aCropOfTheZoomedPageIsStoredAtTheSizeOfThePartShown() throws Exception {
        long rowId = saveCapture();
        RecentsTabHost page = openForEditing(rowId);
        // The crop button is a plain view, so a performClick reaches it without drawing the menu.
        page.getView().findViewById(R.id.crop_button).performClick();
        ShadowLooper.idleMainLooper();

        // Two fingers spread apart zoom into the page.
        DalnoniaRenderer renderer = page.renderer;
        float cx = renderer.getWidth() / 2f;
        float cy = renderer.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // With span 0 only one pointer is sent, placed at cx - 100, where pinch also puts the
        // first of two pointers when span is 100.
        pinch(renderer, down, MotionEvent.ACTION_DOWN, cx, cy, 0);
        // The pointer index is shifted into the action, marking pointer 1 as the one going down,
        // 200 px apart from pointer 0.
        pinch(renderer, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 100);
        // Ten moves widen the spread from 200 px to 400 px, doubling the distance, which is why a
        // scale factor above 1.5 is expected.
        for (int span = 110; span <= 200; span += 10) {
            pinch(renderer, down, MotionEvent.ACTION_MOVE, cx, cy, span);
        }
        // Pointer 1 lifts at the widest spread, then the last pointer ends the gesture.
        pinch(renderer, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 200);
        pinch(renderer, down, MotionEvent.ACTION_UP, cx, cy, 0);
        assertTrue("zoomed: " + renderer.scaleFactor, renderer.scaleFactor > 1.5f);

        tapButton(page.getView(), R.id.bottom_menu_crop_edit, R.id.crop_done_button);
        // A copy, so the sizes compared below are the ones at this moment.
        Rect crop = new Rect(page.thumbnailsScroll.getCurrentSelection().getRect());
        // Zoomed past 1.5x, the visible part of the 360x640 page is smaller on both sides, and it
        // must not be empty.
        assertTrue(crop.toString(), crop.width() < 360 && crop.height() < 640 && !crop.isEmpty());

        // Saved, the crop becomes a capture of its own, of the crop's size.
        tapButton(page.requireActivity().getWindow().getDecorView(), R.id.screenshot_view_buttons, R.id.save_button);
        FastTrackJobTest.waitFor("the crop stored", () -> page.savedRows.size() == 2);
        // The newest row is the crop's own capture.
        long cropRow = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(app, null).getId(0);
        ThumbnailCursor data = DataContentProvider.getBasicPropertiesForSelection(app, cropRow);
        // Page 0 of the stored crop gives the size it was stored at, which must equal the crop's
        // width and height.
        RecentItem stored = RecentItem.openPage(app, data, 0);
        assertEquals(crop.width(), stored.width);
        assertEquals(crop.height(), stored.height);
    }

    @Test
    public void theEditorMenuDrawsItsLabelsAtTheDefaultSize() throws Exception {
        RecentsTabHost page = openForEditing(saveCapture());
        tapButton(page.requireActivity().getWindow().getDecorView(), R.id.screenshot_view_buttons, R.id.edit_button);
        DalnoniaMenuButtonsView menu = (DalnoniaMenuButtonsView) page.getView().findViewById(R.id.menu_edit_actions);
        // A bitmap of the menu's own size, so only the menu is drawn and counted.
        Bitmap drawn = Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888);
        menu.draw(new Canvas(drawn));

        // The layout sets no text size, so the labels keep the view's 16; the icons are grey, the labels black.
        int black = 0;
        // Scans every pixel; a pixel counts as label ink only when mostly opaque and with all
        // three channels below 64.
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                int c = drawn.getPixel(x, y);
                black += Color.alpha(c) > 128 && Color.red(c) < 64 && Color.green(c) < 64 && Color.blue(c) < 64 ? 1 : 0;
            }
        }
        assertTrue("label pixels: " + black, black > 0);
        // A delta of 0: the size must be exactly 16.
        assertEquals(16f, menu.textPaint.getTextSize(), 0f);
    }

    @Test
    public void anotherCaptureChosenAfterOpeningForEditStaysShownOverPauseAndResume() throws Exception {
        long edited = saveCapture();
        // Saved second, so it is the capture the test pages to.
        long other = saveCapture();
        ProcessImageActivity.openEditScreenshot(app, edited);
        ActivityController<ProcessImageActivity> controller =
                Robolectric.buildActivity(ProcessImageActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ProcessImageActivity library = controller.get();
        FastTrackJobTest.waitFor("the edited capture's page", () -> library.getCurrentFragment() != null
                && library.getCurrentFragment().rowId == edited);

        // The user pages to the other capture (the two captures are pages 2 and 3), then leaves and comes back.
        int otherPage = 5 - library.pager.getCurrentItem();
        // false moves the pager without a smooth scroll, so the page changes in one step.
        library.pager.setCurrentItem(otherPage, false);
        ShadowLooper.idleMainLooper();
        assertEquals(other, library.getCurrentFragment().rowId);
        // Pause then resume in one chain, as leaving and coming back does.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        // Both the pager position and the shown row must survive the resume.
        assertEquals(otherPage, library.pager.getCurrentItem());
        assertEquals(other, library.getCurrentFragment().rowId);
    }

    /** Two pointers around (cx, cy), span apart horizontally (the second only when span > 0). */
    private static void pinch(View view, long downTime, int action, float cx, float cy, float span) {
        // One pointer when span is 0, two when it is positive; a negative span also gives one.
        int count = span > 0 ? 2 : 1;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids stay 0 and 1 across the gesture, so the view can follow each finger.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // One pointer sits 100 px left of the center; two sit span px either side, e.g. span
            // 150 puts them at cx - 150 and cx + 150, 300 px apart.
            coords[i].x = count == 1 ? cx - 100 : (i == 0 ? cx - span : cx + span);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The other arguments are metaState and buttonState 0, x and y precision 1, then deviceId,
        // edgeFlags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
