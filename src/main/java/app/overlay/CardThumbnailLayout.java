/*
 * Shows one saved-screenshot card: a ThumbnailView child with overlays painted on top for note
 * titles, a date bar, a cloud status icon, three bouncing dots and selection marks. Card rows are
 * loaded off the UI thread by LoadCardTask and applied in bindCardData; a CardContentObserver
 * reloads the card when its row's screenshot URI changes. Processing checks go through a static
 * LIFO queue guarded by LOCK and drained by one shared ProcessingTask worker. Each result is
 * posted back to the main thread and passed through requestProcessingState and OcrHelper before it
 * sets processingIndicator. attachCount, also under LOCK, cancels the worker once the last card
 * leaves its window.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$NotesTitle;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CardThumbnailLayout extends ConstraintLayout {
    public static final String LOG_TAG = CardThumbnailLayout.class.getSimpleName();

    /**
     * Weak references let a pending load finish without keeping a detached card or its Activity
     * context alive; the application context is captured for the query.
     */
    public static class LoadCardTask extends BackgroundTask<Void, Void, ThumbnailCursor> {

        public final WeakReference<CardThumbnailLayout> card;

        public final WeakReference<Context> context;

        public final long rowId;

        public LoadCardTask(CardThumbnailLayout card, long rowId) {
            this.card = new WeakReference<>(card);
            context = new WeakReference<>(card.getContext().getApplicationContext());
            this.rowId = rowId;
        }

        @Override
        public ThumbnailCursor processInBackground(Void[] params) {
            final Context context= this.context.get();
            // The application context can only be gone if it was collected, in which case there is
            // nothing to load or bind.
            if (context==null) return null;
            return DataContentProvider.getBasicPropertiesForSelection(context, rowId);
        }

        @Override
        public void onPostExecute(ThumbnailCursor result) {
            super.onPostExecute(result);
            // A null result or a collected card drops the load silently, so the card keeps its
            // previous data.
            if (result!=null) {
                final CardThumbnailLayout card = this.card.get();
                if (card!=null) {
                    bindCardData(card, result);
                }
            }
        }
    }

    public static class CardContentObserver extends ContentObserver {

        public WeakReference<CardThumbnailLayout> card;

        public CardContentObserver(CardThumbnailLayout card, Handler handler) {
            super(handler);
            this.card = new WeakReference<>(card);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            final CardThumbnailLayout card = this.card.get();
            // Without bound data there is no row id to match, so changes before the first bind are
            // ignored.
            if (card == null || card.cardData==null) return;
            final long rowSempe = card.cardData.getId(card.rowIndex);
            // Reacts only to the exact screenshot URI of the row currently shown, and the last
            // path segment must also be that id, so changes for other rows do not reload this
            // card.
            if (!uri.equals(DataContentProvider.getScreenshotUri(rowSempe))) return;

            if (uri.getLastPathSegment()==null) return;
            if (!uri.getLastPathSegment().equals(String.valueOf(rowSempe)))
                return;

            // Reload the card's data off the UI thread.
            TaskRunner.executeOnLowPriority(new LoadCardTask(card, rowSempe));
        }
    }

    /**
     * Guards pendingRequests, workerRunning, processingTask and attachCount, which all cards
     * share.
     */
    public static final Lock LOCK = new ReentrantLock();
    public static final Condition NOT_EMPTY = LOCK.newCondition();

    public static class ProcessingRequest {
        public final WeakReference<CardThumbnailLayout> card;
        public final long rowId;

        public ProcessingRequest(CardThumbnailLayout card, long sempeId) {
            this.card = new WeakReference<>(card);
            this.rowId = sempeId;
        }
    }

    /**
     * One worker serves every card: it pops requests newest first, marks a row as processing when
     * any backlog entry has that id with a nonzero level, and posts the result to the handler's
     * thread.
     */
    public static class ProcessingTask extends BackgroundTask<Void, Void, Void> {

        public final Handler handler;

        public ProcessingTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public Void processInBackground(Void[] params) {
            try {
                // The backlog is read once per worker run and reused for every later request in
                // that run, together with the time it was read.
                DataContentProvider.BacklogEntry[] events = null;
                long eventsTime=0;
                while (true) {
                    final ProcessingRequest request;
                    try {
                        LOCK.lock();
                        // Stop once no request arrived within the wait time.
                        while (pendingRequests.size() == 0) {
                            // await returns false once 500 ms pass without a signal; the worker
                            // then ends, and the finally block below clears workerRunning.
                            if (!NOT_EMPTY.await(500, TimeUnit.MILLISECONDS)) return null;
                        }
                        // Takes the last element, so the most recently queued card is answered
                        // first.
                        request = pendingRequests.get(pendingRequests.size() - 1);
                        pendingRequests.remove(pendingRequests.size() - 1);
                    } finally {
                        LOCK.unlock();
                    }

                    final CardThumbnailLayout card = request.card.get();
                    // Cards collected since they queued are skipped without touching the backlog.
                    if (card == null) continue;
                    if (events == null) {
                        events = DataContentProvider.getBackLog(card.getContext().getApplicationContext().getContentResolver(), -1);
                        eventsTime = System.currentTimeMillis();
                    }

                    final boolean processing;
                    if (events != null) {
                        boolean tmpProcessing = false;
                        for (DataContentProvider.BacklogEntry event : events) {
                            if (event.id == request.rowId && event.backlogLevel != 0)
                                tmpProcessing = true;
                        }

                        processing = tmpProcessing;
                    } else {
                        processing = false;
                    }

                    // The backlog read time travels with the result so that requestProcessingState
                    // can drop it if a newer state was set after the read.
                    final long finalEventsTime = eventsTime;
                    handler.post(() -> {
                        final CardThumbnailLayout c = request.card.get();
                        if (c != null) c.requestProcessingState(processing, finalEventsTime);
                    });
                }
            } catch (InterruptedException e) {
                // Cancelled while waiting for requests.
            } finally {
                LOCK.lock();
                // Cleared under the lock so the next setProcessingState starts a fresh worker
                // instead of queueing to one that has stopped.
                workerRunning = false;
                LOCK.unlock();
            }
            return null;
        }

    }

    public static final List<ProcessingRequest> pendingRequests = new ArrayList<>();

    public static boolean workerRunning = false;
    public static ProcessingTask processingTask = null;
    public static int attachCount = 0;


    public ThumbnailCursor cardData = null;
    public int rowIndex = 0;
    public CardAdapter.CardChangeCallback listener;
    public final ThumbnailView imageView;
    public final Drawable noteIcon;
    public final Drawable checkIcon;
    public final Drawable cloudDoneIcon;
    public final Drawable cloudIcon;
    public final Drawable cloudOffIcon;
    public final Drawable alarmIcon;
    @Nullable
    public ScreenInfoProto$NotesTitle notesTitle;
    public ContentObserver contentObserver = null;
    public long lastUpdateTime = 0L;
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float dotSize;
    /**
     * ARGB fill colours for the three dots, indexed by dot number 0 to 2; the stroke colours below
     * are the same hues at about half alpha.
     */
    public static final int[] dotColors = new int[]{0xffff0000, 0xff00ff00, 0xff0000ff};
    public static final int[] dotStrokeColors = new int[]{0x7fff0000, 0x7f00ff00, 0x7f0000ff};
    public boolean online;
    /**
     * Per-dot phase offsets added to the bounce sine, so the three dots do not peak together.
     */
    public static final double[] dotPhases = new double[]{0, Math.PI / 3, Math.PI / 2};
    /**
     * Static, so every card measures its dot animation from the same start and the dots stay in
     * step across cards.
     */
    public static long animationStartMs = 0;
    public final int padding;
    public final float textSize;
    public final int dateBackgroundColor;
    public boolean processingIndicator = false;
    public Drawable statusIcon = null;


    public String dateText = null;
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public final float cornerRadius;
    public final float[] cornerRadii = new float[8];
    public final RectF roundedRect = new RectF();

    public final Paint overlayPaint = new Paint();      // Semi-transparent overlay
    public final Paint gradientPaint = new Paint();
    /**
     * Static, so the top gradient and empty check circle show on every unselected card at once.
     */
    public static boolean overlayVisible = false;

    public final RectF ovalRect = new RectF();
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int fullWidthSpan = 1;


    /**
     * attrs is not passed on; the parent is built with null attributes. Icons are looked up by
     * drawable resource id, so a missing key leaves that icon null and its drawing is skipped.
     */
    public CardThumbnailLayout(Context context, AttributeSet attrs, @Nullable Map<Integer, Drawable> icons, boolean onlineX, int padding, float textSize, float cornerRadius) {
        super(context, null);

        // Create the image view.
        imageView = new ThumbnailView(context, null);
        imageView.setId(R.id.thumbnail_saved_screenshot);
        addView(imageView);

        if (icons!=null) {
            noteIcon = icons.get(R.drawable.ic_note_white_12dp);
            checkIcon = icons.get(R.drawable.ic_check_circle_black_24dp);
            cloudDoneIcon = icons.get(R.drawable.ic_cloud_done_card);
            cloudIcon = icons.get(R.drawable.ic_cloud_black_16dp);
            cloudOffIcon = icons.get(R.drawable.ic_cloud_off_black_16dp);
            alarmIcon = icons.get(R.drawable.ic_alarm_with_border);
        }else{
            noteIcon = null;
            checkIcon = null;
            cloudDoneIcon = null;
            cloudIcon = null;
            cloudOffIcon = null;
            alarmIcon = null;
        }

// Ensure onDraw() is called, as we draw over the image view's surface.
        setWillNotDraw(false);

        // Hands the alarm icon to the image view, which shows it when setAlarmIndicator(true) is
        // called from bindDate.
        imageView.setDrawables(alarmIcon);

        dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dotPaint.setStrokeWidth(2);

        final float dotRadius = 25;
        // Dot size in pixels, e.g. 25 × density 2.0 = 50 px.
        dotSize = dotRadius * context.getResources().getDisplayMetrics().density;

        this.online = onlineX;

        this.padding = padding;
        this.textSize = textSize;
        this.dateBackgroundColor = context.getResources().getColor(R.color.card_text_date_background_color);
        // Reserves the date bar's height below the image, e.g. textSize 36 and padding 8 give 36 +
        // 16 = 52 px.
        setPadding(0, 0, 0, Math.round(textSize + padding*2));
        this.cornerRadius = cornerRadius;

        final float gradientHeightDp = 30;;
        gradientPaint.setColor(0x7f000000);
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setShader(new LinearGradient(
                0, 0,                                 // Start at the card's top-left
                0, gradientHeightDp * context.getResources().getDisplayMetrics().density,            // End at 30dp below the top
                new int[]{
                        0xFF000000, // Dark black at start
                        0x7F000000, // Half-transparent black at 60%
                        0x00000000  // Transparent at end
                },
                new float[]{0.0f, 0.6f, 1.0f},        // Gradient position points
                Shader.TileMode.CLAMP                 // Clamp colors outside range
        ));
    }

    /**
     * Queues a backlog check for this card and starts the shared worker on the high-priority pool
     * if none is running; results are posted through a main-looper handler.
     */
    private void setProcessingState(final long sempeId) {
        try {
            LOCK.lock();

            pendingRequests.add(new ProcessingRequest(this, sempeId));
            if (!workerRunning) {
                workerRunning = true;
                TaskRunner.executeOnHighPriority(processingTask= new ProcessingTask(new Handler(Looper.getMainLooper())));
            }
        } finally {
            LOCK.unlock();
        }
    }

    public ThumbnailView getImageView() {
        return (ThumbnailView) findViewById(R.id.thumbnail_saved_screenshot);
    }

    public boolean getIsFullWidthCard() {
        return fullWidthSpan>1;
    }

    public boolean getProcessingIndicator() {
        return processingIndicator;
    }

    public long getRowSelId() {
        return cardData==null ? 0 : cardData.getId(rowIndex);
    }

    /**
     * Does nothing until cardData is set. The indicator is reset through requestProcessingState
     * with the current time, and a fresh backlog check is queued after it.
     */
    public void bindListener(@Nullable CardAdapter.CardChangeCallback listener) {
        if (cardData==null) return;
        updateStatusIcon(cardData, rowIndex);

        this.listener = listener;
        requestProcessingState(false, System.currentTimeMillis());
        setProcessingState(cardData.getDocId(rowIndex));
    }

    public final void updateStatusIcon(ThumbnailCursor cardData, int index) {
        if (cardData==null) return;
        if (!(cardData.getSharedBy(index)==null)) {
            statusIcon = null;
            return;
        }
        // Shared cards get no icon. Otherwise equal uploaded and dirty times show cloud-done, and
        // any difference shows cloud or cloud-off depending on online.
        statusIcon = (cardData.getUploadedTime(index) == cardData.getDirtyTime(index)) ? cloudDoneIcon : online ? cloudIcon : cloudOffIcon;
    }

    public void bindDate(long date, boolean alarm) {
        if (imageView==null) return;
        imageView.setAlarmIndicator(alarm);

        // Formats in the default locale's short date style; dispatchDraw paints it in the bottom
        // bar.
        dateText = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(date));
        invalidate();
    }


    public static final class IndicatorCallback implements OcrHelper.ReadyCallback {
        public final WeakReference<CardThumbnailLayout> card;
        public final boolean processing;

        @Override
        public void onResult(boolean ready) {
            final CardThumbnailLayout card = this.card.get();
            if (card!=null) {
                // The dots show only when OcrHelper reports ready and the backlog said the row is
                // processing.
                card.processingIndicator = ready && processing;
                card.invalidate();
            }
        }

        public IndicatorCallback(CardThumbnailLayout card, boolean processing) {
            this.card = new WeakReference<>(card);
            this.processing = processing;
        }
    }

    /**
     * Applies row 0 of a freshly loaded cursor, and an empty cursor changes nothing. listener must
     * already be set, since onItemChanged is called without a null check.
     */
    public static void bindCardData(CardThumbnailLayout card, ThumbnailCursor result) {
        if (result.cursor.rowCount == 0) {
            return;
        }
        boolean selected = result.isSelected(0);

        card.updateStatusIcon(result, 0);

        card.listener.onItemChanged(0, result);

        final byte[] notesTitleX = result.getNoteTitleProto(0);
        ScreenInfoProto$NotesTitle title;
        // Null or empty bytes leave notesTitle null, so no title bars are drawn. Bytes that fail
        // to parse give a default, empty title instead.
        if (notesTitleX != null && notesTitleX.length != 0) {
            try {
                title = ScreenInfoProto$NotesTitle.parseFrom(notesTitleX);
            } catch (Exception e) {
                title = ScreenInfoProto$NotesTitle.newBuilder().build();
            }
        } else {
            title = null;
        }
        card.notesTitle = title;

        card.invalidate();

        card.setProcessingState(result.getDocId(0));

        card.bindDate(result.getTimestamp(0), selected);
        card.invalidate();
    }

    public void requestProcessingState(boolean ready, long requestStartTime) {
        // Drops results older than the last accepted one; equal times are accepted. For example,
        // after bindListener sets lastUpdateTime to T, a worker result whose backlog was read
        // before T is ignored.
        if (requestStartTime < lastUpdateTime) return;

        lastUpdateTime = requestStartTime;
        OcrHelper.checkReadyAsync(getContext().getApplicationContext(), new IndicatorCallback(this, ready));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            LOCK.lock();

            // Counts attached cards across all instances so that the shared worker is cancelled
            // only when the last one detaches.
            attachCount++;
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The observer is unregistered on each detach, so it must be registered again if the card
        // is reused.
        unregisterObserver();
        try {
            LOCK.lock();

            if (--attachCount == 0) {
                if (processingTask != null) {
                    // Interrupts the worker's wait; its InterruptedException is caught and its
                    // finally block clears workerRunning.
                    processingTask.cancel(true);
                    processingTask = null;
                }
            }
        } finally {
            LOCK.unlock();
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (cardData==null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Sets the image view's width to the full spec size and derives its height from two values
        // of the bound row.
        final View imageView = findViewById(R.id.thumbnail_saved_screenshot);
        imageView.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);

        // height = extraWidth × specWidth / extraHeight, e.g. 500 × 1000 / 250 = 2000. An
        // extraHeight of 0 makes the float result infinite, so the int cast gives
        // Integer.MAX_VALUE and the cap below applies.
        final int height = (int) ((float) cardData.getExtraWidth(rowIndex) * (float)
                MeasureSpec.getSize(widthMeasureSpec)
                /(float)cardData.getExtraHeight(rowIndex));

        // Caps the height at 1.77 × width, e.g. width 1000 gives a cap of 1770, so the 2000 above
        // becomes 1770.
        int minHeight = Math.round((float)MeasureSpec.getSize(widthMeasureSpec) * 1.77f);
        final int fHeight = Math.min(height, minHeight);
        imageView.getLayoutParams().height = fHeight;

        super.onMeasure(widthMeasureSpec, fHeight);
    }

    public final void unregisterObserver() {
        if (contentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    public void setBasicPropertiesForFullWidth(int spanSize) {
        this.fullWidthSpan = spanSize;
    }

    public void setThumbnailSelected(boolean selected) {
        if (imageView==null) return;
        imageView.setThumbnailSelected(selected);
        invalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {

        // Overlays are drawn after the children and inside the same save/restore, so a selected
        // card shrinks to 95% about its centre together with all its marks.
        final boolean thumbnailSelected = imageView!=null && imageView.getIsThumbnailSelected();
        canvas.save();
        if (thumbnailSelected) {
            canvas.scale(0.95f, 0.95f, getWidth() / 2f, getHeight() / 2f);  // Shrink from center
        }

        super.dispatchDraw(canvas);

        if (notesTitle != null && (notesTitle.getHasNotes() || !notesTitle.getTopTitle().isEmpty()
        || !notesTitle.getBottomTitle().isEmpty())) {
            // With notes but no top title, the top bar shows only the centred note icon; otherwise
            // the top title text is drawn in the bar.
            if (notesTitle.getTopTitle().isEmpty() && notesTitle.getHasNotes()) {
                drawTopBar(canvas);
                if (noteIcon != null) {
                    final int iconWidth = noteIcon.getIntrinsicWidth();
                    final int topBarHeight = noteIcon.getIntrinsicHeight();
                    final int left = (getWidth() - iconWidth) / 2;
                    noteIcon.setBounds(left, padding, left + iconWidth, topBarHeight
                    );
                    noteIcon.draw(canvas);
                }
            }else {
                drawTopBar(canvas);

                titlePaint.setColor(Color.WHITE);
                titlePaint.setTextSize(textSize);

                String noteTitle = notesTitle.getTopTitle();
                canvas.drawText(noteTitle, padding, textSize + padding, titlePaint);
            }
            if (!notesTitle.getBottomTitle().isEmpty()) {
                // bottomY is the top edge of the reserved date area, so this bar sits just above
                // it. For example, height 500, textSize 36 and padding 8 give a bar from 396 to
                // 448 with the text baseline at 440.
                float bottomY = getHeight()-textSize-padding*2;
                barPaint.setColor(0x7f000000);
                barPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, bottomY -(padding*2+textSize), getWidth(), bottomY, barPaint);
                titlePaint.setColor(Color.WHITE);
                titlePaint.setTextSize(textSize);

                String noteTitle = notesTitle.getBottomTitle();
                canvas.drawText(noteTitle, padding, bottomY-padding, titlePaint);
            }
        }

        if (dateText!=null) {
            titlePaint.setColor(Color.WHITE);
            titlePaint.setTextSize(textSize);
            float textWidth = titlePaint.measureText(dateText);
            // Right-aligns the date text, with its baseline padding above the bottom edge.
            float rightX = getWidth() - padding - textWidth;
            float bottomY = getHeight() - padding;

            barPaint.setColor(dateBackgroundColor);
            barPaint.setStyle(Paint.Style.FILL);
            final float bottomHeight = padding * 2 + textSize;
            roundedRect.set(0, getHeight() - bottomHeight, getWidth(), getHeight());

            // Radii go in x/y pairs ordered top-left, top-right, bottom-right, bottom-left, so
            // only the two bottom corners are rounded to match the card.
            cornerRadii[0] = 0;
            cornerRadii[1] = 0;
            cornerRadii[2] = 0;
            cornerRadii[3] = 0;
            cornerRadii[4] = cornerRadius;
            cornerRadii[5] = cornerRadius;    // Bottom-right
            cornerRadii[6] = cornerRadius;
            cornerRadii[7] = cornerRadius;

            clipPath.reset();
            clipPath.addRoundRect(roundedRect, cornerRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, barPaint);
            canvas.drawText(dateText, rightX, bottomY, titlePaint);
        }

        if (processingIndicator) {
            if (animationStartMs == 0) animationStartMs = SystemClock.elapsedRealtime();
            // pad is an eighth of dotSize; it is both each dot's drawn radius and its margin, e.g.
            // 50 px gives 6.25 px.
            float pad = dotSize * 0.25f / 2;
            long startTime = SystemClock.elapsedRealtime();
            final double maxTime = 2000.;
            final double maxAmplitude= 500.;
            // Position in a 2000 ms cycle measured from the shared start time. The dots move only
            // while this is under 500 ms, and only when a redraw happens.
            double phase = (double) ((startTime - animationStartMs) % ((long) maxTime));

            for (int dotType : new int[] { 0, 1, 2 } ) {
                float dotRadius = dotSize;
                float x = getWidth();
                switch (dotType) {
                    case 0 :
                        dotRadius *= 2;
                        break;
                    case 1:
                        dotRadius /= 2.;
                        x -= dotSize;
                        break;
                    default:
                        break;
                }

                // Only x uses dotRadius. With dotSize 50 the centres fall at width − 106.25, width
                // − 81.25 and width − 56.25 for dots 0, 1 and 2.
                x = x - dotRadius - pad;

                dotPaint.setStyle(Paint.Style.FILL);
                dotPaint.setColor(dotColors[dotType]);

                // Bounce each dot during the first quarter of the cycle.
                double dv = phase < maxAmplitude ? Math.sin(Math.PI * phase / maxAmplitude + dotPhases[dotType]) : 0;
                // Negative sine values are clamped to 0, so the dots rest on the bottom edge and
                // rise at most dotSize − 2·pad above it.
                float y = (float) getHeight() - pad -
                        (dotSize - 2 * pad) * (float) (dv < 0 ? 0 : dv);
                canvas.drawCircle(x, y, pad, dotPaint);

                dotPaint.setColor(dotStrokeColors[dotType]);
                dotPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, y, pad, dotPaint);
            }
        }

        if (statusIcon != null) {
            // Calculate bottom-left corner
            int iconWidth = statusIcon.getIntrinsicWidth();
            int iconHeight = statusIcon.getIntrinsicHeight();
            int left = padding;
            int top = getHeight() - iconHeight- padding;

            // Set bounds and draw
            statusIcon.setBounds(left, top, left + iconWidth, top + iconHeight);
            statusIcon.draw(canvas);
        }

        // A selected card is dimmed with 25%-alpha black and gets the filled check icon.
        // Otherwise, while overlayVisible is set, it gets the top gradient and an empty check
        // circle.
        if (thumbnailSelected) {
            overlayPaint.setColor(0x3f000000);
            overlayPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);

            drawCheckIcon(canvas, true);
        } else if (overlayVisible) {
            float density = getResources().getDisplayMetrics().density;
            float gradientHeight = 30 * density;
            canvas.drawRect(0, 0, getWidth(), gradientHeight, gradientPaint);
            drawCheckIcon(canvas, false);
        }

        canvas.restore();
    }

    /**
     * Both forms sit at the top-left corner. The empty form is a 2dp white outline oval of the
     * icon's size, scaled to half about its own centre.
     */
    public final void drawCheckIcon(Canvas canvas, boolean filled) {
        if (checkIcon == null) return;

        int width = checkIcon.getIntrinsicWidth();
        int height = checkIcon.getIntrinsicHeight();

        if (filled) {
            checkIcon.setBounds(0, 0, width, height);
            checkIcon.draw(canvas);
        } else {
            float density = getResources().getDisplayMetrics().density;

            ovalRect.set(0,0,width, height);
            strokePaint.setColor(0xFFFFFFFF);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(density*2);
            canvas.save();
            canvas.scale(0.5f, 0.5f, ovalRect.centerX(), ovalRect.centerY());
            canvas.drawOval(ovalRect, strokePaint);
            canvas.restore();
        }
    }

    public final void drawTopBar(Canvas canvas) {
        barPaint.setColor(0x7f000000);
        barPaint.setStyle(Paint.Style.FILL);
        // Reuses roundedRect as scratch; the bar is the same height as the date bar, 2·padding +
        // textSize.
        roundedRect.set(0, 0, getWidth(), padding * 2 + textSize);
        canvas.drawRect(roundedRect, barPaint);
    }

}
