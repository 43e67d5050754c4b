/*
 * Stand-in for a phone with Google services, for the runs and tests that want one: a shadow of
 * GoogleApiAvailability that answers SUCCESS. Use it with
 * @Config(shadows = ShadowGoogleServices.class, instrumentedPackages = "com.google.android.gms.common").
 */
package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
