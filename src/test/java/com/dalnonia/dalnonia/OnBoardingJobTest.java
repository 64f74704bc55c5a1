/*
 * Runs the first-run path under Robolectric with a cleared preference cache, local Remote Config
 * values and the capture service bound directly. launchFromLauncher opens ProcessImageActivity as
 * the launcher would, expects it to hand over to OnBoardingActivity and builds that activity.
 * page() reads the outer ViewPager's current item, which the tests compare with fixed page
 * indexes. The system's part is played by deliverServiceCommands, which feeds queued service
 * intents to the one service instance, and by awaitStarted, which polls for an activity start.
 * Before each test, freshProcess resets static state in DataContentProvider.PREFS_CACHE and
 * OnBoardingActivity, because that state outlives the activities.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewpager.widget.ViewPager;
import app.overlay.AppUtils;
import app.overlay.OnBoardingPagerAdapter;
import app.overlay.Preferences;
import app.overlay.RemoteConfigManager;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * First run: the launcher hands a new user to OnBoardingActivity, which walks the terms page,
 * the capture-mode pager, the set-up of the chosen mode and, after the first saved screenshot, hands
 * over to the library; startWithReason opens its other pages.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The single service instance that every bind receives and every delivered command reaches;
     * tests inspect its mFloatingButton directly.
     */
    private ScreenshotCaptureService service;

    @Before
    public void freshProcess() throws Exception {
        // Both preference maps are emptied and isLoaded is cleared, so the next read loads again
        // rather than returning values from an earlier test.
        DataContentProvider.PREFS_CACHE.normalPrefs.clear();
        DataContentProvider.PREFS_CACHE.ephemeralPrefs.clear();
        DataContentProvider.PREFS_CACHE.isLoaded = false;
        // currentStep and selectedOptionLayout are static, so they are reset here rather than
        // carried over from an earlier test's activity.
        OnBoardingActivity.currentStep = 0;
        OnBoardingActivity.selectedOptionLayout = -1;
        // Registers the providers under the authorities the app uses, so content resolver calls
        // and Firebase start-up find them.
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dalnonia.dalnonia.firebaseinitprovider");
        // Remote config: no intro; after the terms the capture-mode pager (the app's default).
        remoteValues("sui=false\n");
        // The capture service, created as a bind with BIND_AUTO_CREATE creates it.
        service = Robolectric.buildService(ScreenshotCaptureService.class).create().get();
        // Any bindService to this component now gets the binder of the test's service, so
        // activities talk to the same object the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenshotCaptureService.class),
                service.onBind(new Intent(app, ScreenshotCaptureService.class)));
    }

    @Test
    public void newUserAgreesPicksTheFloatingEdgeAndGetsIt() throws Exception {
        OnBoardingActivity onBoarding = launchFromLauncher();
        // Page index 2 is the terms page; with sui=false, on-boarding opens there directly.
        assertEquals("intro off: the terms page", 2, page(onBoarding));
        // A page view can exist in the adapter without being shown; its parent being the pager
        // proves it is attached.
        assertSame("and it is on screen", onBoarding.findViewById(R.id.view_pager),
                onBoarding.pagerAdapter.pageViews[2].getParent());

        View terms = onBoarding.pagerAdapter.pageViews[2];
        // The checkbox is ticked before OK; refusingTheTermsKeepsTheTermsPage shows that OK alone
        // does not advance.
        terms.findViewById(R.id.checkbox_privacy_policy_and_terms_of_use).performClick();
        terms.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Preferences.isAgreedTermsAndPrivacy(app));
        assertEquals("the capture-mode pager", 3, page(onBoarding));

        // Swipe to the floating-edge option and configure it.
        View options = onBoarding.pagerAdapter.pageViews[3];
        ((ViewPager) options.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // setCurrentItem was called with no animation, so one idle is enough for the inner pager
        // to settle.
        ShadowLooper.idleMainLooper();
        options.findViewById(R.id.button_configure_selected_mode).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("floating mode stored", Preferences.isFloatingButton(app));

        // The edge command reaches the service; without overlay permission it asks for it.
        List<Bundle> edgeCommands = deliverServiceCommands();
        // The first delivered command's bundle carries type 2.
        assertEquals(2, edgeCommands.get(0).getInt("type"));
        assertEquals(GetPermissionToDrawOnTopActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The user grants it: on-boarding comes back on the "take your first screenshot" page.
        ShadowSettings.setCanDrawOverlays(true);
        // The grant is not an event the app receives, so the return to on-boarding is polled for,
        // for up to ten seconds.
        Intent back = awaitStarted(OnBoardingActivity.class);
        // Launch mode 1 is stored, which eachLaunchModeOpensItsPage maps to page 5.
        assertEquals(1, Preferences.getObLaunchMode(app));
        ActivityController<OnBoardingActivity> firstShot = Robolectric.buildActivity(OnBoardingActivity.class, back).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(5, page(firstShot.get()));

        // ... and the edge, with its hints, is on screen.
        edgeCommands = deliverServiceCommands();
        // The last command sent to the service asks for 3 hints.
        assertEquals(3, edgeCommands.get(edgeCommands.size() - 1).getInt("numHints"));
        assertNotNull("edge shown", service.mFloatingButton);
        assertTrue(service.mFloatingButton.isAttachedToWindow());

        // The first screenshot taken with the edge (the frame enters where the service hands it
        // over) is saved on the post-capture screen; back on on-boarding, it hands over to the library.
        firstShot.pause().stop();
        // Removes earlier starts, so the next started activity is the one processScreenshot opens.
        shadowOf(app).clearNextStartedActivities();
        // The blue frame built by FastTrackJobTest.screenshot enters with the source "edge", as if
        // the service had handed it over.
        FastTrackActivity.processScreenshot(app, FastTrackJobTest.screenshot(Color.BLUE), false, "edge");
        FastTrackActivity postCapture = Robolectric.buildActivity(FastTrackActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        FastTrackJobTest.waitFor("the capture shown", () -> postCapture.captureShown);
        // Save is pressed only once both the capture and the renderer for the current page exist.
        FastTrackJobTest.waitFor("its page", () -> postCapture.pagerAdapter.getRenderer(postCapture.pager.getCurrentItem()) != null);
        postCapture.findViewById(R.id.ft_save_button).performClick();
        FastTrackJobTest.waitFor("saved", postCapture::isFinishing);
        // Bringing on-boarding back through restart and resume runs its return check, which
        // finishes it and starts the library.
        firstShot.restart().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(firstShot.get().isFinishing());
        Intent library = awaitStarted(ProcessImageActivity.class);
        ProcessImageActivity shown = Robolectric.buildActivity(ProcessImageActivity.class, library).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull("the library", shown.findViewById(R.id.main_content_view));
        // The library start was the last one queued, so nothing started on-boarding again.
        assertNull("no hand-over back to on-boarding", shadowOf(app).getNextStartedActivity());
        assertTrue("floating mode still stored", Preferences.isFloatingButton(app));
    }

    @Test
    public void refusingTheTermsKeepsTheTermsPage() {
        OnBoardingActivity onBoarding = launchFromLauncher();
        View terms = onBoarding.pagerAdapter.pageViews[2];
        // OK is pressed without ticking the checkbox.
        terms.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, page(onBoarding));
        assertFalse(Preferences.isAgreedTermsAndPrivacy(app));
        // Refusing leaves nothing stored that would end the fresh-install state.
        assertTrue("still a fresh install", OnBoardingPagerAdapter.isFreshInstall(app));
    }

    @Test
    public void eachLaunchModeOpensItsPage() {
        // Terms are agreed in advance, so every mode except 5 can go past the terms page.
        Preferences.setAgreedTermsAndPrivacy(app);
        // mode -> page: 1 edge "first screenshot", 2 floating set-up (option list until the edge is
        // up), 3 and 6 option list, 4 home-button page, 5 terms only.
        int[][] modes = {{1, 5}, {2, 3}, {3, 3}, {4, 4}, {5, 2}, {6, 3}};
        ActivityController<OnBoardingActivity> previous = null;
        for (int[] mode : modes) {
            OnBoardingActivity.startWithReason(app, mode[0]);
            Intent started = shadowOf(app).getNextStartedActivity();
            // Every start made through startWithReason carries extra_pending_intent.
            assertTrue(started.hasExtra("extra_pending_intent"));
            if (previous != null) {
                // The previous on-boarding is destroyed before the next is built, so only one
                // instance runs at a time.
                previous.pause().stop().destroy();
            }
            previous = Robolectric.buildActivity(OnBoardingActivity.class, started).setup();
            ShadowLooper.idleMainLooper();
            assertEquals("mode " + mode[0], mode[1], page(previous.get()));
        }
        // From mode 6 back leaves for the library.
        shadowOf(app).clearNextStartedActivities();
        // previous now holds the mode-6 activity from the last loop pass.
        previous.get().onBackPressed();
        Intent library = shadowOf(app).getNextStartedActivity();
        assertEquals(ProcessImageActivity.class.getName(), library.getComponent().getClassName());
        assertTrue(previous.get().isFinishing());
    }

    @Test
    public void introFilesThatFailTheSignatureCheckLeaveOnlyGetStarted() throws Exception {
        // The intro archive, made here: its signature entry is not one of the app's key.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The archive holds text.json and a text.json.sign whose bytes are not a valid signature.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("text.json"));
            out.write("{\"title\":\"Welcome\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("text.json.sign"));
            out.write("not a signature".getBytes(StandardCharsets.UTF_8));
        }
        List<String> requested = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when building the bufap
        // value.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request path is recorded, so the test can assert that exactly one download
            // happened.
            requested.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(zip.toByteArray());
            }
        });
        server.start();
        try {
            // sui=true is the opposite of the freshProcess value, and bufap points the intro
            // download at the local server.
            remoteValues("sui=true\nbufap=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
            OnBoardingActivity onBoarding = launchFromLauncher();
            // The intro loads asynchronously, so the test idles until the pager reaches page 1,
            // the intro page.
            AdsRemovalJobTest.idleUntil(() -> page(onBoarding) == 1);

            assertEquals(Collections.singletonList("/intro-en.zip"), requested);
            // A failed check must leave text.json out of the cache as well as off the screen.
            assertFalse("refused, not unpacked", AppUtils.getCacheFile(app, "text.json").exists());
            View intro = onBoarding.pagerAdapter.pageViews[1];
            assertEquals(0, ((ViewGroup) intro.findViewById(R.id.items_container)).getChildCount());

            intro.findViewById(R.id.button_get_started).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("on to the terms", 2, page(onBoarding));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave the port
            // bound.
            server.stop(0);
        }
    }

    /**
     * Writes the values to a temporary properties file, points Remote Config at it through a
     * system property, resets it and triggers a fetch. The property is cleared only after the
     * looper has idled, so the fetch has already read the file. Every call also checks that
     * agreementLaunchState ends at 2.
     */
    private void remoteValues(String values) throws Exception {
        File file = File.createTempFile("remote-config", ".properties");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(values);
        }
        System.setProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY, file.getPath());
        FirebaseRemoteConfig.getInstance().reset();
        RemoteConfigManager.triggerFetch(app);
        ShadowLooper.idleMainLooper();
        System.clearProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY);
        assertEquals(2, RemoteConfigManager.agreementLaunchState.get());
    }

    /**
     * Fails at once if the launcher start does not hand over to OnBoardingActivity; otherwise it
     * returns the built activity after the looper has idled.
     */
    private OnBoardingActivity launchFromLauncher() {
        Robolectric.buildActivity(ProcessImageActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), started.getComponent().getClassName());
        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return onBoarding;
    }

    private static int page(OnBoardingActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /** Hands the started service intents to the service, as the system does; returns the edge commands. */
    private List<Bundle> deliverServiceCommands() {
        // The loop drains the started-service queue; each command is delivered with start id 1,
        // and the looper idles before the next command so that work the command posted runs in
        // order. Only commands carrying a "bundle" extra are collected.
        List<Bundle> edgeCommands = new ArrayList<>();
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            if (command.getBundleExtra("bundle") != null) {
                edgeCommands.add(command.getBundleExtra("bundle"));
            }
            service.onStartCommand(command, 0, 1);
            ShadowLooper.idleMainLooper();
        }
        return edgeCommands;
    }

    /**
     * getNextStartedActivity removes what it returns, so starts of other activities seen while
     * waiting are discarded. The wait lasts up to ten seconds in 20 ms steps and throws an
     * AssertionError on timeout.
     */
    private Intent awaitStarted(Class<?> activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(activity.getName())) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(activity.getSimpleName() + " not started");
    }
}
