/*
 * Stand-in for the accessory side of UsbManager, for runs and tests: openAccessory connects the
 * attached AccessoryPeer instead of Robolectric's plain file.
 */
package standin.usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;

@Implements(UsbManager.class)
public class ShadowAccessoryUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        try {
            return AccessoryPeer.sCurrent.open();
        } catch (IOException e) {
            return null;
        }
    }
}
