/*
 * Plays a generated sine tone once through the music stream and frees the player when it ends.
 */
package util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ToneUtil {

    /** Plays a sine tone of the given pitch and length, as 16-bit mono PCM. */
    public static void playTone(double frequency, double seconds, int sampleRate) {
        // Half a second at 44100 Hz gives 22050 samples.
        int count = (int) (seconds * sampleRate);
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) (Math.sin(2 * Math.PI * frequency * i / sampleRate) * Short.MAX_VALUE);
        }
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, count * 2, AudioTrack.MODE_STATIC);
        track.write(samples, 0, count);
        // The marker on the last frame fires when playback ends, and the listener then releases
        // the track.
        track.setNotificationMarkerPosition(count);
        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack t) {
                t.release();
            }

            @Override
            public void onPeriodicNotification(AudioTrack t) {
            }
        });
        track.play();
    }
}
