/*
 * A single, eagerly built instance. init must set its audio manager before performAudioFeedback,
 * which reads it without a null check; release clears it again.
 */
package com.android.inputmethod.latin;

import android.content.Context;
import android.media.AudioManager;

/**
 * Key feedback: the click sound of a typed key, by kind of key, when the ringer is normal.
 */
public final class KeyFeedback {
    public static final int CODE_DELETE = -5;

    private static final KeyFeedback instance = new KeyFeedback();

    private AudioManager audioManager;

    private KeyFeedback() {
    }

    public static void init(Context context) {
        // The application context keeps the service from holding on to a shorter-lived context.
        instance.audioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    public static KeyFeedback getInstance() {
        return instance;
    }

    public void performAudioFeedback(int code) {
        // Silent and vibrate ringer modes play nothing.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        final int sound;
        switch (code) {
            case CODE_DELETE:
                sound = AudioManager.FX_KEYPRESS_DELETE;
                break;
            // Char labels compare as their int codes, so a return key sends 10 and the space bar
            // 32.
            case '\n':
                sound = AudioManager.FX_KEYPRESS_RETURN;
                break;
            case ' ':
                sound = AudioManager.FX_KEYPRESS_SPACEBAR;
                break;
            default:
                // Every other code, letters included, plays the standard click.
                sound = AudioManager.FX_KEYPRESS_STANDARD;
        }
        audioManager.playSoundEffect(sound);
    }

    /** Drops the audio manager; {@link #init(Context)} gets it again. */
    public void release() {
        audioManager = null;
    }
}
