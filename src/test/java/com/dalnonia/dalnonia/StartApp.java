/*
 * Runs the app as a single JUnit test. It builds a launch intent from system properties, resolves
 * and starts the activity, follows hand-overs to the app's other activities, taps the requested
 * views, then draws the final screen to a PNG and prints its texts. AndroidProcess installs
 * content providers so they exist before Application.onCreate. Bound services get a BoundOnUse
 * binder that creates the service on first use. Started services are drained after each settle.
 * Both paths share one map of created services. With start.keep, storage is copied in before the
 * lazy application starts and copied back out at the end.
 */
package com.dalnonia.dalnonia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: starts the app as Android starts it on a device, under Robolectric, and
 * shows what is on the screen. It is not part of the test suite (surefire runs it only when named):
 *
 * <pre>
 *   mvn -B -ntp test -Dtest=StartApp                              # the launcher (MAIN/LAUNCHER)
 *   mvn -B -ntp test -Dtest=StartApp -Dstart.activity=.ReminderActivity
 *   mvn -B -ntp test -Dtest=StartApp -Dstart.action=android.intent.action.SEND -Dstart.type=image/png \
 *       -Dstart.extra.android.intent.extra.STREAM=uri:file:///tmp/shot.png
 * </pre>
 *
 * Properties: start.activity (class, or ".Name" in the app's package), start.action,
 * start.category, start.data (a URI), start.type (a MIME type), start.extra.NAME=VALUE (VALUE may
 * start with long:, int:, bool: or uri:, otherwise a string), start.click (view id names, comma
 * separated, tapped in order on what is on the screen), start.keep (a directory that keeps the
 * app's storage from one start to the next, as a device does), start.wait (ms to let the screen
 * settle, default 3000), start.png (default target/start.png), start.tree=true (print every view).
 *
 * <p>As on a device, the process starts with the manifest's providers (before the application's
 * onCreate), the intent is resolved through the package manager, and when the started activity
 * hands over to another one of the app and finishes, that one is shown. Files and pipes are the
 * host's (HostPipes).
 */
@RunWith(StartApp.AndroidProcess.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class})
public class StartApp {

    /** Robolectric, with the manifest's content providers created at process start as Android does. */
    public static class AndroidProcess extends RobolectricTestRunner {
        public AndroidProcess(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            // The setter is invoked reflectively on the runtime class of the sandbox's test
            // environment. It runs before super.beforeTest, which sets up the application for the
            // test.
            Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    // The manifest package. Activity names starting with "." are resolved against it, and only
    // components in it are followed or run as services.
    private static final String PACKAGE = "com.dalnonia.dalnonia";

    @Test
    public void start() throws Exception {
        // When start.keep names an existing directory, its contents are copied into the data
        // directory before the app starts. At the end, that directory is replaced by the app's
        // data.
        String keep = System.getProperty("start.keep");
        // The application is created lazily, so a kept storage is in place before the process starts.
        File dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(PACKAGE + "-dataDir").toFile();
        if (keep != null && new File(keep).isDirectory()) {
            copyTree(new File(keep).toPath(), dataDir.toPath());
        }
        // Asking for the application is what creates it, providers first, after any kept storage
        // is already in place.
        Application app = RuntimeEnvironment.getApplication();
        // Every service in the manifest gets a binder registered for explicit binds by component;
        // the service itself is created only when a bind is first used.
        for (ServiceInfo service : app.getPackageManager().getPackageInfo(PACKAGE, PackageManager.GET_SERVICES).services) {
            ComponentName name = new ComponentName(PACKAGE, service.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
                    new BoundOnUse(name));
        }
        Intent intent = intentFromProperties(app);
        System.out.println("START intent " + intent.toUri(0));
        // The returned activity may be a later one, if the first handed over while settling.
        Activity activity = startActivity(intent);
        String clicks = System.getProperty("start.click", "");
        // Ids are tapped in order. An empty entry, from the default empty property or a trailing
        // comma, is skipped. A missing view stops the taps, so the screen is shown as it was.
        for (String name : clicks.split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            View target = findOnScreen(activity, name.trim());
            if (target == null) {
                System.out.println("START no view '" + name.trim() + "' on the screen");
                break;
            }
            System.out.println("START click " + name.trim());
            target.performClick();
            // A tap may start another activity, so the current activity becomes whatever settle
            // returns.
            activity = settle(activity);
        }
        show(activity);
        if (keep != null) {
            File keepDir = new File(keep);
            // The directory is deleted first, so files the app removed during the run do not
            // survive in the kept copy.
            deleteTree(keepDir.toPath());
            copyTree(new File(app.getApplicationInfo().dataDir).toPath(), keepDir.toPath());
            System.out.println("START storage kept in " + keepDir.getAbsolutePath());
        }
    }

    static Intent intentFromProperties(Application app) {
        Intent intent = new Intent();
        String action = System.getProperty("start.action");
        String activityName = System.getProperty("start.activity");
        // With neither property, the launcher entry is found the way a device launcher finds it.
        // With only start.activity, no action is set and the component alone picks the activity.
        if (action == null && activityName == null) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else if (action != null) {
            intent.setAction(action);
        }
        String category = System.getProperty("start.category");
        if (category != null) {
            intent.addCategory(category);
        }
        String data = System.getProperty("start.data");
        String type = System.getProperty("start.type");
        // setData and setType each clear the other, so when both are given they must go through
        // setDataAndType.
        if (data != null && type != null) {
            intent.setDataAndType(Uri.parse(data), type);
        } else if (data != null) {
            intent.setData(Uri.parse(data));
        } else if (type != null) {
            intent.setType(type);
        }
        // Each start.extra.NAME property becomes an extra called NAME; for example,
        // start.extra.count=int:3 gives an int extra count of 3.
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            String key = String.valueOf(property.getKey());
            if (key.startsWith("start.extra.")) {
                putExtra(intent, key.substring("start.extra.".length()), String.valueOf(property.getValue()));
            }
        }
        if (activityName != null) {
            // A name like .ReminderActivity becomes com.dalnonia.dalnonia.ReminderActivity, and
            // the component's package is the application's package.
            intent.setComponent(new ComponentName(app.getPackageName(),
                    activityName.startsWith(".") ? PACKAGE + activityName : activityName));
        } else {
            // Without an explicit activity, resolution is limited to this app, so an intent such
            // as SEND cannot resolve to another package.
            intent.setPackage(app.getPackageName());
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            if (resolved == null) {
                // The run fails when no activity of the app matches the action, category, data and
                // type built above.
                throw new AssertionError("no activity of the app takes " + intent);
            }
            intent.setComponent(resolved.getComponentInfo().getComponentName());
        }
        return intent;
    }

