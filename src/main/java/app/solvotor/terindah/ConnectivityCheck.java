package app.solvotor.terindah;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether the device is online, asked where no Context reaches.
 */
final class ConnectivityCheck {

    private ConnectivityCheck() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces are found, and that counts
            // as offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface being up says nothing of whether any remote host can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is only logged and reads as offline.
            e.printStackTrace();
        }
        return false;
    }
}
