/*
 * Drives the onboarding ViewPager, whose eight pages are a loading page that downloads intro
 * content, a remotely described intro with looping muted videos, a user agreement, a carousel of
 * screenshot modes and four first-screenshot pages. Each page is inflated once into pageViews and
 * wired by setupPage, reached from instantiateItem through getPageView and createPage, so the
 * pager only reparents stored views. On the loading page a download callback races a timer task:
 * success sets introReady and moves to page one, while timeout, error or being offline sets
 * introSkipped and resets the activity's adapter. Accepting the agreement stores consent and
 * install version, then moves the mode carousel to a suggested mode, and that carousel's page
 * changes update the dots and the configure button. Nested listeners reach their pager, views and
 * adapter through weak references and return or cancel once those are cleared.
 */
package app.overlay;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import com.dalnonia.dalnonia.MyPlayerView;
import com.dalnonia.dalnonia.OnBoardingActivity;
import com.dalnonia.dalnonia.OnBoardingFragmentDots;
import com.dalnonia.dalnonia.PleaseHoldHomeButtonActivity;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenshotCaptureService;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnBoardingPagerAdapter extends PagerAdapter {

    /**
     * The order of this array fixes every pager position: 0 loading, 1 intro, 2 agreement, 3 mode
     * options, 7 simplified notification. showUserAgreement, moveToSuggestedMode and
     * showSimplifiedFirstScreen index pageViews with these numbers directly, so inserting or
     * reordering a layout means updating those indices too. getCount returns the array length,
     * eight.
     */
    public static final int[] PAGE_LAYOUTS = new int[] {
            R.layout.loading_intro, R.layout.intro, R.layout.user_agreement_layout,
            R.layout.on_boarding_options_to_take_screenshots,
            R.layout.onboarding_take_first_screenshot_assistant,
                    R.layout.onboarding_take_first_screenshot_floating_button,
                    R.layout.onboarding_take_first_screenshot_notification,
            R.layout.onboarding_take_first_screenshot_simplified_notification
    };
    /**
     * Evaluates to 1 on API 22 and above and to 0 below. moveToSuggestedMode falls back to it only
     * below API 22, where it is 0, while applyModeSelection stores it as the suggested mode and
     * there it can be 1.
     */
    public static final int DEFAULT_MODE = Build.VERSION.SDK_INT > 21 ? 1 : 0;

    /**
     * Static, so it survives adapter instances within one process. It counts configure taps made
     * while the carousel's computed index is 0, and from the second such tap on the suggested mode
     * preference is overwritten with DEFAULT_MODE.
     */
    public static int zeroModeTaps = 0;

    /**
     * Scroll listener currently attached to the intro scroll view. Each intro setup removes the
     * previous one before adding a new one, and showUserAgreement removes it before the intro
     * players are released, so no stale listener toggles released players.
     */
    public ScrollPlaybackListener scrollListener;

    /**
     * One slot per entry of PAGE_LAYOUTS, null until createPage inflates it. Views stay here for
     * the adapter's lifetime, which is why destroyItem only detaches them and instantiateItem can
     * add the same view again.
     */
    public final ViewGroup[] pageViews = new ViewGroup[PAGE_LAYOUTS.length];

    /**
     * Mirrors the agreement checkbox and gates the OK button. setupUserAgreement resets it to
     * false and then sets it true if the agreement was stored earlier; onPrivacyCheckChanged
     * updates it on every click.
     */
    public boolean termsAccepted = false;

    /**
     * Holds the currently selected options page.
     */
    public int[] selectedPage = new int[1];
    /**
     * Set once the intro files have been downloaded.
     */
    public boolean introReady = false;
    /**
     * Set once the intro has been skipped, so that a late download is ignored.
     */
    public boolean introSkipped = false;

    /**
     * Weak, so methods that need a context (setupPage, showHelpDialog, getPageView) return early
     * or skip inflation once the activity has been collected.
     */
    public WeakReference<Activity> activityRef;

    /**
     * Used only to add the ":pk" or ":vk" suffix to one configure-mode analytics event.
     */
    public final boolean hasPhysicalKeys;

    /**
     * Methods below cast this to OnBoardingActivity.LinkClickListener to reach the activity and to
     * open links, so a host of any other type makes those casts throw ClassCastException.
     */
    public final OnBoardingHost host;

    /**
     * Main-thread handler that carries work from timer threads and download callbacks onto the UI
     * thread, and defers the fallback to the agreement out of the pager's populate pass.
     */
    public final Handler mainHandler;

    /**
     * Fields are assigned before createPage runs, because createPage calls setupPage, which reads
     * activityRef and, for some layouts, host and mainHandler. The pre-inflated last page needs no
     * wiring, since its setupPage case returns at once.
     */
    @SuppressLint("InflateParams")
    public OnBoardingPagerAdapter(Activity activity, OnBoardingHost host) {

        this.activityRef = new WeakReference<>(activity);
        this.hasPhysicalKeys = AppUtils.isDisplayAtNativeOrientation(activity);
        this.host = host;
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Pre-inflate the simplified first screenshot page.
        this.createPage(activity, PAGE_LAYOUTS.length - 1);

    }


    /**
     * A missing installVersionKey gives -1 and counts as fresh; saveAnalyticsChoice writes 1,
     * after which this returns false. Any stored value below 1 also counts as fresh, and a
     * non-numeric value throws NumberFormatException from parseLong.
     */
    public static boolean isFreshInstall(final Context context) {
        final String installVersionCodeString = Preferences.getPref(context, "installVersionKey");
        if (installVersionCodeString != null) {
            Long.parseLong(installVersionCodeString);
        }
        final String installVersionCodeString2 = Preferences.getPref(context, "installVersionKey");
        final long previousInstallVersion = (installVersionCodeString2 != null) ? Long
                .parseLong(installVersionCodeString2) : -1L;

        return previousInstallVersion < 1L;
    }

    /**
     * Plays one intro entry's video from the local download. When the file is missing it returns
     * before creating a player, leaving the view without a player and its overlay visible; the
     * caller still records the view, and ScrollPlaybackListener skips views whose player is null.
     * The player loops, is muted and is prepared at once, but plays only when startPlaying is
     * true, which setupPage passes for the first entry alone. The view holds the only reference to
     * the player; showUserAgreement stops and releases it.
     */
    public final void playIntroVideo(final Context context,
                                final MyPlayerView MyPlayerView,
                                final View viewOnTopOfVideo, String filename, final boolean startPlaying) {
        // Returns null when no fresh copy of the named file is present, which ends the method
        // without a player.
        final File introVideoFile =
                FileDownloader.getFileIfFresh(context, filename, -1L, null, false);
        if (introVideoFile == null) {
            return;
        }

        final SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();

        MyPlayerView.setPlayer(player);

        final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, context.getApplicationInfo().name));
        // The source reads the local file through a progressive extractor with no DRM; the
        // continue-loading check interval of 1_048_576 bytes is 1 MiB.
        final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                .setDrmSessionManager(DrmSessionManager.DUMMY).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy())
                .setContinueLoadingCheckIntervalBytes(1_048_576).createMediaSource(MediaItem.fromUri(Uri.fromFile(introVideoFile)));

        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.setVolume(0f);
        player.setVideoScalingMode(2);
        // With playWhenReady false the player still buffers after prepare but stays paused until
        // ScrollPlaybackListener sets playWhenReady to true.
        player.setPlayWhenReady(startPlaying);
        player.prepare(mediaSource);

        // The view on top of the video covers the player until a real frame has been drawn; this
        // listener hides it on the first rendered frame.
        final FirstFrameHideListener firstFrameHideListener =
                new FirstFrameHideListener(viewOnTopOfVideo);
        player.addVideoListener(firstFrameHideListener);
        MyPlayerView.setClickable(false);
    }

    /**
     * Wires the page at a position according to its layout id. Cases that return are fully handled
     * there; the intro and loading cases break out of the switch only when the remote flag sui is
     * off, which falls through to the posted showUserAgreement at the end. createPage calls back
     * into this method, so each case can run again for the same view.
     */
    public void setupPage(final int position) {

        final Context context = this.activityRef.get();
        if (context == null) {
            return;
        }

        // createPage stores the inflated view before calling back into setupPage, so that nested
        // call finds the slot filled and does not recurse again.
        if (this.pageViews[position] == null) {
            this.createPage(context, position);
        }

        final int layoutRes = PAGE_LAYOUTS[position];
        switch (layoutRes) {

            // Intro content is only built when the remote flag sui is on, and only once: it waits
            // for introReady, set by IntroDownloadCallback, and skips work if the entries
            // container already has children.
            case R.layout.intro:
                if (RemoteConfigManager.sui.get()) {
                    final ViewGroup rootView = this.pageViews[position];
                    // Until the download completes the page stays empty; a later setupPage call
                    // with introReady set builds it.
                    if (!this.introReady) {
                        return;
                    }
                    final ViewGroup container = rootView.findViewById(R.id.items_container);
                    // Guards against adding every entry a second time when setupPage runs again
                    // for the same view; showUserAgreement empties the container, which allows a
                    // fresh build afterwards.
                    if (container.getChildCount() != 0) {
                        return;
                    }

                    // Get started goes to showUserAgreement, which also tears down the intro
                    // players and clears the entries.
                    View.OnClickListener listener = v -> showUserAgreement(context);

                    AppUtils.setClickListenerWithLog(rootView.findViewById(R.id.button_get_started),
                            "getstarted", listener);

                    // Hidden while entries are built; it is shown again with its attention
                    // animation only after the JSON has been read without an exception.
                    AppUtils.setVisibilitySafe(rootView.findViewById(R.id.page_down_button), View.INVISIBLE);

                    // Weak references to the player views in entry order, counting only entries
                    // that have a file. For entries [video, text only, video] this list holds
                    // entries 0 and 2 at indices 0 and 1, and those list indices are what
                    // ScrollPlaybackListener logs.
                    final ArrayList<WeakReference<MyPlayerView>> videoIntroViews = new ArrayList<>();
                    try {
                        // A missing text.json clears introReady and returns without falling back
                        // to the agreement, so the page stays empty.
                        final File introJsonFile = FileDownloader.getFileIfFresh(context, "text.json",
                                -1L, null, false);
                        if (introJsonFile == null) {
                            this.introReady = false;
                            return;
                        }
                        final String json;
                        // try-with-resources closes the stream even when reading fails.
                        try (FileInputStream is = new FileInputStream(introJsonFile)) {
                            json = AppUtils.readStreamAsString(is);
                        }
                        // getString and getDouble throw JSONException for missing keys, so title,
                        // title_size, version, footnote, button, entries and the four entry text
                        // sizes are all required; any failure jumps to the catch and on to the
                        // agreement.
                        final JSONObject obj = new JSONObject(json);
                        final String title = obj.getString("title");
                        ((TextView) rootView.findViewById(R.id.title)).setText(title);
                        ((TextView) rootView.findViewById(R.id.title))
                                .setTextSize((float) obj.getDouble("title_size"));

                        // The content version is logged as "intro:" plus the version string, e.g.
                        // "intro:3".
                        final String introVersion = "intro:" + obj.getString("version");
                        Analytics.logDebug(Analytics.appContext, introVersion);

                        final String footnote = obj.getString("footnote");
                        // An empty footnote hides the view; footnote_size is read only when the
                        // footnote is non-empty.
                        if (footnote.isEmpty()) {
                            AppUtils.setVisibilitySafe(rootView.findViewById(R.id.footnote), View.GONE);
                        } else {
                            ((TextView) rootView.findViewById(R.id.footnote))
                                    .setText(footnote);
                            ((TextView) rootView.findViewById(R.id.footnote))
                                    .setTextSize((float) obj.getDouble("footnote_size"));
                        }

                        final String button = obj.getString("button");
                        // An empty button string keeps the layout's own label, and button_size is
                        // read only for a non-empty label.
                        if (!button.isEmpty()) {
                            ((Button) rootView.findViewById(R.id.button_get_started)).setText(button);
                            ((Button) rootView.findViewById(R.id.button_get_started))
                                    .setTextSize((float) obj.getDouble("button_size"));
                        }

                        // These four sizes are read once and applied to every entry below.
                        final float captionTextSize = (float) obj.getDouble("caption_size");
                        final float videoFootnoteTextSize =
                                (float) obj.getDouble("videofootnotes_size");
                        final float detailsTextSize = (float) obj.getDouble("details_size");
                        final float textFootnoteTextSize =
                                (float) obj.getDouble("textfootnotes_size");

                        final JSONArray entries = obj.getJSONArray("entries");

                        if (container.getChildCount() == 0) {
                            for (int i = 0; i < entries.length(); i++) {
                                // Each entry needs all five string keys; an empty string hides the
                                // matching view instead of showing blank text, and an empty file
                                // hides the video view and adds no player.
                                final JSONObject entry = entries.getJSONObject(i);
                                final String caption = entry.getString("caption");
                                final String file = entry.getString("file");
                                final String details = entry.getString("details");
                                final String textFootnotes = entry.getString("textfootnotes");
                                final String videoFootnotes = entry.getString("vidfootnotes");

                                // Inflating with a null parent drops the item root's layout_
                                // attributes; addView below then gives it the container's default
                                // layout params.
                                final View intro = LayoutInflater.from(rootView.getContext())
                                        .inflate(R.layout.intro_item, null);
                                if (caption.isEmpty()) {
                                    AppUtils.setVisibilitySafe(
                                            intro.findViewById(R.id.caption), View.GONE);
                                } else {
                                    ((TextView) intro.findViewById(R.id.caption)).setText(caption);
                                    ((TextView) intro.findViewById(R.id.caption))
                                            .setTextSize(captionTextSize);
                                }
                                if (file.isEmpty()) {
                                    AppUtils.setVisibilitySafe(
                                            intro.findViewById(R.id.video_intro),
                                            View.GONE);
                                } else {
                                    // Only entry 0 starts playing; the others are prepared paused
                                    // and started by ScrollPlaybackListener as they scroll into
                                    // view.
                                    playIntroVideo(context,
                                            (MyPlayerView) intro.findViewById(R.id.video_intro),
                                            intro.findViewById(R.id.view_on_top_of_video),
                                            file, i == 0);
                                    // The view is recorded even when playIntroVideo found no local
                                    // file and created no player.
                                    videoIntroViews.add(
                                            new WeakReference<>((MyPlayerView) intro.findViewById(R.id.video_intro)));
                                }
                                if (details.isEmpty()) {
                                    AppUtils.setVisibilitySafe(
                                            intro.findViewById(R.id.before_video_text),
                                            View.GONE);
                                } else {
                                    ((TextView) intro.findViewById(R.id.before_video_text))
                                            .setText(details);
                                    ((TextView) intro.findViewById(R.id.before_video_text))
                                            .setTextSize(detailsTextSize);
                                }
                                if (textFootnotes.isEmpty()) {
                                    AppUtils.setVisibilitySafe(
                                            intro.findViewById(R.id.text_footnote),
                                            View.GONE);
                                } else {
                                    ((TextView) intro.findViewById(R.id.text_footnote))
                                            .setText(textFootnotes);
                                    ((TextView) intro.findViewById(R.id.text_footnote))
                                            .setTextSize(textFootnoteTextSize);
                                }
                                if (videoFootnotes.isEmpty()) {
                                    AppUtils.setVisibilitySafe(
                                            intro.findViewById(R.id.video_footnote),
                                            View.GONE);
                                } else {
                                    ((TextView) intro.findViewById(R.id.video_footnote))
                                            .setText(videoFootnotes);
                                    ((TextView) intro.findViewById(R.id.video_footnote))
                                            .setTextSize(videoFootnoteTextSize);
                                }
                                // Entries are appended in JSON order, which is the order
                                // ScrollPlaybackListener's indices follow among the video entries.
                                container.addView(intro);
                            }
                        }

                    } catch (final Exception e) {
                        // Any exception, from JSON, I/O or a view cast, is logged and the user
                        // goes straight to the agreement. Entries and players added before the
                        // failure stay until showUserAgreement stops, releases and removes them.
                        CrashLogger.logException(e, "it", "setupIntro", null);
                        showUserAgreement(context);
                        return;
                    }

                    // The real screen height sets the page-down scroll distance: 80% of it, so a
                    // 2400 px screen scrolls by 1920 px per tap.
                    final Point screenSize = new Point();
                    AppUtils.getRealScreenSize(context, screenSize);
                    final Animation bringAttentionAnimation =
                            AnimationUtils.loadAnimation(rootView.getContext(),
                                    R.anim.bring_attention_to_intro_page_down_button);
                    rootView.findViewById(R.id.page_down_button)
                            .startAnimation(bringAttentionAnimation);

                    AppUtils.setVisibilitySafe(rootView.findViewById(R.id.page_down_button),
                            View.VISIBLE);
                    AppUtils.setClickListenerWithLog(rootView.findViewById(R.id.page_down_button),
                            "ipgdown", v -> {
                        ScrollView scrollView =
                                rootView.findViewById(R.id.intro_scroll_view);
                        if (scrollView != null) {
                            scrollView.smoothScrollBy(0,
                                    (int) (screenSize.y * 0.8));
                        }
                        v.clearAnimation();
                        v.setVisibility(View.GONE);
                    });

                    final ScrollView scrollView = rootView.findViewById(R.id.intro_scroll_view);
                    if (scrollView != null) {

                        // The previous listener is removed before a new one is registered, so the
                        // scroll view carries at most one of these listeners.
                        scrollView.getViewTreeObserver()
                                .removeOnScrollChangedListener(this.scrollListener);
                        // The new listener shares videoIntroViews, so it sees exactly the player
                        // views built in this pass.
                        this.scrollListener = new ScrollPlaybackListener(scrollView,
                                rootView.findViewById(R.id.page_down_button), videoIntroViews);
                        scrollView.getViewTreeObserver()
                                .addOnScrollChangedListener(this.scrollListener);
                    }

                    // Returns so the fall-through to the agreement is not reached when the intro
                    // is shown.
                    return;

                }
                // Reached only when sui is off; leaves the switch for the posted agreement
                // fallback.
                break;

            case R.layout.loading_intro:

                if (RemoteConfigManager.sui.get()) {

                    final ViewGroup rootView = this.pageViews[position];
                    // Cleared so that a download finishing in this attempt is accepted by
                    // IntroDownloadCallback.
                    this.introSkipped = false;

                    // Without a network connection the intro is skipped at once, and only when a
                    // host exists to reset the pager; otherwise the method just returns.
                    if (!AppUtils.isNetworkConnected(context)) {
                        if (this.host != null) {

                            Analytics.logDebug(Analytics.appContext, "skipIntroOffline");
                            skipIntro();
                        }
                        return;
                    }

                    final ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);

                    // First tick after 1 s, then every second, adding 3 each tick. The count
                    // passes 100 at the 34th tick (3 × 34 = 102), so the intro is skipped about 34
                    // s after this point unless the download cancels the task first.
                    final SkipIntroTimerTask task =
                            new SkipIntroTimerTask(this.mainHandler, this, progressBar, 3);
                    TimerService.timer.schedule(task, 1000L, 1000L);

                    // The archive name is built from the localized language string, e.g.
                    // "intro-en.zip" for a value of "en".
                    final String introAssetName = "intro-" + context.getResources().getString(R.string.language) + ".zip";
                    // The callback handles success; the error lambda cancels the timeout and posts
                    // the skip to the main thread, since it may run off it.
                    FileDownloader.getResourceFile(context, introAssetName, null, -1L,
                            new IntroDownloadCallback(this, rootView, task), () -> {
                                task.cancel();
                                if (this.host != null) {
                                    this.mainHandler.post(() -> {
                                        Analytics.logDebugNoContext("introerr");
                                        skipIntro();
                                    });
                                }
                            }, true, true, true);
                    return;
                }
                break;

            // Builds the mode carousel. The AutoAdvanceListener is created with autoScroll false,
            // so it starts no timer and logs each page change as "ottspg#" plus its position; it
            // and DotsPageListener both write into the shared selectedPage array.
            case R.layout.on_boarding_options_to_take_screenshots: {

                final ViewGroup rootView = this.pageViews[position];
                final ViewPager pagerOptionsToTakeScreenshots = rootView.findViewById(R.id.view_pager);

                final OnBoardingOptionsAdapter onBoardingOptionsAdapter =
                        new OnBoardingOptionsAdapter(context);
                pagerOptionsToTakeScreenshots.setAdapter(onBoardingOptionsAdapter);
                pagerOptionsToTakeScreenshots.addOnPageChangeListener(
                        new AutoAdvanceListener(pagerOptionsToTakeScreenshots, onBoardingOptionsAdapter,
                                this.selectedPage, "ottspg", false));

                // Starts the carousel's selection at option 0.
                onBoardingOptionsAdapter.setSelectedPage(0);

                // Lets use comfortaa as well.
                final Typeface comfortaa =
                        Typeface.create("comfortaa", Typeface.BOLD_ITALIC);
                // Applies the typeface to every TextView child of the title strip; other children
                // are left alone.
                final ViewGroup titleStrip = rootView.findViewById(R.id.pager_title_strip);
                for (int i = 0; i < titleStrip.getChildCount(); ++i) {
                    final View child = titleStrip.getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView) child).setTypeface(comfortaa);
                    }
                }

                // Resets the dots to the first dot with no offset and redraws them, matching
                // setSelectedPage(0) above.
                final OnBoardingFragmentDots dots = rootView.findViewById(R.id.onboarding_dots);
                dots.setNumDots(onBoardingOptionsAdapter.options.length);
                dots.currentPosition = 0;
                dots.pageOffset = 0f;
                dots.invalidate();

                final View nextButton = rootView.findViewById(
                        R.id.button_configure_selected_mode);
                // Installed as a page transformer rather than a page change listener so that it
                // receives continuous positions for the sliding dot; true requests reverse drawing
                // order.
                pagerOptionsToTakeScreenshots.setPageTransformer(true,
                        new DotsPageListener(onBoardingOptionsAdapter, dots, nextButton,
                                this.selectedPage));

                // Each tap either configures the shown mode or undoes it when its permission check
                // reports it active; see applyModeSelection.
                nextButton.setOnClickListener(
                        v -> applyModeSelection(onBoardingOptionsAdapter, context, nextButton, v));

                AppUtils.setClickListenerWithLog(rootView.findViewById(R.id.question_button),
                        "obquestion", this::showHelpDialog);

                return;
            }

            // Moves to step three only when the activity is alive, the selected option is the
            // home-button layout, the assistant service is active on API 23 and above, and
            // launchHomeButtonPrompt returns false. Short-circuit order means the prompt is
            // attempted only when all the earlier checks pass.
            case R.layout.onboarding_take_first_screenshot_assistant: {
                final OnBoardingHost host = this.host;
                if (host != null) {
                    final OnBoardingActivity activity = ((OnBoardingActivity.LinkClickListener) host).activityRef.get();
                    if (activity == null
                            || OnBoardingActivity.selectedOptionLayout != R.layout.on_boarding_option_home_button
                            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    && !AppUtils.isAssistantServiceActive(activity)
                            || PleaseHoldHomeButtonActivity.launchHomeButtonPrompt(activity)) {
                        return;
                    }
                    activity.goToStepThree();
                }
                return;
            }

            // Nothing to wire here; the constructor pre-inflates this page and returns the same
            // way.
            case R.layout.onboarding_take_first_screenshot_simplified_notification: {
                final ViewGroup rootView = this.pageViews[position];
                return;
            }

            case R.layout.user_agreement_layout:
                // The agreement page is wired by the shared routine, which showUserAgreement also
                // runs again.
                setupUserAgreement(context, this.pageViews[position]);
                return;

            // The floating-button and notification first-screenshot layouts need no setup.
            default:
                return;
        }

        // The intro is disabled: go on to the user agreement. Posted, since this runs inside the
        // pager's populate (instantiateItem), where moving the pager would leave its page out.
        this.mainHandler.post(() -> showUserAgreement(context));
    }

    /**
     * Tears down the intro page at index 1 by removing the scroll listener and detaching, stopping
     * and releasing its players before removing all entries. It then asks the activity to select
     * the agreement layout, logs, and rewires the agreement page at index 2. The emptied container
     * allows setupPage to build the intro again later.
     */
    @SuppressLint("InflateParams")
    public void showUserAgreement(final Context context) {
        final ViewGroup pageView = this.pageViews[1];
        if (pageView != null) {

            final ScrollView scrollView = pageView.findViewById(R.id.intro_scroll_view);
            // Removed first so no scroll event can try to play or pause a player released below.
            if (scrollView != null && scrollListener != null) {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            }

            final ViewGroup container = pageView.findViewById(R.id.items_container);
            if (container != null) {

                // Players are collected while the views are detached and only stopped and released
                // after the loop has gone through every entry.
                final ArrayList<Player> oldPlayers = new ArrayList<>();
                for (int i = 0; i < container.getChildCount(); i++) {
                    final View itemView = container.getChildAt(i);

                    if (itemView != null) {

                        final MyPlayerView previousVideoIntroView = itemView.findViewById(R.id.video_intro);
                        if (previousVideoIntroView != null) {
                            final Player oldPlayer = previousVideoIntroView.getPlayer();
                            if (oldPlayer != null) {
                                oldPlayers.add(oldPlayer);
                            }
                            // Players are detached here and then stopped and released on
                            // this same thread.
                            previousVideoIntroView.setPlayer(null);
                        }

                    }

                }

                // A failure while stopping or releasing one player does not prevent the remaining
                // players from being released.
                if (oldPlayers.size() > 0) {
                    // Failures while releasing are ignored per player, as the players are no
                    // longer attached to any view.
                    for (final Player oldPlayer : oldPlayers) {
                        try {
                            oldPlayer.stop();
                            oldPlayer.release();
                        } catch (final Exception e) {
                            // Ignore failures while releasing the players.
                        }
                    }
                }

                // Leaves the container with zero children, which is what the intro case checks
                // before rebuilding.
                container.removeAllViews();
            }

        }

        // The host is cast without a null check, unlike skipIntro.
        final OnBoardingActivity activity = ((OnBoardingActivity.LinkClickListener) this.host).activityRef.get();
        if (activity != null) {

            OnBoardingActivity.selectOption(activity, R.layout.user_agreement_layout);

        }

        Analytics.logAnalyticsClick(context, "show_uag_dialg");

        // Rewiring resets termsAccepted from the stored preference and reattaches every listener
        // on the agreement page.
        this.setupUserAgreement(context, this.pageViews[2]);
    }

    /**
     * introSkipped is set before the reset so that a download finishing later returns early in
     * onFileReady. Nothing happens without a host.
     */
    public final void skipIntro() {
        final OnBoardingHost host = this.host;
        if (host != null) {
            this.introSkipped = true;
            final OnBoardingActivity activity = ((OnBoardingActivity.LinkClickListener) host).activityRef.get();
            if (activity != null) {
                OnBoardingActivity.resetPagerAdapter(activity);
            }
        }
    }

    /**
     * Runs after the terms are accepted. It stores the agreement, then analytics consent from the
     * checkbox, then install version 1, which makes isFreshInstall return false from then on, and
     * finally lets the activity handle the agreement.
     */
    public final void saveAnalyticsChoice(View rootView) {

        final CheckBox checkBoxAcceptAnalytics = rootView.findViewById(R.id.checkbox_accept_analytics);

        Preferences.setAgreedTermsAndPrivacy(rootView.getContext().getApplicationContext());

        // Analytics enabled
        final boolean enableAnalytics = checkBoxAcceptAnalytics.isChecked();
        Analytics.setConsent(rootView.getContext(), enableAnalytics);

        // Set version code
        Preferences.setInstallVersion(rootView.getContext(), 1L);

        final OnBoardingActivity activity = ((OnBoardingActivity.LinkClickListener) this.host).activityRef.get();
        if (activity != null) {
            OnBoardingActivity.handleAgreementAction(activity);
        }

    }

    /**
     * Moves the mode carousel on page 3 to the suggested mode and returns true only if it actually
     * moved. Page 3 must already be inflated. A stored ob_sug_mode wins; otherwise API 22 and
     * above use the remote dsmfo value and older versions use DEFAULT_MODE. The result is clamped
     * into the adapter's range: with three pages a stored "5" gives 2 and "-1" gives 0, and a
     * non-numeric value throws NumberFormatException.
     */
    public boolean moveToSuggestedMode() {

        final ViewPager viewPager = this.pageViews[3].findViewById(R.id.view_pager);
        if (viewPager == null) {
            return false;
        }

        int suggestedPagerIndex = 0;
        final PagerAdapter pagerAdapter = viewPager.getAdapter();
        if (pagerAdapter != null) {
            final int lastIndex = pagerAdapter.getCount() - 1;
            final String previouslySelectedModeString = Preferences.getPrefFlagged(viewPager.getContext(),
                    "ob_sug_mode");
            final int previouslySelectedMode = previouslySelectedModeString == null
                    ? (Build.VERSION.SDK_INT >= 22 ? RemoteConfigManager.dsmfo.get() : DEFAULT_MODE)
                    : Integer.parseInt(previouslySelectedModeString);
            suggestedPagerIndex = Math.min(lastIndex, Math.max(previouslySelectedMode, 0));
        }

        // If current position doesn't match the suggested mode, go, move!
        if (viewPager.getCurrentItem() != suggestedPagerIndex) {
            viewPager.setCurrentItem(suggestedPagerIndex);
            return true;
        }

        return false;
    }


    /**
     * Logs firstScreenSimp; this is the branch the OK button takes when useSimplifiedFirstScreen
     * is on, and it leaves the pager where it is.
     */
    public final void showSimplifiedFirstScreen(final Context context) {
        Analytics.logDebug(Analytics.appContext, "firstScreenSimp");
        final ViewGroup rootView = this.pageViews[7];

    }

    /**
     * Toggles the mode shown in the carousel. If its permission check reports it active, the mode
     * is undone and the button goes back to configure. Otherwise three analytics events and an
     * achievement are recorded, the carousel index is mapped to a LAYOUT_IDS entry, and the
     * activity is told to select that option layout.
     */
    public void applyModeSelection(final OnBoardingOptionsAdapter onBoardingOptionsAdapter,
                            final Context context, final View button, final View v) {
        final int pagerIndex = OnBoardingOptionsAdapter.computeIndex(onBoardingOptionsAdapter);
        final boolean modeActive =
                AppUtils.checkPermissionByType(context, onBoardingOptionsAdapter.selectedMode);
        final Context applicationContext = context.getApplicationContext();
        int offset = 0;
        if (modeActive) {

            final int selectedMode = onBoardingOptionsAdapter.selectedMode;
            Analytics.logAnalyticsClick(applicationContext,
                    "deactivatemode#" + selectedMode);

            switch (selectedMode) {
                case 0: {
                    // Mode 0 is undone by opening the system voice input settings; starting from
                    // the application context requires FLAG_ACTIVITY_NEW_TASK.
                    final Intent storeIntent = new Intent("android.settings.VOICE_INPUT_SETTINGS");
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    applicationContext.startActivity(storeIntent);
                    break;
                }
                case 1: {
                    // Mode 1 is undone through the capture service's edge command, and mode 2 by
                    // asking it to remove its notification; any other mode number undoes nothing
                    // but still resets the button below.
                    ScreenshotCaptureService.sendEdgeCommand(applicationContext, 5, 0, true);
                    break;
                }
                case 2: {
                    ScreenshotCaptureService.requestRemoveCaptureNotification(applicationContext);
                    break;
                }
            }


            // Both the button and the adapter's record are set to inactive right after the
            // request, without waiting for the system to confirm.
            updateModeButton(button, false);
            onBoardingOptionsAdapter.setModeActive(onBoardingOptionsAdapter.selectedMode, false);
        } else {

            final int totalModes = onBoardingOptionsAdapter.options.length;
            Analytics.logAnalyticsClick(applicationContext, "obconfmode#" + pagerIndex);
            Analytics.logAnalyticsClick(applicationContext,
                    "obconfmode#" + pagerIndex + (hasPhysicalKeys ? ":pk" : ":vk"));
            Analytics.logAnalyticsClick(applicationContext,
                    "obconfmode#" + pagerIndex + "-" + Locale.getDefault().getLanguage());
            AchievementUnlocker.unlockAchievement(applicationContext, "calowtts");

            // The pre-increment runs only when pagerIndex is 0, because of &&. The first such tap
            // counts to 1 and does nothing; the second reaches 2 and stores DEFAULT_MODE, and
            // every later one stores it again.
            if (pagerIndex == 0 && ++OnBoardingPagerAdapter.zeroModeTaps >= 2) {
                Preferences.setObSugMode(applicationContext, OnBoardingPagerAdapter.DEFAULT_MODE);
            }

            final OnBoardingHost host = this.host;
            // The offset maps the carousel index onto LAYOUT_IDS: 3 when only one option is shown,
            // 1 when three are shown, 0 otherwise. With three options, index 2 selects
            // LAYOUT_IDS[1].
            if (totalModes == 1) {
                offset = 3;
            } else if (totalModes == 3) {
                offset = 1;
            }
            final int realIndex = pagerIndex - offset;
            final int optionLayout = OnBoardingOptionsAdapter.LAYOUT_IDS[realIndex];

            final OnBoardingActivity activity = ((OnBoardingActivity.LinkClickListener) host).activityRef.get();
            if (activity != null) {
                OnBoardingActivity.selectOption(activity, optionLayout);
            }

            final int selectedMode = onBoardingOptionsAdapter.selectedMode;
            // Only mode 2 is marked active at this point.
            if (selectedMode == 2) {
                onBoardingOptionsAdapter.setModeActive(selectedMode, true);
            }

        }

    }

    /**
     * Shows the mode help layout in a cancelable dialog with an OK button that dismisses it, then
     * stretches its window to fill the screen.
     */
    public void showHelpDialog(final View v) {
        final Context context = this.activityRef.get();
        if (context == null) {
            return;
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(R.layout.help_config_modes);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        final Window window = dialog.getWindow();

        if (window != null) {
            // The window is resized after show(), when it already exists with its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Called on every checkbox click: termsAccepted follows the new state, and checking also hides
     * and stops the pointing finger. Unchecking does not bring the finger back.
     */
    public void onPrivacyCheckChanged(View rootView, View checkBox) {
        this.termsAccepted = ((CheckBox) checkBox).isChecked();
        if (((CheckBox) checkBox).isChecked()) {
            View finger = rootView.findViewById(R.id.finger_showing_to_click_on_checkbox);
            finger.setVisibility(View.INVISIBLE);
            finger.clearAnimation();
        }
    }

    // Touches left of the checkbox text are moved onto the box itself.
    public static boolean clampCheckboxTouch(CheckBox checkBox, View v, MotionEvent event) {
        // getCompoundPaddingLeft spans the box drawable and the padding before the text. With a
        // value of 96 px, a touch at x = 40 is moved to (0, 0) while a touch at x = 200 is left as
        // is. Returning false lets the checkbox handle the event normally.
        if (event.getX() < checkBox.getCompoundPaddingLeft()) {
            event.setLocation(0.0F, 0.0F);
        }
        return false;
    }

    /**
     * Shows the disable label and the deactivate tint for an active mode, and the configure label
     * with the primary tint otherwise. The view must be a Button, or the cast throws.
     */
    public static void updateModeButton(final View button, final boolean active) {
        ((Button) button).setText(active ? R.string.ob_select_option_button_disable
                : R.string.ob_select_option_button_configure);
        button.setBackgroundTintList(ContextCompat.getColorStateList(button.getContext(),
                active ? R.color.colorButtonDeactivate : R.color.design_default_color_primary));
    }

    /**
     * Log tag "it", used by the static nested listeners that have no adapter instance.
     */
    public static String getTag() {
        return "it";
    }

    /**
     * Static entry point used by SkipIntroTimerTask's posted runnable.
     */
    public static void requestSkipIntro(final OnBoardingPagerAdapter adapter) {
        adapter.skipIntro();
    }

    /**
     * Wires the agreement page: the analytics checkbox log, the terms checkbox and its touch
     * clamp, the privacy and terms links, and the OK button. termsAccepted is reset and then
     * restored from the stored agreement, which is set directly because setChecked does not fire
     * the click listener.
     */
    public final void setupUserAgreement(Context context, final View rootView) {
        CheckBox checkBoxAgreeTerms =
                rootView.findViewById(R.id.checkbox_privacy_policy_and_terms_of_use);

        this.termsAccepted = false;

        final View checkBoxAcceptAnalytics = rootView.findViewById(R.id.checkbox_accept_analytics);
        // This checkbox only logs its state here; saveAnalyticsChoice reads it when OK is
        // accepted.
        checkBoxAcceptAnalytics.setOnClickListener(v -> {
            final boolean isAnalytics = ((CheckBox) v).isChecked();
            final Context appContext = v.getContext();
            Analytics.logAnalyticsClick(appContext,
                    isAnalytics ? "enab_analytics" : "dis_analytics");
        });

        AppUtils.setClickListenerWithLog(checkBoxAgreeTerms,
                "chk_priv_policy", v -> onPrivacyCheckChanged(rootView, v));

        // Touches left of the text are moved onto the box by clampCheckboxTouch before the
        // checkbox sees them.
        checkBoxAgreeTerms.setOnTouchListener(
                (v, event) -> clampCheckboxTouch(checkBoxAgreeTerms, v, event));

        if (Preferences.isAgreedTermsAndPrivacy(rootView.getContext())) {
            this.termsAccepted = true;
        }

        Preferences.isAgreedTermsAndPrivacy(rootView.getContext());

        if (Preferences.isAgreedTermsAndPrivacy(rootView.getContext())) {
            checkBoxAgreeTerms.setChecked(true);
        }

        // A failure to read the URL resource is logged and ends the click; a failure inside
        // onLinkClicked is logged separately, so neither propagates out of the listener.
        AppUtils.setClickListenerWithLog(rootView.findViewById(R.id.privacy),
                "polpriv", v -> {
                    final String urlPrivacy;
                    final OnBoardingHost host;
                    try {
                        urlPrivacy = rootView.getResources().getString(R.string.url_privacy_policy);
                        host = this.host;
                    } catch (Exception e) {
                        CrashLogger.logNonFatal(e, "it", "polpriv");
                        return;
                    }
                    final OnBoardingActivity.LinkClickListener activityHost = (OnBoardingActivity.LinkClickListener) host;
                    try {
                        activityHost.onLinkClicked(urlPrivacy);
                    } catch (final Exception e) {
                        CrashLogger.logNonFatal(e, "it", "polpriv");
                    }
                });

        // Same two-step handling as the privacy link, logged under "termsofuse".
        AppUtils.setClickListenerWithLog(rootView.findViewById(R.id.terms_of_use),
                "termsofuse", v -> {
                    final String urlTerms;
                    final OnBoardingHost host;
                    try {
                        urlTerms = rootView.getResources().getString(R.string.url_terms_of_use);
                        host = this.host;
                    } catch (Exception e) {
                        CrashLogger.logNonFatal(e, "it", "termsofuse");
                        return;
                    }
                    final OnBoardingActivity.LinkClickListener activityHost = (OnBoardingActivity.LinkClickListener) host;
                    try {
                        activityHost.onLinkClicked(urlTerms);
                    } catch (final Exception e) {
                        CrashLogger.logNonFatal(e, "it", "termsofuse");
                    }
                });

        // With the terms accepted, the finger is hidden, the choices are saved and the tutorial is
        // begun once. The flow then either shows the simplified first screen or moves the carousel
        // to the suggested mode. Without acceptance the tap is logged as "ok_agree_nr", and the
        // finger and checkbox animations draw attention to the box.
        AppUtils.setClickListenerWithLog(rootView.findViewById(R.id.ok_button),
                "ok_agreee", v -> {
                    if (this.termsAccepted) {
                        rootView.findViewById(R.id.finger_showing_to_click_on_checkbox)
                                .setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.finger_showing_to_click_on_checkbox).clearAnimation();
                        saveAnalyticsChoice(rootView);

                        if (Preferences.isAnalytics(context)) {
                            Analytics.logAnalyticsClick(context, "ok_agree_wa");
                        }

                        // The in-tutorial flag makes the tutorial-begin event fire only on the
                        // first accepted OK, even if the page is shown again.
                        if (!Preferences.isInTutorial(context)) {
                            Preferences.setInTutorial(context, true);
                            Analytics.logTutorialBegin(context.getApplicationContext());
                        }

                        if (RemoteConfigManager.useSimplifiedFirstScreen()) {
                            showSimplifiedFirstScreen(context);
                        } else {
                            moveToSuggestedMode();
                        }
                    } else {
                        Analytics.logAnalyticsClick(rootView.getContext().getApplicationContext(),
                                "ok_agree_nr");

                        rootView.findViewById(R.id.finger_showing_to_click_on_checkbox)
                                .setAnimation(AnimationUtils.loadAnimation(rootView.getContext(),
                                        R.anim.install_finger_pointing_agreement));
                        final Animation bringAttentionAnimation =
                                AnimationUtils.loadAnimation(rootView.getContext(),
                                        R.anim.bring_attention_to_checkbox);
                        final CheckBox checkBox =
                                rootView.findViewById(R.id.checkbox_privacy_policy_and_terms_of_use);

                        if (checkBox != null) {
                            checkBox.startAnimation(bringAttentionAnimation);
                            // The listener can be set after startAnimation because the animation
                            // starts on the next drawn frame; it sets the background tint at start
                            // and clears it at end.
                            bringAttentionAnimation.setAnimationListener(
                                    new HighlightAnimationListener(checkBox));
                        }
                    }
                });
    }

    /**
     * Only detaches the view; it stays in pageViews so instantiateItem can add it again without
     * inflating or rewiring.
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position,
            final Object object) {
        container.removeView(this.getPageView(position));
    }

    @Override
    public int getCount() {
        // Eight pages, one per entry of PAGE_LAYOUTS.
        return pageViews.length;
    }

    /**
     * A view cannot have two parents, so a stored page still attached elsewhere is removed from
     * that parent before being added. The view itself is the key, which isViewFromObject matches
     * by equality.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        if (getPageView(position).getParent() != null) {
            ((ViewGroup) getPageView(position).getParent()).removeView(getPageView(position));
        }

        container.addView(getPageView(position));
        return getPageView(position);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view.equals(object);
    }

    /**
     * Inflates without a parent because the pager adds the view later, stores it, and then wires
     * it; the slot must be filled before setupPage runs to stop recursion.
     */
    public final void createPage(final Context context, final int position) {
        pageViews[position] = (ViewGroup) LayoutInflater.from(context)
                .inflate(PAGE_LAYOUTS[position],
                        null, false);
        setupPage(position);
    }

    /**
     * Inflates lazily; returns null when the slot is empty and the activity is gone.
     */
    public final View getPageView(final int position) {
        final Context context = this.activityRef.get();
        if (this.pageViews[position] == null && context != null) {
            createPage(context, position);
        }

        return this.pageViews[position];
    }

    /**
     * Page transformer for the mode carousel that slides the active dot and, once a page settles,
     * records it in the shared selection array and refreshes the configure button. The adapter and
     * dots are held weakly, the button strongly.
     */
    public static final class DotsPageListener implements ViewPager.PageTransformer {

        public final WeakReference<OnboardingPagerAdapter> adapterRef;
        public final WeakReference<OnBoardingFragmentDots> dotsRef;
        public final int[] selectionHolder;
        public final View buttonRef;

        public DotsPageListener(final OnboardingPagerAdapter adapter, final OnBoardingFragmentDots dots,
                         View button,
                         final int[] selectionHolder) {
            this.adapterRef = new WeakReference<>(adapter);
            this.dotsRef = new WeakReference<>(dots);
            this.selectionHolder = selectionHolder;
            this.buttonRef = button;
        }

        @Override
        public void transformPage(final View page, final float position) {
            final OnboardingPagerAdapter adapter = this.adapterRef.get();
            final OnBoardingFragmentDots dots = this.dotsRef.get();
            if (adapter == null || dots == null) {
                return;
            }
            // Only the page coming in from the right (0 <= position < 1) moves the active dot,
            // which slides from the previous dot onto this page's dot as position falls to 0.
            final int index = Arrays.asList(adapter.pages).indexOf(page);
            if (index < 0 || position < 0f || position >= 1f) {
                return;
            }
            // For page 2 at position 0.4, currentPosition is 2 and pageOffset 0.4, so the dot is
            // drawn 40% of the way back toward dot 1.
            dots.currentPosition = index;
            dots.pageOffset = position;
            dots.invalidate();
            // Once the page has settled, it is the selection and the button shows whether its
            // mode (0 assistant, 1 floating button, 2 notification; no assistant page below API
            // 22) is already active.
            if (position == 0f) {
                this.selectionHolder[0] = index;
                // The mode number is index + 3 - LAYOUT_IDS.length: with three layouts index 1 is
                // mode 1, and with two layouts index 0 is mode 1, since the assistant page is
                // absent.
                updateModeButton(this.buttonRef, AppUtils.checkPermissionByType(page.getContext(),
                        index + 3 - OnBoardingOptionsAdapter.LAYOUT_IDS.length));
            }
        }

    }

    /**
     * Page change listener for the carousel that pushes each selected position into the adapter
     * and the shared array. With autoScroll it owns an AutoAdvanceTask that fake-drags one page
     * every 3 s until the first touch, and it skips analytics for those pages; without it every
     * selection is logged.
     */
    public static final class AutoAdvanceListener implements ViewPager.OnPageChangeListener {

        public ValueAnimator animator;
        public final WeakReference<ViewPager> pagerRef;
        public final WeakReference<Context> contextRef;
        public final WeakReference<OnboardingPagerAdapter> adapterRef;
        public final int[] selectionHolder;
        public final String logPrefix;
        public final AutoAdvanceTask autoTask;
        public final Handler handler;

        public AutoAdvanceListener(final ViewPager viewPager,
                            final OnboardingPagerAdapter userPagerAdapter,
                            final int[] selectionHolder, final String logPrefix,
                            final boolean autoScroll) {
            this.pagerRef = new WeakReference<>(viewPager);
            this.contextRef = new WeakReference<>(viewPager.getContext().getApplicationContext());
            this.adapterRef = new WeakReference<>(userPagerAdapter);
            this.selectionHolder = selectionHolder;
            this.logPrefix = logPrefix;
            this.autoTask = autoScroll ? new AutoAdvanceTask(this) : null;
            this.handler = new Handler(Looper.getMainLooper());

            if (this.autoTask != null) {
                // If user interacts with the ViewPager at all, stop scrolling
                // automatically and don't ever proceed to scroll again.
                viewPager.setOnTouchListener((v, event) -> {
                    // The first touch cancels the timer task and any running drag animation;
                    // because the touch listener is cleared afterwards, auto-advance never
                    // restarts.
                    this.autoTask.cancel();
                    final ValueAnimator animator = this.animator;
                    if (animator != null) {
                        animator.cancel();
                    }
                    // Now that we stopped it, we don't need to keep listening
                    // to touches.
                    viewPager.setOnTouchListener(null);
                    // Returning false lets the pager handle the touch as usual.
                    return false;
                });
            }
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset,
                final int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageSelected(final int position) {
            final Context context = this.contextRef.get();
            if (context == null) {
                return;
            }

            final OnboardingPagerAdapter pagerAdapter = this.adapterRef.get();
            if (pagerAdapter == null) {
                return;
            }

            // The adapter and the shared holder are updated before logging so that readers of
            // selectedPage see the new position.
            pagerAdapter.setSelectedPage(position);
            this.selectionHolder[0] = position;
            if (this.autoTask == null) {
                // Log normally.
                Analytics.logAnalyticsClick(context, this.logPrefix + "#" + position);
            }
        }

        /**
         * Advances one page by fake-dragging across the pager's width over 1 s with an
         * accelerate-decelerate curve. Nothing happens on the last page, or when beginFakeDrag
         * returns false, such as while the user is dragging. For a 1080 px wide pager the update
         * listener drags a total of -1080 px, and the end listener finishes the drag so the pager
         * settles.
         */
        public void startAutoScroll(final ViewPager viewPager,
                            final OnboardingPagerAdapter viewPagerAdapter) {
            if (viewPager.getCurrentItem() < viewPagerAdapter.getCount() - 1
                    && viewPager.beginFakeDrag()) {
                final ValueAnimator animator = ValueAnimator.ofInt(0, viewPager.getWidth());
                this.animator = animator;
                if (animator != null) {

                    animator.addListener(new FakeDragEndListener(viewPager));
                    this.animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    this.animator.addUpdateListener(new FakeDragUpdateListener(viewPager));
                    this.animator.setDuration(1000L);
                    this.animator.start();

                }
            }

        }

        /**
         * Timer task that schedules itself on construction, first after 3 s and then every 3 s. It
         * runs on the timer thread, so it posts startAutoScroll to the main handler, and cancels
         * itself once the pager or adapter has been collected.
         */
        public static final class AutoAdvanceTask extends TimerTask {

            public final WeakReference<AutoAdvanceListener> listenerRef;

            public AutoAdvanceTask(final AutoAdvanceListener listener) {
                this.listenerRef = new WeakReference<>(listener);

                TimerService.timer.schedule(this, 3000L, 3000L);
            }

            @Override
            public void run() {
                final AutoAdvanceListener listener = this.listenerRef.get();
                if (listener != null) {

                    final OnboardingPagerAdapter viewPagerAdapter = listener.adapterRef.get();
                    final ViewPager viewPager = listener.pagerRef.get();

                    boolean isAlive = false;
                    if (viewPagerAdapter != null && viewPager != null) {
                        isAlive = true;
                        listener.handler.post(() -> listener.startAutoScroll(viewPager, viewPagerAdapter));
                    }

                    if (!isAlive) {
                        this.cancel();
                    }
                }
            }
        }

    }

    /**
     * Ends the fake drag when the animation ends or is cancelled. A cancel is followed by an end
     * callback, and the isFakeDragging check keeps endFakeDrag from running twice.
     */
    public static final class FakeDragEndListener implements Animator.AnimatorListener {

        public final WeakReference<ViewPager> pagerRef;

        public FakeDragEndListener(final ViewPager viewPager) {
            this.pagerRef = new WeakReference<>(viewPager);
        }

        @Override
        public void onAnimationCancel(final Animator animation) {
            final ViewPager viewPager = this.pagerRef.get();
            if (viewPager == null) {
                return;
            }

            if (viewPager.isFakeDragging()) {
                try {
                    viewPager.endFakeDrag();
                } catch (final Exception e) {
                    // Failures are logged rather than thrown, since this runs inside an animator
                    // callback.
                    CrashLogger.logException(e, getTag(), "endFakeDrag frag 2", null);
                }
            }
        }

        @Override
        public void onAnimationEnd(final Animator animation) {
            final ViewPager viewPager = this.pagerRef.get();
            if (viewPager == null) {
                return;
            }

            if (viewPager.isFakeDragging()) {
                try {
                    viewPager.endFakeDrag();
                } catch (final Exception e) {
                    CrashLogger.logException(e, getTag(), "endFakeDrag frag 1", null);
                }
            }
        }

        @Override
        public void onAnimationRepeat(final Animator animation) {
        }

        @Override
        public void onAnimationStart(final Animator animation) {
        }
    }

    /**
     * Converts the animator's absolute values into per-frame drag distances. lastValue starts at
     * 0, matching the animator's start, so values 0, 120, 300 drag by -120 and then -180; the
     * negative sign moves content left toward the next page.
     */
    public static final class FakeDragUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        public int lastValue = 0;
        /**
         * Starts true, meaning nothing has been logged yet; the first fakeDragBy failure is logged
         * and flips it to false, so later failures are ignored.
         */
        public boolean loggedError = true;
        public final WeakReference<ViewPager> pagerRef;

        public FakeDragUpdateListener(final ViewPager viewPager) {
            this.pagerRef = new WeakReference<>(viewPager);
        }

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            final int currentValue = (Integer) animation.getAnimatedValue();
            final int delta = currentValue - this.lastValue;
            this.lastValue = currentValue;

            final ViewPager viewPager = this.pagerRef.get();
            if (viewPager != null && viewPager.isFakeDragging()) {
                final float dragBy = -delta;
                try {
                    viewPager.fakeDragBy(dragBy);
                } catch (final Exception e) {
                    // Log this (only once).
                    if (this.loggedError) {
                        this.loggedError = false;
                        CrashLogger.logException(e, getTag(), "fakeDragBy", null);
                    }
                }
            }
        }

    }

    /**
     * Hides the overlay view once the player renders its first frame. The weak reference may
     * already be cleared, and the result is passed to setVisibilitySafe as is.
     */
    public static final class FirstFrameHideListener implements VideoListener {

        public final WeakReference<View> viewRef;

        public FirstFrameHideListener(final View viewOnTop) {
            this.viewRef = new WeakReference<>(viewOnTop);
        }

        @Override
        public void onRenderedFirstFrame() {
            AppUtils.setVisibilitySafe(this.viewRef.get(), View.GONE);
        }

    }

    /**
     * On each scroll of the intro, the first non-zero scroll hides the page-down button and logs
     * "introscroll" once. The video with the tallest visible area is then found, and when that
     * choice changes it is played and every other video paused.
     */
    public static final class ScrollPlaybackListener implements ViewTreeObserver.OnScrollChangedListener {

        public boolean firstScroll = true;
        public int lastVisibleIndex = -1;
        public final WeakReference<ScrollView> scrollViewRef;
        public final WeakReference<View> pageDownRef;
        public final List<WeakReference<MyPlayerView>> videoRefs;

        public ScrollPlaybackListener(final ScrollView scrollView, final View pageDownView,
                               final List<WeakReference<MyPlayerView>> videoRefs) {
            this.scrollViewRef = new WeakReference<>(scrollView);
            this.pageDownRef = new WeakReference<>(pageDownView);
            this.videoRefs = videoRefs;
        }

        @Override
        public void onScrollChanged() {
            final ScrollView scrollView = this.scrollViewRef.get();
            if (scrollView == null) {
                return;
            }

            // firstScroll becomes false only after a scroll away from the top, so events with
            // scrollY 0 keep waiting.
            if (this.firstScroll) {
                if (scrollView.getScrollY() != 0) {
                    this.firstScroll = false;
                    Analytics.logDebug(Analytics.appContext, "introscroll");
                    final View pageDown = this.pageDownRef.get();
                    if (pageDown != null) {
                        pageDown.clearAnimation();
                        AppUtils.setVisibilitySafe(pageDown, View.GONE);
                    }
                }
            }

            final Rect rect = new Rect();

            int maxHeight = 0;
            MyPlayerView bestVisibleVideo = null;
            int visibleIndex = -1;
            // Strict > keeps the earliest video on ties. With video 0 visible for 300 px and video
            // 1 for 500 px, index 1 wins; with nothing on screen the index stays -1 and every
            // video is paused.
            for (int i = 0; i < this.videoRefs.size(); i++) {
                final MyPlayerView videoIntroView = this.videoRefs.get(i).get();
                // Get area on screen that is visible, then keep the area with the maximum height.
                if (videoIntroView != null
                        && videoIntroView.getGlobalVisibleRect(rect)
                        && rect.height() > maxHeight) {
                    maxHeight = rect.height();
                    bestVisibleVideo = videoIntroView;
                    visibleIndex = i;
                }
            }

            // If the most visible video changed, play it and pause the others.
            if (this.lastVisibleIndex != visibleIndex) {

                // Only players whose state actually changes are touched and logged, as
                // "introvidR:" plus the index for play and "introvidP:" plus the index for pause.
                for (int i = 0; i < this.videoRefs.size(); i++) {
                    final MyPlayerView videoIntroView = this.videoRefs.get(i).get();
                    if (videoIntroView != null) {

                        final Player player = videoIntroView.getPlayer();

                        if (videoIntroView == bestVisibleVideo) {
                            if (player != null && !player.getPlayWhenReady()) {
                                player.setPlayWhenReady(true);
                                final String message = "introvidR:" + visibleIndex;
                                Analytics.logDebug(Analytics.appContext, message);
                            }
                        } else {
                            if (player != null && player.getPlayWhenReady()) {
                                player.setPlayWhenReady(false);
                                final String message = "introvidP:" + i;
                                Analytics.logDebug(Analytics.appContext, message);
                            }
                        }

                    }
                }

            }
            // Starting from -1 means the first event with any visible video counts as a change.
            this.lastVisibleIndex = visibleIndex;

        }

    }

    /**
     * Timeout for the intro download, run on the shared timer thread. Each tick posts a progress
     * update to the main thread and adds increment; once the count reaches 100 it cancels itself
     * and posts requestSkipIntro. It also cancels itself when the handler or progress bar has been
     * collected.
     */
    public static final class SkipIntroTimerTask extends TimerTask {

        public int progress = 0;
        public final WeakReference<Handler> handlerRef;
        public final WeakReference<OnBoardingPagerAdapter> pageRef;
        public final WeakReference<ProgressBar> barRef;
        public final int increment;

        public SkipIntroTimerTask(final Handler handler, final OnBoardingPagerAdapter page,
                           final ProgressBar bar, final int increment) {
            this.handlerRef = new WeakReference<>(handler);
            this.pageRef = new WeakReference<>(page);
            this.barRef = new WeakReference<>(bar);
            this.increment = increment;
        }

        @Override
        public void run() {
            final Handler handler = this.handlerRef.get();
            if (handler == null) {
                this.cancel();
                return;
            }

            final ProgressBar bar = this.barRef.get();
            if (bar == null) {
                this.cancel();
                return;
            }

            // The posted lambda reads the field when it runs on the main thread, so it may show
            // the value after the increment below.
            handler.post(() -> bar.setProgress(this.progress));
            this.progress += this.increment;

            if (this.progress >= 100) {
                this.cancel();
                handler.post(() -> {

                    final OnBoardingPagerAdapter page = SkipIntroTimerTask.this.pageRef.get();
                    if (page != null) {
                        getTag();
                        CrashLogger.init();
                        Analytics.logDebugNoContext("skipIntroTimout");

                        // If the user is still waiting for the Intro, timeout!
                        requestSkipIntro(page);
                    }

                });
            }
        }
    }

    /**
     * Download callback for the intro archive that records its start time on construction. On
     * success it cancels the timeout first, then ignores the result if the adapter or view is gone
     * or the intro was skipped. Otherwise it sets introReady, logs the elapsed time, fills the bar
     * and asks the activity to move to page one.
     */
    public static final class IntroDownloadCallback implements FileDownloader.DownloadCallback {

        public final WeakReference<OnBoardingPagerAdapter> pageRef;
        public final WeakReference<View> viewRef;
        public final SkipIntroTimerTask task;
        public final long startTime;

        public IntroDownloadCallback(final OnBoardingPagerAdapter page, final View view,
                              final SkipIntroTimerTask task) {
            this.pageRef = new WeakReference<>(page);
            this.viewRef = new WeakReference<>(view);
            this.task = task;
            this.startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onFileReady(final File file) {
            // Elapsed realtime in ms, e.g. started at 10,000 and ready at 12,500 gives
            // "introdwld:2500".
            final long lastDownloadTime = SystemClock.elapsedRealtime() - this.startTime;

            // Stop the timeout task.
            this.task.cancel();

            final OnBoardingPagerAdapter page = this.pageRef.get();
            final View view = this.viewRef.get();
            if (page == null || view == null) {
                return;
            }

            // introSkipped is set by skipIntro after a timeout, an error or being offline, and
            // prevents a late download from navigating away.
            if (page.introSkipped) {
                return;
            }

            page.introReady = true;

            final String analyticsMessage = "introdwld:" + lastDownloadTime;
            Analytics.logDebug(Analytics.appContext, analyticsMessage);

            final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
            if (progressBar != null) {
                progressBar.setProgress(100);
            }

            final OnBoardingHost host = page.host;
            if (host != null) {
                final OnBoardingActivity activity = ((OnBoardingActivity.LinkClickListener) host).activityRef.get();
                if (activity != null) {
                    OnBoardingActivity.navigateToPageOne(activity, false);
                }
            }

        }

    }

    /**
     * Colours the checkbox background while the attention animation runs and sets it back to
     * transparent when it ends.
     */
    public static class HighlightAnimationListener
            implements Animation.AnimationListener {
        public final WeakReference<View> viewRef;

        public HighlightAnimationListener(final View view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            final View view = this.viewRef.get();
            if (view != null) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationStart(final Animation animation) {
            final View view = this.viewRef.get();
            if (view != null) {
                view.setBackgroundColor(0x3F003F00);
            }
        }

    }

    /**
     * Empty marker type; the code casts the host to OnBoardingActivity.LinkClickListener to reach
     * the activity and open links.
     */
    public interface OnBoardingHost {
    }

}
