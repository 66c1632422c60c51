package com.android.inputmethod.c;

import android.content.Context;
import android.media.AudioManager;

/**
 * Key feedback: the click sound of a typed key, by kind of key, when the ringer is normal.
 */
public final class a_2 {
    public static final int CODE_DELETE = -5;

    private static final a_2 instance = new a_2();

    private AudioManager audioManager;

    private a_2() {
    }

    public static void ʻ(Context context) {
        instance.audioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    public static a_2 ʻ() {
        return instance;
    }

    public void ʻ(int code) {
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        final int sound;
        switch (code) {
            case CODE_DELETE:
                sound = AudioManager.FX_KEYPRESS_DELETE;
                break;
            case '\n':
                sound = AudioManager.FX_KEYPRESS_RETURN;
                break;
            case ' ':
                sound = AudioManager.FX_KEYPRESS_SPACEBAR;
                break;
            default:
                sound = AudioManager.FX_KEYPRESS_STANDARD;
        }
        audioManager.playSoundEffect(sound);
    }

    /** Drops the audio manager; {@link #ʻ(Context)} gets it again. */
    public void ʼ() {
        audioManager = null;
    }
}
