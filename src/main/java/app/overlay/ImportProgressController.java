/*
 * Drives a card that shows the progress of a ScreenshotImporter run. ImportCardHolder inflates the
 * card, reads the importer's importing, paused and progress fields under the importer's lock, and
 * wires the import, stop, pause and resume buttons. getView registers a CardCallback as an
 * importer listener through a weak reference and replaces the controller's previous
 * activeCallback. The callback turns importer events into card changes: onStart dismisses the
 * card, onProgress redraws the bar and time estimate, and onEnd, onCancel and onReset post
 * pause-state changes through mainHandler. startImport either passes picked URIs to the importer
 * or marks it as importing, tells every listener to reset and queues an ImportTask if none was
 * running.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnonia.dalnonia.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ImportProgressController {

    /**
     * Passed on to the importer and to ImportTask when an import starts.
     */
    public final Point screenSize;
    /**
     * Bound to the main looper; onEnd, onCancel and onReset post their view changes through it.
     */
    public final Handler mainHandler;
    /**
     * Always the application context, so the controller holds no activity.
     */
    public final Context appContext;

    /**
     * Importer listeners are registered only as weak references, so this strong field keeps the
     * current callback reachable; each getView call replaces it.
     */
    public Callbacks activeCallback = null;

    public static final class ImportCardHolder extends CardSlots.WideSlot {
        public final WeakReference<ImportProgressController> controllerRef;
        public final WeakReference<CardAdapter> dialogRef;
        public final WeakReference<ViewGroup> containerRef;
        public final Runnable onDone;
        public final ScreenshotImporter importer;
        /**
         * When it equals 1, onStopClicked passes true to animateOrRemove, otherwise false.
         */
        public final int mode;
        /**
         * A null count is stored as 0 and shown in the "you have x old screenshots" text.
         */
        public final int oldCount;
        public final Context appContext;
        /**
         * Last known progress value, refreshed from the importer or from onProgress events.
         */
        public int progress = 0;
        public View cardView;
        /**
         * Chooses which face updateCardFace shows; each onViewAttached call flips it.
         */
        public boolean frontFace = true;
        /**
         * Guards pendingAction so it runs at most once. inflateCard resets it to the opposite of
         * importer.importing.
         */
        public boolean runPending = true;

        public ImportCardHolder(
                final int mode,
                final ScreenshotImporter importer,
                final ImportProgressController controller,
                final CardAdapter dialog,
                final ViewGroup container,
                final Integer oldCount,
                final Runnable onDone) {

            controllerRef = new WeakReference<>(controller);
            dialogRef = new WeakReference<>(dialog);
            containerRef = new WeakReference<>(container);
            appContext = controller.appContext.getApplicationContext();
            this.oldCount = (oldCount != null) ? oldCount : 0;
            this.onDone = onDone;
            this.importer = importer;
            this.mode = mode;
        }

        @SuppressLint("InflateParams")
        public final View inflateCard() {

            final View cardView = LayoutInflater.from(appContext).inflate(R.layout.import_screenshots_card, null);
            boolean importing;
            try {
                importer.lock.lock();
                importing = importer.importing;
            } finally {
                importer.lock.unlock();
            }
            frontFace = runPending = !importing;

            ((TextView) cardView.findViewById(R.id.you_have_x_screenshots)).setText(
                    appContext.getResources().getString(R.string.you_have_x_old_screenshots, oldCount));

            // The paused flag chooses which of the pause and resume buttons is visible and which
            // title is set.
            boolean paused;
            try {
                importer.lock.lock();
                paused = importer.paused;
            } finally {
                importer.lock.unlock();
            }
            if (paused) {
                showPausedState(cardView);
            } else {
                showImportingState(cardView);
            }

            updateCardFace(cardView);

            int currentProgress;
            try {
                importer.lock.lock();
                currentProgress = importer.progress;
            } finally {
                importer.lock.unlock();
            }
            progress = currentProgress;

            // using zero just updates the progress and leaves estimated remaining time as it is
            updateCardProgress(cardView, currentProgress, 0);

            return cardView;
        }

        /**
         * The invisible filler cells of the card's row: the card layout only, so nothing of this
         * slot's state changes.
         */
        @SuppressLint("InflateParams")
        @Override
        public View createView() {
            return LayoutInflater.from(appContext).inflate(R.layout.import_screenshots_card, null);
        }

        @Override
        public View getView() {
            logTag();

            cardView = inflateCard();
            final ImportProgressController controller = controllerRef.get();
            if (controller == null) { return null; }

            final View defaultButton = cardView.findViewById(R.id.yes_to_import);

            // The "yes" button starts the import through onDismissClicked.
            AppUtils.setClickListenerWithLog(defaultButton, "YesImp", (v) -> { onDismissClicked();});

            final CardAdapter dialog = dialogRef.get();
            final View negativeButton = cardView.findViewById(R.id.no_to_import);
            // When the dialog is gone, the "no" button is hidden; otherwise its click is only
            // logged through the no-op listener.
            if (dialog != null) {
                AppUtils.setClickListenerWithLog(negativeButton, "NNImp", NoOpClickListener.instance);
            } else {
                negativeButton.setVisibility(View.GONE);
            }

            final View pauseButton = cardView.findViewById(R.id.pause_importing_button);
            AppUtils.setClickListenerWithLog(pauseButton, "pauseImp", this::onPauseClicked);

            final View resumeButton = cardView.findViewById(R.id.resume_importing_button);
            AppUtils.setClickListenerWithLog(resumeButton, "resumeImp", this::onResumeClicked);

            final View stopButton = cardView.findViewById(R.id.stop_importing_button);
            // Captures the dialog as read at this point; onStopClicked gets that value even if the
            // weak reference is cleared later.
            AppUtils.setClickListenerWithLog(stopButton, "stopImp", (v) -> {onStopClicked(dialog, v); });

            final CardAdapter dialogHost = dialogRef.get();
            final ViewGroup container = containerRef.get();
            final Runnable onDone = this.onDone;
            final ScreenshotImporter importer = this.importer;

            // drop the previous callback along with any cleared references
            final Callbacks previousCallback = controller.activeCallback;
            // The previous callback and any cleared references are removed from the importer while
            // the lock is held, so no other lock holder changes the list during the iteration;
            // pruneListeners then runs under the same lock.
            if (previousCallback != null) {
                try {
                    importer.lock.lock();
                    final Iterator<WeakReference<Callbacks>> iterator = importer.listeners.iterator();
                    while (iterator.hasNext()) {
                        final WeakReference<Callbacks> reference = iterator.next();
                        if (reference.get() == null || reference.get().equals(previousCallback)) {
                            iterator.remove();
                        }
                    }
                    importer.pruneListeners();
                } finally {
                    importer.lock.unlock();
                }
            }

            // The new callback is bound to this holder, so importer events now update this card.
            controller.activeCallback = new CardCallback(controller, dialogHost, container, this, onDone);
            importer.addListener(new WeakReference<>(controller.activeCallback));

            if (!runPending) {
                importer.addListener(new WeakReference<>(controller.activeCallback));
            }

            return cardView;
        }

        /** The first time the card is shown it opens on its front face, the import question. */
        public void onFirstShown() {
            frontFace = true;
            if (cardView != null) {
                updateCardFace(cardView);
            }
        }

        /**
         * Always cancels the import. It removes the card from the dialog when the dialog still
         * exists, and runs the pending action (once) and onDone only when the container is still
         * alive.
         */
        public void onStopClicked(final CardAdapter dialog, final View view) {
            logTag();
            importer.cancelImport();
            if (dialog != null) {
                dialog.animateOrRemove(this, mode == 1);
            }
            final ViewGroup container = containerRef.get();
            if (container != null) {
                if (runPending) {
                    pendingAction.run();
                    runPending = false;
                }
                if (onDone != null) {
                    onDone.run();
                }
            }
        }

        /**
         * Does nothing until getView has set cardView. Otherwise it runs the pending action at
         * most once, unpauses the importer and starts an import without picks, which takes the
         * no-picks branch of startImport.
         */
        public final void onDismissClicked() {

            if (cardView == null) { return; }

            if (runPending) {
                pendingAction.run();
                runPending = false;
            }

            final ImportProgressController controller = controllerRef.get();
            if (controller == null) { return; }

            importer.setPaused(false);
            showImportingState(cardView);

            startImportFromPicks(controller, importer, null);
        }

        /**
         * Exactly one face is visible at a time; INVISIBLE keeps the hidden face's space in the
         * layout.
         */
        public final void updateCardFace(final View cardView) {
            if (frontFace) {
                cardView.findViewById(R.id.card_front).setVisibility(View.VISIBLE);
                cardView.findViewById(R.id.card_back).setVisibility(View.INVISIBLE);
            } else {
                cardView.findViewById(R.id.card_front).setVisibility(View.INVISIBLE);
                cardView.findViewById(R.id.card_back).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Example: after inflateCard leaves frontFace true, the first attach flips it to false and
         * shows the back face. The face is only redrawn when the attached view contains both
         * faces.
         */
        @Override
        public void onViewAttached(final View view) {
            // next face
            frontFace = !frontFace;
            if (view.findViewById(R.id.card_front) != null && view.findViewById(R.id.card_back) != null) {
                updateCardFace(view);
            }
        }

        /**
         * Updates the stored cardView rather than the clicked view passed in.
         */
        public void onPauseClicked(final View view) {
            logTag();
            importer.setPaused(true);
            showPausedState(cardView);
        }

        public final void showImportingState(final View view) {
            view.findViewById(R.id.pause_importing_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.resume_importing_button).setVisibility(View.INVISIBLE);
            ((TextView) view.findViewById(R.id.importing_title)).setText(R.string.import_card_importing);
        }

        public final void showPausedState(final View view) {
            view.findViewById(R.id.resume_importing_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.pause_importing_button).setVisibility(View.INVISIBLE);
            ((TextView) view.findViewById(R.id.importing_title)).setText(R.string.import_card_importing_paused);
        }

        public void onResumeClicked(final View view) {
            logTag();
            importer.setPaused(false);
            showImportingState(cardView);
        }

        /**
         * Runs on the main thread through setPausedCard or showImportingCard. Paused hides the
         * time estimate; unpaused clears its text and shows it again until the next progress
         * update fills it in.
         */
        public void setPaused(final boolean paused) {
            if (cardView == null) { return; }

            if (runPending) {
                pendingAction.run();
                runPending = false;
            }

            if (paused) {
                showPausedState(cardView);
                final TextView estimatedRemainingTextView = (TextView) cardView.findViewById(R.id.time_estimate);
                if (estimatedRemainingTextView != null) {
                    estimatedRemainingTextView.setVisibility(View.INVISIBLE);
                }
            } else {
                showImportingState(cardView);
                final TextView estimatedRemainingTextView = (TextView) cardView.findViewById(R.id.time_estimate);
                if (estimatedRemainingTextView != null) {
                    estimatedRemainingTextView.setText("");
                    estimatedRemainingTextView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * remaining is in milliseconds, and 0 leaves the current estimate text untouched. Example:
         * 3,725,000 ms gives 1 hour, 62−60 = 2 minutes and 3725−3720 = 5 seconds, shown as
         * "01:02:05".
         */
        public final void updateCardProgress(final View cardView, final int progress, final int remaining) {

            final ProgressBar progressBar = (ProgressBar) cardView.findViewById(R.id.progress_bar);
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }

            if (remaining != 0) {
                final TextView estimatedRemainingTextView = (TextView) cardView.findViewById(R.id.time_estimate);

                if (estimatedRemainingTextView != null) {
                    String time = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(remaining),
                            TimeUnit.MILLISECONDS.toMinutes(remaining) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remaining)),
                            TimeUnit.MILLISECONDS.toSeconds(remaining) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining))
                    );
                    estimatedRemainingTextView.setText(time);
                    // The hint about using other apps appears once more than 30 seconds remain;
                    // nothing in this class hides it again.
                    if (remaining > 30000) {
                        final View youCanUseOtherAppsDuringImport = cardView.findViewById(R.id.you_can_use_other_apps_during_importing);

                        if (youCanUseOtherAppsDuringImport != null) {
                            youCanUseOtherAppsDuringImport.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes importer events to one card. The controller, dialog and container are held weakly,
     * and every handler does nothing once the controller has been collected.
     */
    public static final class CardCallback extends Callbacks {
        public final WeakReference<ImportProgressController> controllerRef;
        public final WeakReference<CardAdapter> dialogRef;
        public final WeakReference<ViewGroup> containerRef;
        public final ViewSlot card;
        public final Runnable onDone;

        public CardCallback(
                final ImportProgressController controller,
                final CardAdapter dialogHost,
                final ViewGroup container,
                final ViewSlot card,
                final Runnable onDone) {
            this.controllerRef = new WeakReference<>(controller);
            this.dialogRef = new WeakReference<>(dialogHost);
            this.containerRef = new WeakReference<>(container);
            this.card = card;
            this.onDone = onDone;
        }

        /**
         * When the import starts, the card is dismissed with the dialog and container as they are
         * at this moment.
         */
        @Override
        public void onStart() {
            final ImportProgressController controller = controllerRef.get();
            if (controller != null) {
                dismissCard(
                        controller, dialogRef.get(), containerRef.get(), card, onDone);
            }
        }

        /**
         * Unlike the other handlers, this one updates the card directly instead of posting to
         * mainHandler.
         */
        @Override
        public void onProgress(final int progress, final int remaining) {
            final ImportProgressController controller = controllerRef.get();
            if (controller != null) {
                updateProgress(controller, card, progress, remaining);
            }
        }

        /**
         * On end, the card is switched to the paused state on the main thread.
         */
        @Override
        public void onEnd()    {
            final ImportProgressController controller = controllerRef.get();
            if (controller != null) {
                final ViewSlot card = this.card;
                controller.mainHandler.post(() -> setPausedCard(card, true));
            }
        }

        /**
         * On cancel, the card is set to unpaused on the main thread.
         */
        @Override
        public void onCancel() {
            final ImportProgressController controller = controllerRef.get();
            if (controller != null) {
                final ViewSlot card = this.card;
                controller.mainHandler.post(() -> setPausedCard(card, false));
            }
        }

        /**
         * Same effect as onCancel: showImportingCard also calls setPaused(false).
         */
        @Override
        public void onReset() {
            final ImportProgressController controller = controllerRef.get();
            if (controller != null) {
                final ViewSlot card = this.card;
                controller.mainHandler.post(() -> showImportingCard(card));
            }
        }
    }

    /**
     * Returns the constant "vr". Holders call it as a statement, and startImport uses it as the
     * crash-log tag.
     */
    public static String logTag() { return "vr"; }

    /**
     * The holder must be an ImportCardHolder; any other ViewSlot throws ClassCastException.
     */
    public static void setPausedCard(final ViewSlot holder, final boolean paused) {
        ((ImportCardHolder) holder).setPaused(paused);
    }

    public static void showImportingCard(final ViewSlot holder) {
        ((ImportCardHolder) holder).setPaused(false);
    }

    /**
     * Caches the progress even when no view exists yet, and redraws only when cardView is set.
     */
    public static void updateProgress(final ImportProgressController controller,
                                      final ViewSlot holder, final int progress, final int remaining) {
        final ImportCardHolder holder_ = (ImportCardHolder) holder;
        holder_.progress = progress;
        if (holder_.cardView != null) {
            holder_.updateCardProgress(holder_.cardView, progress, remaining);
        }
    }

    /**
     * Removes the card from the dialog with false as the animate flag. If the container is alive,
     * it makes sure a view exists, refreshes its progress from the importer and removes that view
     * from the container. onDone runs even when the dialog and container are gone.
     */
    public static void dismissCard(
            final ImportProgressController controller,
            final CardAdapter dialog, final ViewGroup mainCardListContainer, final ViewSlot card, final Runnable onDone) {

        if (dialog != null) {
            dialog.animateOrRemove(card, false);
        }

        if (mainCardListContainer != null) {
            final ImportCardHolder card_ = (ImportCardHolder) card;
            // Falling back to getView inflates a new card and also replaces the controller's
            // active callback.
            final View cardView =
                    (card_.cardView != null) ? card_.cardView : card_.getView();

            final ScreenshotImporter importer = card_.importer;
            int progress;
            try {
                importer.lock.lock();
                progress = importer.progress;
            } finally {
                importer.lock.unlock();
            }
            card_.progress = progress;

            if (cardView != null) {
                card_.updateCardProgress(cardView, progress, 0);
            }

            mainCardListContainer.removeView(cardView);
        }

        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * The picks list is not forwarded: startImport receives null, so its no-picks branch runs.
     */
    public static void startImportFromPicks(
            final ImportProgressController controller, final ScreenshotImporter importer, final List pickedImages) {
        controller.startImport(importer, null);
    }

    /**
     * With a non-empty list, the importer starts directly on those URIs, and a failure is logged.
     * Otherwise the importing flag is set under the lock, every listener is told to reset, and a
     * task is queued only if none was running. Example: two calls in a row queue one ImportTask,
     * because the second call reads wasImporting as true.
     */
    public final void startImport(final ScreenshotImporter importer, final List<Uri> pickedImages) {

        if (pickedImages != null && pickedImages.size() > 0) {
            try {
                importer.startImport(appContext, pickedImages, screenSize);
            } catch (Exception e) {
                CrashLogger.logException(e, logTag(), "showing image_importing_progress_dialog", null);
            }
        } else {
            // take and release the lock once before changing state
            try {
                importer.lock.lock();
            } finally {
                importer.lock.unlock();
            }
            boolean wasImporting;
            try {
                importer.lock.lock();
                wasImporting = importer.importing;
                importer.importing = true;
                // onReset only posts to mainHandler, so the UI changes run after the lock has been
                // released.
                importer.forEachListener(Callbacks::onReset);
            } finally {
                importer.lock.unlock();
            }
            if (!wasImporting) {
                TaskRunner.executeOnHighPriority(new ScreenshotImporter.ImportTask(
                        appContext.getApplicationContext(), importer, false, null, screenSize, true));
            }
        }
    }

    /**
     * Builds its handler on the main looper, so the constructor can run on any thread.
     */
    public ImportProgressController(final Context context, final Point screenSize) {
        this.appContext = context.getApplicationContext();
        this.screenSize = screenSize;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
}
