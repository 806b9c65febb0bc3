// Host stand-in (test side): the part of an Android device that Robolectric leaves out. It starts the
// activities and services the app asks for, keeps the activity stack, hands results back, and runs the
// main looper in step with the real clock so that network threads and timers meet the UI.
package placechat.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DeviceHost {

    private static volatile DeviceHost current;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<Entry>();
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    private final Map<String, IBinder> binders = new HashMap<String, IBinder>();
    /** Intents for activities of other apps (camera, gallery, store, browser), newest last. */
    public final List<ShadowActivity.IntentForResult> outside = new ArrayList<ShadowActivity.IntentForResult>();
    /** Services of other apps on the device, by the action that binds them (e.g. the store's billing). */
    private final Map<String, Class<? extends Service>> outsideServices = new HashMap<String, Class<? extends Service>>();
    /** The activity the Home key sent to the background while the launcher is on top, or null. */
    private Entry backgrounded;
    private int startId;
    private int steps;
    private android.graphics.Bitmap frame;

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;
        final Intent intent;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    public DeviceHost() {
        current = this;
        // View animations start and end on the frames drawn below, as on a device (the app waits for
        // View.onAnimationStart/End); Robolectric's own runner would start them unseen.
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        // Frames come as the clock moves (each step), as on a device; unpaused, Robolectric moves the clock
        // on every frame request, so an endless property animation (nineoldandroids) never lets a step end.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // A new device runs no animators yet: nineoldandroids keeps running ones in static lists of the main
        // thread, whose frame message an earlier run's looper reset dropped, so leftovers would stop them all.
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        // The clock is set from the network, a phone's default (Twitter sign-in checks it).
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);
        // Android reads Settings.System.AUTO_TIME from Global; Robolectric keeps the two apart.
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.AUTO_TIME, 1);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
        outsideServices.put("com.android.vending.billing.InAppBillingService.BIND",
                com.android.vending.billing.BillingServiceStandIn.class);
    }

    public static DeviceHost current() {
        return current;
    }

    /** Starts the app the way the launcher does: the manifest's MAIN/LAUNCHER activity. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent, null, -1);
    }

    /** Starts an activity from outside the app with this intent, as a tapped notification's PendingIntent does. */
    public Activity launch(Intent intent) {
        return start(intent, null, -1);
    }

    /** The Home key: the top activity is paused and stopped, and the launcher's task becomes the running one. */
    public void home() {
        backgrounded = stack.get(stack.size() - 1);
        backgrounded.controller.pause().stop();
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(launcher));
    }

    /** The device switched off after a run: every activity is destroyed and every service stopped, so no part of the app runs on into the next run. */
    public void shutdown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                destroy(stack.get(i));
            } catch (RuntimeException ignored) {
                // the run is over; what the app does on the way down is not under test
            }
        }
        for (String name : new ArrayList<String>(services.keySet())) {
            try {
                destroyService(name);
            } catch (RuntimeException ignored) {
                // as above
            }
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity a = top();
        return type.isInstance(a) ? (T) a : null;
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : type.cast(c.get());
    }

    /** Runs the device for the given real time, the main looper's clock moving with it. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step();
    }

    /** Runs until the condition holds; fails after timeoutMillis. */
    public void runUntil(String what, long timeoutMillis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                step();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs until an activity of the type is on top, and returns it. */
    public <T extends Activity> T runUntilTop(final Class<T> type, long timeoutMillis) {
        runUntil(type.getSimpleName() + " on top", timeoutMillis, new Callable<Boolean>() {
            public Boolean call() {
                return top(type) != null;
            }
        });
        return top(type);
    }

    public void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        dispatch();
        if (++steps % 5 == 0) drawFrame();
    }

    /** Draws the top window, as the screen does every frame; view animations start and run on draws. */
    private void drawFrame() {
        Activity a = top();
        if (a == null || a.getWindow() == null) return;
        android.view.View root = a.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
            frame = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        }
        setDrawingTime(root, android.os.SystemClock.uptimeMillis());
        root.draw(new android.graphics.Canvas(frame));
    }

    /** The frame's time, which view animations read (the device's renderer sets it on each frame). */
    private static void setDrawingTime(android.view.View root, long now) {
        try {
            java.lang.reflect.Field attachInfoField = android.view.View.class.getDeclaredField("mAttachInfo");
            attachInfoField.setAccessible(true);
            Object attachInfo = attachInfoField.get(root);
            if (attachInfo == null) return;
            java.lang.reflect.Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attachInfo, now);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Hands a result to the activity that asked another app (camera, gallery, …) for one. */
    public void answerOutside(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        outside.remove(request);
        Activity a = top();
        Shadows.shadowOf(a).receiveResult(request.intent, resultCode, data);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void dispatch() {
        ShadowActivity.IntentForResult next;
        while ((next = nextStarted()) != null) {
            Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            start(next.intent, caller, next.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).controller.get().isFinishing()) finish(stack.get(i));
        }
        for (Map.Entry<String, ServiceController<? extends Service>> s : new ArrayList<Map.Entry<String, ServiceController<? extends Service>>>(services.entrySet())) {
            ShadowService shadow = Shadow.extract(s.getValue().get());
            if (shadow.isStoppedBySelf()) destroyService(s.getKey());
        }
    }

    private ShadowActivity.IntentForResult nextStarted() {
        try {
            Object si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Method forResult = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            Method plain = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivity");
            forResult.setAccessible(true);
            plain.setAccessible(true);
            ShadowActivity.IntentForResult next = (ShadowActivity.IntentForResult) forResult.invoke(si);
            if (next != null) plain.invoke(si);
            return next;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Activity start(Intent intent, Entry caller, int requestCode) {
        ComponentName component = resolveActivity(intent);
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            outside.add(new ShadowActivity.IntentForResult(intent, requestCode));
            return null;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry e : new ArrayList<Entry>(stack)) destroy(e);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass().getName().equals(component.getClassName())) {
                    for (int j = stack.size() - 1; j > i; j--) destroy(stack.get(j));
                    Entry same = stack.get(i);
                    same.controller.newIntent(intent);
                    same.controller.resume();
                    return same.controller.get();
                }
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            Intent explicit = delivered(new Intent(intent).setComponent(component));
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
                if (!below.get().isFinishing() && stack.get(stack.size() - 1) != backgrounded) below.pause().stop();
            }
            if (backgrounded != null) {
                backgrounded = null;
                Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                        .setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, explicit);
            stack.add(new Entry(controller, requestCode >= 0 ? caller : null, requestCode, explicit));
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The intent as the started activity gets it: written to a parcel and read back, so its extras are copies. */
    private static Intent delivered(Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private ComponentName resolveActivity(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) return null;
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private void finish(Entry e) {
        boolean wasTop = stack.indexOf(e) == stack.size() - 1;
        Activity a = e.controller.get();
        ShadowActivity shadow = Shadows.shadowOf(a);
        destroy(e);
        // As the system does: the activity below restarts, gets the result, then resumes.
        ActivityController<? extends Activity> below = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1).controller : null;
        if (below != null) below.restart();
        if (e.caller != null && stack.contains(e.caller)) {
            Shadows.shadowOf(e.caller.controller.get()).receiveResult(e.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (below != null) below.resume();
    }

    private void destroy(Entry e) {
        stack.remove(e);
        ActivityController<? extends Activity> c = e.controller;
        try {
            c.pause();
        } catch (RuntimeException ignored) {
            // already paused
        }
        try {
            c.stop();
        } catch (RuntimeException ignored) {
            // already stopped
        }
        c.destroy();
    }

    // --- services ---

    ComponentName startService(final Intent intent) {
        final ServiceController<? extends Service> c = ensureService(intent);
        if (c == null) return null;
        final int id = ++startId;
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (services.containsValue(c)) c.get().onStartCommand(intent, 0, id);
            }
        });
        return new ComponentName(app, c.get().getClass());
    }

    boolean stopService(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null || !services.containsKey(cn.getClassName())) return false;
        // As on a device, the service stops now and its onDestroy runs later on the main thread, not inside
        // the caller (Robolectric's controller would run the looper there, e.g. inside a receiver's onReceive).
        final Service stopped = services.remove(cn.getClassName()).get();
        binders.remove(cn.getClassName());
        publishRunningServices();
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                stopped.onDestroy();
            }
        });
        return true;
    }

    void prepareBind(Intent intent) {
        ServiceController<? extends Service> c = ensureService(intent);
        if (c == null) return;
        String name = c.get().getClass().getName();
        IBinder binder = binders.get(name);
        if (binder == null) {
            binder = c.get().onBind(intent);
            binders.put(name, binder);
        }
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, name), binder);
    }

    private ServiceController<? extends Service> ensureService(Intent intent) {
        ComponentName cn = intent.getComponent();
        String name;
        if (cn != null) {
            name = cn.getClassName();
        } else if (outsideServices.containsKey(intent.getAction())) {
            name = outsideServices.get(intent.getAction()).getName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null) return null;
            name = info.serviceInfo.name;
        }
        ServiceController<? extends Service> c = services.get(name);
        if (c != null) return c;
        try {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            c = Robolectric.buildService(type, intent);
            services.put(name, c);
            publishRunningServices();
            c.create();
            return c;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void destroyService(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        binders.remove(name);
        publishRunningServices();
        if (c != null) c.destroy();
    }

    /** What ActivityManager.getRunningServices reports: the services running now (the app checks it before starting one). */
    private void publishRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            info.started = true;
            running.add(info);
        }
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * The device's media store, as far as the framework uses it: an intent for the camera that names a
     * file:// output (apps targeting below Android 11) has that file scanned into a content:// address,
     * and whoever writes or reads that address reaches the file.
     */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        private int scanned;

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            if (!"scan_file".equals(method)) return null;
            final java.io.File file = new java.io.File(arg);
            android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/" + (++scanned));
            org.robolectric.shadows.ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
            resolver.registerOutputStreamSupplier(uri, new java.util.function.Supplier<java.io.OutputStream>() {
                public java.io.OutputStream get() {
                    try {
                        return new java.io.FileOutputStream(file);
                    } catch (java.io.FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            resolver.registerInputStreamSupplier(uri, new java.util.function.Supplier<java.io.InputStream>() {
                public java.io.InputStream get() {
                    try {
                        return new java.io.FileInputStream(file);
                    } catch (java.io.FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }
}
