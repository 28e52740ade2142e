package standin;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for VpnService.Builder on the host (Robolectric), where the platform's builder needs a
 * device. It records the settings and, like the device, establishes a tunnel only for a service
 * whose VPN permission is given (VpnService.prepare gives no intent); the tunnel's descriptor is
 * one end of a pipe. Registered in robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class VpnBuilderStandIn {
    private static final List<String> lastSettings = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    private final List<String> settings = new ArrayList<>();

    /** The settings of the last established tunnel, e.g. "address 10.8.0.2/32". */
    public static synchronized List<String> lastSettings() {
        return new ArrayList<>(lastSettings);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        settings.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        settings.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        settings.add("dns " + address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        settings.add("session " + session);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(service()) != null) {
            return null;
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        synchronized (VpnBuilderStandIn.class) {
            lastSettings.clear();
            lastSettings.addAll(settings);
        }
        return pipe[0];
    }

    /** The service the builder belongs to: Builder is an inner class of VpnService. */
    private Context service() {
        try {
            Field outer = VpnService.Builder.class.getDeclaredField("this$0");
            outer.setAccessible(true);
            return (Context) outer.get(builder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
