package com.zalravan.hssb.student.standard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.storage.IStorageManager;
import android.os.storage.VolumeInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.zalravan.hssb.student.standard.data.EtcData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.LoginActivity;
import com.zalravan.hssb.student.standard.ui.NewHomeActivity;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.StorageUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/**
 * The host's part of running the app under Robolectric, as a device would: a supported tablet
 * with the app's permissions granted, the screens the app starts brought up in turn, the main
 * thread's clock moved on while the app waits, and what each screen shows.
 */
public final class Host {

    /** A model of the supported tablets (assets/device). */
    public static final String MODEL = "SM-X200";

    /** The device id the stand-in server's customers are bound to (stubs/server/data/customers.tsv). */
    public static final String DEVICE_ID = "hssb-test-device-01";

    private Host() {
    }

    /** The stand-in server of stubs/server, fresh from its data files (its HTTPS key is trusted: pom.xml). */
    public static StubServer server() {
        return StubServer.start();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device: a supported model (the model name Intro would note), its storage mounted with room to spare, on
     * Wi-Fi, its id,
     * the permissions the app asks for granted.
     */
    public static void device() {
        // freshProcess deletes the app's files, so it has to run before the device id is written
        // below.
        freshProcess();
        if (System.getenv("HOSTLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowBuild.setModel(MODEL);
        ServiceCommon.MODEL_NAME = MODEL;
        Preferences.setDeviceId(app(), DEVICE_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String path : new String[] {StorageUtil.getStorageDirectoryPath(StorageUtil.INTERNAL_STORAGE), ServiceCommon.STORAGE_PATH}) {
            if (path != null) {
                ShadowStatFs.registerStats(path, 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024); // 8 GB free of 16
            }
        }
        // the storage service knows the external storage as the device's emulated volume (StorageManager.getUuidForPath)
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, new IStorageManager.Default() {
            @Override
            public VolumeInfo[] getVolumes(int flags) {
                VolumeInfo emulated = new VolumeInfo("emulated", VolumeInfo.TYPE_EMULATED, null, null);
                // The volume's path is the parent of STORAGE_PATH, so paths under the app's
                // storage resolve to this volume.
                emulated.path = new File(ServiceCommon.STORAGE_PATH).getParentFile().getAbsolutePath();
                return new VolumeInfo[] {emulated};
            }
        });
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_NUMBERS);
    }

    /**
     * Each test runs as a freshly installed app in a new process: the JVM keeps the app's static
     * state and files between tests, so they are put back as a new process and install find them.
     */
    private static void freshProcess() {
        live.clear();
        controllers.clear();
        resultFor.clear();
        services.clear();
        // A fast clock left on by an earlier test must not carry over into this one.
        DeviceClock.quick = false;
        // The database is closed before its files are deleted, so no open handle keeps writing to
        // a deleted file.
        DatabaseUtil.closeInstance();
        StudyData.clear();
        EtcData.clear();
        HttpJSONRequest.mIsStatusRequest = false;
        HttpJSONRequest.mStatusQueue.clear();
        ServiceCommon.IS_EXP = false;
        ServiceCommon.IS_REVIEW = false;
        ServiceCommon.IS_CONTENTS_TEST = false;
        ServiceCommon.IS_GUIDE_SHOWN = false;
        ServiceCommon.IS_BLOB = false;
        ServiceCommon.isEndApp = false;
        ServiceCommon.previousUrl = "";
        ServiceCommon.previousUrlTime = 0;
        ServiceCommon.sameUrlCount = 0;
        ServiceCommon.CUSTOMER_NO = 0;
        ServiceCommon.CUSTOMER_ID = "";
        ServiceCommon.CUSTOMER_PW = "";
        ServiceCommon.CUSTOMER_NAME = "";
        ServiceCommon.EXPERIENCE_CODE = "";
        ServiceCommon.EXP_PROGRAM_INDEX = 0;
        delete(new File(ServiceCommon.DB_PATH).getParentFile().getParentFile());
    }

    /**
     * Children are deleted first because File.delete removes only an empty directory. A missing
     * file has no children and is passed over without error.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The launcher's intent for the app, from its manifest. */
    public static Intent launcherIntent() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return intent;
    }

