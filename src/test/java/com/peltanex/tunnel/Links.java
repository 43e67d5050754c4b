/*
 * Gives the tests three shared aids. reset clears the static instance field of six library classes
 * by reflection, so no test sees objects an earlier one set up. await polls a condition while
 * moving the main looper's clock and real time forward together. Callback records what the library
 * reports.
 */
package com.peltanex.tunnel;

import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test support: fresh library singletons, waiting on the main looper, a recording DeviceCallback. */
public final class Links {

    public static void reset() {
        for (Class<?> c : new Class<?>[] { HostTransfer.class, AccessoryTransfer.class, TcpRelayManager.class,
                VtpProxy.class, CommandParser.class, StreamParser.class }) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    /** Runs the main looper, its clock going with real time, until cond holds; fails after 10 s. */
    public static void await(String what, BooleanSupplier cond) {
        // The 10 s limit is measured on the wall clock, not on the looper's clock.
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once
        // with nothing run.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real 20 ms sleep gives background threads about the time the looper clock
                // just advanced.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    static class Callback implements UsbApi.DeviceCallback {
        final int mode;
        /**
         * Copy-on-write lists let the test thread read them while callbacks append.
         */
        final List<String> statuses = new CopyOnWriteArrayList<String>();
        final List<Byte> customCommands = new CopyOnWriteArrayList<Byte>();
        final UsbApi.AccessoryInfo info = new UsbApi.AccessoryInfo();

        Callback(int mode) {
            this.mode = mode;
        }

        public void onUSBDeviceStatus(String path, int status) {
            // A null path with status 101 is stored as "null:101", the form VtpLinkTest waits for.
            statuses.add(path + ":" + status);
        }

        public void onCustomCommand(byte code, byte[] data) {
            // Only the command code is kept; the data is dropped.
            customCommands.add(code);
        }

        public int checkDeviceMode(UsbDevice device) {
            return mode;
        }

        public UsbApi.AccessoryInfo getAccessoryInfomation() {
            // Each call returns the same AccessoryInfo object, built once with the callback.
            return info;
        }
    }
}
