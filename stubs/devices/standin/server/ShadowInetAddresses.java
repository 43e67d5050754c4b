/*
 * For runs and tests: InetAddresses.isNumericAddress as Android answers it, true only for an IPv4
 * or IPv6 literal. Robolectric's answers true for any name that resolves, such as localhost, which
 * would make the OSS client take the OSS stand-in's host name for an IP address.
 */
package standin.server;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InetAddresses.class)
public class ShadowInetAddresses {

    @Implementation
    protected static boolean isNumericAddress(String address) {
        return address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.matches("\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*\\]?");
    }
}
