// Host stand-in (test side): makes startService/stopService/bindService reach DeviceHost, as a device's system would.
package placechat.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        // Unlike Android's ContextImpl, which passes every start to the system, this asks the
        // current DeviceHost first and uses Robolectric's shadow only when there is no host or it
        // returns null.
        DeviceHost host = DeviceHost.current();
        ComponentName started = host == null ? null : host.startService(service);
        return started != null ? started : super.startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        DeviceHost host = DeviceHost.current();
        if (host != null && host.stopService(service)) return true;
        return super.stopService(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        DeviceHost host = DeviceHost.current();
        // Binding still ends in Robolectric's shadow; DeviceHost only gets prepareBind first.
        if (host != null) host.prepareBind(service);
        return super.bindService(service, conn, flags);
    }
}
