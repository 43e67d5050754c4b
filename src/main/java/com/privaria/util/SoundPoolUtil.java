/*
 * Plays the system camera sounds for the shutter and for the start and stop of recording, all
 * through one shared MediaActionSound.
 */
package com.privaria.util;

import android.media.MediaActionSound;

/** The shutter and recording sounds, the system's camera sounds. */
public class SoundPoolUtil {
    private static MediaActionSound sSound;

    private static void play(int sound) {
        // Created on the first play and then kept for the life of the process; it is never
        // released.
        if (sSound == null) {
            sSound = new MediaActionSound();
        }
        sSound.play(sound);
    }

    public static void playSound4Takepicture() {
        play(MediaActionSound.SHUTTER_CLICK);
    }

    public static void playSound4Record() {
        play(MediaActionSound.START_VIDEO_RECORDING);
    }

    public static void playSound4StopRecord() {
        play(MediaActionSound.STOP_VIDEO_RECORDING);
    }
}
