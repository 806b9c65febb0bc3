// Host stand-in (test side): the part of an Android device that Robolectric leaves out. It starts the
// activities and services the app asks for, keeps the activity stack, hands results back, and runs the
// main looper in step with the real clock so that network threads and timers meet the UI.
package placechat.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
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
        root.draw(new android.graphics.Canvas(frame));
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
            Intent explicit = new Intent(intent).setComponent(component);
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
                if (!below.get().isFinishing()) below.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, explicit);
            stack.add(new Entry(controller, requestCode >= 0 ? caller : null, requestCode, explicit));
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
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
        if (e.caller != null && stack.contains(e.caller)) {
            Shadows.shadowOf(e.caller.controller.get()).receiveResult(e.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.restart().resume();
        }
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
        destroyService(cn.getClassName());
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
            c.create();
            return c;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void destroyService(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        binders.remove(name);
        if (c != null) c.destroy();
    }
}
