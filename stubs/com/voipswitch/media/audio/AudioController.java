// Stand-in for the maker's audio engine (com.voipswitch.media.audio.AudioController): it only puts
// the phone's audio in call mode on start and back to normal on stop; no media flows.
package com.voipswitch.media.audio;

import android.content.Context;
import android.media.AudioManager;

public class AudioController {

    private final AudioManager audioManager;

    public AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void stop() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
