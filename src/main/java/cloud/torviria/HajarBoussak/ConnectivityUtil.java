package cloud.torviria.HajarBoussak;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network and storage checks that need no Context.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /** True when a network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            // getNetworkInterfaces may return null when the device has no interfaces, hence the
            // check below.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface ni : Collections.list(interfaces)) {
                    // Loopback is up on nearly every device, so without this test a device with no
                    // network would still count as online.
                    if (ni.isUp() && !ni.isLoopback())
                        return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to read: no network
        }
        return false;
    }

    /** True when the external storage is mounted read-write. */
    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED_READ_ONLY does not match, so read-only storage counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
