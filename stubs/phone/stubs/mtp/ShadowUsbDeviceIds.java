/*
 * Stand-in for the two static calls of android.hardware.usb.UsbDevice that are native in AOSP
 * (libusbhost) and so give 0 and null under Robolectric: getDeviceId(String) and
 * getDeviceName(int). They use AOSP's scheme, /dev/bus/usb/BBB/DDD <-> BBB * 1000 + DDD, so a
 * UsbDevice named "/dev/bus/usb/001/002" has id 1002, and id 1002 names it back.
 * Everything else of UsbDevice is AOSP's own code. Robolectric 4.18 has no shadow of UsbDevice
 * (only of UsbManager, UsbDeviceConnection and UsbRequest), so nothing clashes.
 */
package stubs.mtp;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

@Implements(UsbDevice.class)
public class ShadowUsbDeviceIds {

    private static final String PREFIX = "/dev/bus/usb/";

    /** BBB * 1000 + DDD for "/dev/bus/usb/BBB/DDD"; -1 for any other name. */
    @Implementation
    protected static int getDeviceId(String name) {
        if (name == null || !name.startsWith(PREFIX)) {
            return -1;
        }
        String[] parts = name.substring(PREFIX.length()).split("/");
        if (parts.length != 2) {
            return -1;
        }
        try {
            int bus = Integer.parseInt(parts[0]);
            int dev = Integer.parseInt(parts[1]);
            if (bus < 0 || dev < 0 || dev >= 1000) {
                return -1;
            }
            return bus * 1000 + dev;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "/dev/bus/usb/BBB/DDD" for id BBB * 1000 + DDD. */
    @Implementation
    protected static String getDeviceName(int id) {
        return String.format(Locale.ROOT, PREFIX + "%03d/%03d", id / 1000, id % 1000);
    }
}