    /** Brings up the activity that an intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The intent must name a class; an intent with no component fails here.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the screen through create, start and resume, so it is showing when it is
            // returned.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            if (!live.contains(activity)) {
                live.add(activity);
                controllers.put(activity, controller);
            }
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main thread run for a while of its clock, and the app's own threads for as long. */
    public static void run(long millis) {
        // The loop runs at least once, so run(0) still moves the main clock 50 ms. Each round
        // sleeps only about 10 ms of real time, so the main clock can move on faster than real
        // time.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the app, bringing up each of its own screens it starts (and handing a result back to the screen
     * that asked for it) and destroying each one that finished, until a screen of the given class is up
     * or the time is over; returns that screen, or null.
     */
    public static <T extends Activity> T runUntil(Class<T> screen, long timeoutMillis, Screens seen) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            run(100);
            // Results are handed back before finished screens are destroyed: a finished screen
            // that owes a result is kept until its result has gone back.
            returnResults();
            destroyFinished();
            Intent service;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                startService(service);
            }
            // Only one screen is taken per pass, so screens come up in the order they were
            // started.
            ShadowActivity.IntentForResult next = shadowOf(app()).getNextStartedActivityForResult();
            // another app's screen (a launch, a store link) is the system's to start: the intent stays for the test
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(app().getPackageName())) {
                // The caller is taken before start, because once the new screen is live, top()
                // returns it.
                Activity caller = top();
                Activity activity = start(next.intent);
                // A negative request code is a plain start and owes no result.
                if (next.requestCode >= 0 && caller != null) {
                    resultFor.put(activity, new Object[] {caller, next.requestCode});
                }
                if (seen != null) {
                    seen.add(activity);
                }
                if (screen.isInstance(activity)) {
                    return screen.cast(activity);
                }
            }
        }
        return null;
    }

    /** Runs the app until it starts a screen, which is not brought up; returns its intent, or null. */
    public static Intent nextScreen(long timeoutMillis) {
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; ) {
            run(200);
            ShadowActivity.IntentForResult next = shadowOf(app()).getNextStartedActivityForResult();
            // The intent is taken off the queue, so a later runUntil never brings this screen up.
            if (next != null) {
                return next.intent;
            }
        }
        return null;
    }

    /** Runs the app as runUntil does until the condition holds or the time is over; returns whether it holds. */
    public static boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // A condition that already holds returns at once, without running the app. The time is
        // checked only between passes, each of about 100 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            runUntil(Activity.class, 100, null);
        }
        return true;
    }

    /** Another app on the device, with its launcher screen. */
    public static void install(String packageName, String launcherActivity) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, launcherActivity);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private static final List<Activity> live = new ArrayList<Activity>();
    private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers =
            new java.util.HashMap<Activity, ActivityController<? extends Activity>>();
    private static final java.util.Map<Activity, Object[]> resultFor = new java.util.HashMap<Activity, Object[]>();

    private static final java.util.Map<String, ServiceController<? extends Service>> services =
            new java.util.HashMap<String, ServiceController<? extends Service>>();

    /**
     * Starts a service of the app as the system does: created once, then given each start; its
     * binder is what the app's bindService calls get.
     */
    public static Service startService(Intent intent) {
        ServiceController<? extends Service> controller = create(intent);
        // A service that is already running is not created again; only its start is given.
        controller.withIntent(intent).startCommand(0, services.size());
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> create(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
                // onBind is called once, when the service is created; every later bind gets that
                // same binder.
                IBinder binder = controller.get().onBind(intent);
                if (binder != null) {
                    shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return controller;
    }

    /**
     * Binding as the system does it (a test class takes it with @Config(shadows = Host.Binding.class)): a bind
     * creates the service, before connecting, only with BIND_AUTO_CREATE; without it, it connects only to a
     * service already running. Robolectric alone counts every bind as a start, which runUntil then creates.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            if (!services.containsKey(service.getComponent().getClassName())) {
                if ((flags & Context.BIND_AUTO_CREATE) == 0) {
                    return true;
                }
                create(service);
            }
            return super.bindService(service, connection, flags);
        }
    }

    /**
     * Ends the app as the system does with its process: the screens it brought up, last first, and its
     * services are destroyed, so no player or thread of theirs goes on into the next test.
     */
    public static void end() {
        for (int i = live.size() - 1; i >= 0; i--) {
            // Each screen is paused and stopped before it is destroyed, as it would be on a
            // device.
            controllers.get(live.get(i)).pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        live.clear();
        controllers.clear();
        services.clear();
    }

    /**
     * SystemClock as a device has it, for every test (robolectric.properties): a sleep waits that long in
     * real time. Robolectric's clock would move the main thread's time on by it and wake the app's threads
     * at once, so a thread still looping from an earlier test would run the next test's clock on too.
     */
    @Implements(android.os.SystemClock.class)
    public static class DeviceClock extends ShadowPausedSystemClock {
        /** Set by a test that waits out a long timer of the app's: a sleep then only moves the clock on. */
        public static volatile boolean quick;

        @Implementation
        protected static void sleep(long millis) {
            if (quick) {
                // This only moves the paused clock on, without waiting in real time.
                ShadowPausedSystemClock.sleep(millis);
                return;
            }
            long end = System.currentTimeMillis() + millis;
            boolean interrupted = false;
            // The time left is measured again after every wake-up, so an interrupt does not
            // shorten the sleep.
            for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    interrupted = true;     // SystemClock.sleep sleeps on, and leaves the interrupt set
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The screen on top: the last one brought up that is not finishing. */
    public static Activity top() {
        for (int i = live.size() - 1; i >= 0; i--) {
            if (!live.get(i).isFinishing()) {
                return live.get(i);
            }
        }
        return null;
    }

    /** Screens that have finished (and handed back their result) are destroyed, as the system does. */
    private static void destroyFinished() {
        // A copy is iterated because entries are removed along the way.
        for (Activity activity : new ArrayList<Activity>(controllers.keySet())) {
            if (activity.isFinishing() && !resultFor.containsKey(activity)) {
                controllers.remove(activity).pause().stop().destroy();
                live.remove(activity);
            }
        }
    }

    private static void returnResults() {
        for (Activity child : new ArrayList<Activity>(resultFor.keySet())) {
            if (child.isFinishing()) {
                // The entry is removed first, so each result is handed back once, and
                // destroyFinished can then destroy the screen.
                Object[] to = resultFor.remove(child);
                shadowOf((Activity) to[0]).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                        shadowOf(child).getResultIntent());
            }
        }
    }

    /** The stand-in server's first customer (stubs/server/data/customers.tsv). */
    public static final String CUSTOMER_ID = "hana";
    public static final String CUSTOMER_PASSWORD = "hana1234";

    /**
     * Logs the customer in at the login screen, as a user would the first time (agreeing to the
     * use of the device's information), and runs the app through the sync and the download of the
     * day's books until the home screen is up, and the rest of the queue is downloaded; returns it, or null.
     */
    public static NewHomeActivity home(String id, String password) {
        Activity login = start(new Intent(app(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.id_edittext)).setText(id);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        long end = System.currentTimeMillis() + 10000;
        // The agreement dialog is waited for up to 10 s; if it does not show, the login goes on
        // without the confirm click.
        while ((dialog() == null || dialog().findViewById(R.id.btn_confirm) == null) && System.currentTimeMillis() < end) {
            run(100);
        }
        if (dialog() != null && dialog().findViewById(R.id.btn_confirm) != null) {
            dialog().findViewById(R.id.btn_confirm).performClick();
        }
        NewHomeActivity home = runUntil(NewHomeActivity.class, 60000, null);
        if (home != null) {
            // Downloads are drained only once home is up; the test gets null otherwise.
            drainDownloads(30000);
        }
        return home;
    }

    /**
     * Lets the download service work off its queue (download_content) and its tasks end, as the books not needed today go on
     * downloading behind home: a download still running when a test ends would report into the next test's app
     * (the service's agent keeps its service in a static field).
     */
    public static void drainDownloads(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait goes on while download rows remain or any AsyncTask is still working, whichever
        // ends later.
        while ((!DatabaseUtil.getInstance(app()).selectDownloadContent().isEmpty() || tasks.getActiveCount() > 0)
                && System.currentTimeMillis() < end) {
            run(100);
        }
        // This gives callbacks posted by the last tasks time to run on the main thread.
        run(300);
    }

    /**
     * From the home screen, chooses the day's unit as a user would who has seen the guide (the
     * studying button, then the unit in the list), and runs the app until the unit's study data
     * is made (StudyData) and the title paper of its step is started; returns that intent, not
     * brought up, or null.
     */
    public static Intent chooseUnit(NewHomeActivity home) {
        // The guide is turned off before the click, so it does not come up in front of the unit
        // list.
        Preferences.setShowGuide(app(), false);
        home.findViewById(R.id.home_menu_studying).performClick();
        Activity select = runUntil(com.zalravan.hssb.student.standard.ui.StudyBookSelectActivity.class, 20000, null);
        if (select == null) {
            return null;
        }
        android.widget.ListView units = select.findViewById(R.id.book_listview);
        // This one 30 s limit covers both the list filling and the title paper being started.
        long end = System.currentTimeMillis() + 30000;
        while (units.getChildCount() == 0 && System.currentTimeMillis() < end) {
            run(200);
        }
        if (units.getChildCount() == 0) {
            return null;
        }
        units.getChildAt(0).performClick();
        while (System.currentTimeMillis() < end) {
            run(200);
            // The app's queue of started screens is taken one intent at a time; screens other than
            // the title paper are dropped, not brought up.
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().endsWith("TitlePaperActivity")) {
                return next;
            }
        }
        return null;
    }

    /** The rows the app's database holds for a query, as "a|b;c|d;". */
    public static String query(String sql, String... args) {
        // Each query opens its own read-only connection, so it sees what the app has committed,
        // and it closes that connection when done.
        SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = sqlite.rawQuery(sql, args)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // A null column is written as the text "null", so a row (1, NULL) gives
                    // "1|null;".
                    rows.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.append(";");
            }
            return rows.toString();
        } finally {
            sqlite.close();
        }
    }

    /** The texts shown on a screen, top to bottom. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped, together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The dialog showing on top, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at: when it has been dismissed, this gives null even if
        // an older dialog still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Draws a screen as the device shows it into a PNG (the test class needs native graphics). */
    public static File picture(View root, File file) throws IOException {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // The view is measured to exactly the display's size, so the picture has the device's
        // dimensions whatever the view's own layout parameters.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The screens a run went through. */
    public static class Screens {
        public final List<Activity> activities = new ArrayList<Activity>();

        public void add(Activity activity) {
            activities.add(activity);
        }
    }
}