    static void putExtra(Intent intent, String name, String value) {
        // The prefix picks the extra's type and is cut off before parsing: long: is 5 characters,
        // so long:42 stores the long 42. A malformed number throws NumberFormatException and ends
        // the run. bool: gives true only for "true" in any case. Any value without a known prefix
        // stays a string.
        if (value.startsWith("long:")) {
            intent.putExtra(name, Long.parseLong(value.substring(5)));
        } else if (value.startsWith("int:")) {
            intent.putExtra(name, Integer.parseInt(value.substring(4)));
        } else if (value.startsWith("bool:")) {
            intent.putExtra(name, Boolean.parseBoolean(value.substring(5)));
        } else if (value.startsWith("uri:")) {
            intent.putExtra(name, Uri.parse(value.substring(4)));
        } else {
            intent.putExtra(name, value);
        }
    }

    @SuppressWarnings("unchecked")
    static Activity startActivity(Intent intent) throws Exception {
        // The component's class is loaded by name, and the unchecked cast assumes it is an
        // Activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("START activity " + type.getName());
        // setup runs create, start, postCreate, resume and visible, so the view tree exists before
        // settling.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        return settle(activity);
    }

    /** Lets the screen settle; an activity that finishes after starting another of the app hands over to it. */
    static Activity settle(Activity activity) throws Exception {
        // Settling always takes the full start.wait time, 3000 ms by default. It idles the main
        // looper 20 ms at a time, with 10 ms sleeps of real time between rounds for background
        // threads.
        long end = System.currentTimeMillis() + Long.getLong("start.wait", 3000L);
        View decor = activity.getWindow().getDecorView();
        Bitmap frame = null;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // A frame is drawn, as on a device, so that animations drawn by their views (a pager's page change) go on.
            if (frame == null && decor.getWidth() > 0) frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // The frame bitmap is made once the decor has been laid out, and drawing stops when
            // the activity is finishing.
            if (frame != null && !activity.isFinishing()) decor.draw(new Canvas(frame));
            Thread.sleep(10);
        }
        // Services started during the wait run their commands before the hand-over check.
        runStartedServices();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            // Starts recorded on the application's shadow are checked when the activity's shadow
            // has none.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next != null) {
            System.out.println("START started " + next.toUri(0));
        }
        // Only a finishing activity that started an explicit component of this package hands over.
        // An intent to another app, or one started while the first activity stays open, is only
        // printed. A hand-over settles again, so chains of screens are followed.
        if (next != null && activity.isFinishing() && next.getComponent() != null
                && next.getComponent().getPackageName().equals(PACKAGE)) {
            return startActivity(next);
        }
        return activity;
    }

    // Created services by class name, shared by runStartedServices and BoundOnUse, so a started
    // and a bound use of one service reach the same instance.
    private static final Map<String, Service> services = new HashMap<>();
    // Incremented before each onStartCommand, so the first command gets start id 1.
    private static int startId = 0;

    /** The app's service, created as Android creates it on its first start or bind. */
    @SuppressWarnings("unchecked")
    static Service service(ComponentName name, Intent intent) throws ClassNotFoundException {
        // The service is put in the map before create runs, so a start or bind reached from its
        // own onCreate gets this instance instead of building a second one.
        Service service = services.get(name.getClassName());
        if (service == null) {
            System.out.println("START service " + name.getClassName());
            org.robolectric.android.controller.ServiceController<? extends Service> controller =
                    Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent);
            service = controller.get();
            services.put(name.getClassName(), service);
            controller.create();
        }
        return service;
    }

    /** Services the app started run their command, as on a device. */
    static void runStartedServices() {
        Intent started;
        // Drains every recorded start, including starts made by commands run in this loop; starts
        // for other packages are dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(PACKAGE)) {
                continue;
            }
            try {
                System.out.println("START service command " + started.toUri(0));
                service(started.getComponent(), started).onStartCommand(started, 0, ++startId);
            } catch (Exception | Error e) {
                System.out.println("START service " + started.getComponent().getClassName() + " failed: " + e);
            }
            // Idling after each command lets the work it posted run before the next start is
            // taken.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The binder a bind to the app's service gets: the service is created when it is first used. */
    static final class BoundOnUse extends Binder {
        private final ComponentName name;
        /**
         * The service's own binder, taken from onBind on the first transaction and reused
         * afterwards.
         */
        private IBinder binder;

        BoundOnUse(ComponentName name) {
            this.name = name;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Binding never creates the service; only the first call through the registered binder
            // does.
            if (binder == null) {
                Intent bind = new Intent().setComponent(name);
                try {
                    binder = service(name, bind).onBind(bind);
                } catch (ClassNotFoundException | RuntimeException e) {
                    System.out.println("START bind " + name.getClassName() + " failed: " + e);
                    // Failures reach the caller as a RemoteException, the way a failed remote call
                    // would.
                    throw new RemoteException(e.toString());
                }
            }
            // The parcel is rewound to position 0, so the forwarded binder reads the data from its
            // start.
            data.setDataPosition(0);
            return binder.transact(code, data, reply, flags);
        }
    }

    static View findOnScreen(Activity activity, String idName) {
        // Ids are looked up in the app first, then among the platform's ids. An unknown name
        // leaves id 0, and the search then returns only a view whose id is 0.
        int id = activity.getResources().getIdentifier(idName, "id", PACKAGE);
        if (id == 0) {
            id = activity.getResources().getIdentifier(idName, "id", "android");
        }
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Each showing dialog is inserted at the front, so the last one shown is searched
                // first and the activity last. A tap therefore goes to the topmost window that has
                // the id.
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View found = findVisible(root, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View findVisible(View view, int id) {
        // A hidden view prunes its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        // The id must match and some part of the view must be on screen; the first match in
        // depth-first order wins.
        if (view.getId() == id && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findVisible(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes the screen (the activity and the dialogs over it) as a PNG and prints its texts. */
    static void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap is at least 1x1, since createBitmap throws for a zero size when the decor was
        // never laid out.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        System.out.println("START screen " + activity.getClass().getName() + " " + root.getWidth() + "x" + root.getHeight());
        if (Boolean.getBoolean("start.tree")) {
            printTree(root, "");
        }
        printTexts(root);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            View window = dialog.getWindow().getDecorView();
            // Each showing dialog first dims everything drawn so far with translucent black, then
            // is drawn centred. On a 1080-wide screen, a 900-wide dialog gets a left offset of
            // (1080 - 900) / 2 = 90.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate(Math.max(0, (root.getWidth() - window.getWidth()) / 2f),
                    Math.max(0, (root.getHeight() - window.getHeight()) / 2f));
            window.draw(canvas);
            canvas.restore();
            System.out.println("START dialog " + dialog.getClass().getSimpleName());
            printTexts(window);
        }
        // The path is relative to the working directory, and missing parent directories are
        // created.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        if (png.getParentFile() != null) {
            png.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START png " + png.getAbsolutePath());
    }

    static void printTexts(View view) {
        // Hidden views and their subtrees are skipped, as are views with no visible area.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // safeName gives "" when the id has no resource name, so such a view prints without a
        // label.
        String id = view.getId() == View.NO_ID || view.getId() == 0 ? "" : safeName(view);
        // Views with text print their text. Otherwise only clickable views with a named id are
        // listed, which are the names start.click accepts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("START text " + (id.isEmpty() ? "" : id + ": ") + ((TextView) view).getText());
        } else if (view.isClickable() && !id.isEmpty()) {
            System.out.println("START clickable " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** With -Dstart.tree=true: every view of the screen, for finding the ids to click. */
    static void printTree(View view, String indent) {
        Rect onScreen = new Rect();
        // Unlike printTexts, this prints every view, hidden or not, with its on-screen rectangle
        // or the word off-screen.
        boolean visible = view.getGlobalVisibleRect(onScreen);
        System.out.println("START tree " + indent + view.getClass().getSimpleName() + " " + safeName(view)
                + (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible")
                + (visible ? " " + onScreen.toShortString() : " off-screen")
                + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : ""));
        // Children of gone or invisible groups are not listed.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTree(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    static String safeName(View view) {
        try {
            // An id with no resource entry throws Resources.NotFoundException, which becomes an
            // empty name.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        // Files.walk gives each directory before its contents, so target directories exist before
        // files are copied in. Existing files are overwritten, and extra files in the target are
        // kept.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string, so source and target may belong to
                // different file systems.
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path path) throws IOException {
        // A missing directory leaves nothing to delete.
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order puts every entry before its parent, so each directory is already empty
            // when it is deleted.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
