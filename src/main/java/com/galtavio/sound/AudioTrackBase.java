/*
 * Builds the Android AudioTrack that each player subclass plays through, by trying format
 * combinations until one yields a usable track. setAudioTrack starts with the decoded sound's own
 * sample rate and channel layout and falls back through standard rates, 16-bit then 8-bit PCM, and
 * stereo then mono. For each attempt, buildAudioTrack constructs the track in the field, using the
 * builder API on Android M and later and the stream-type constructor before that. Subclasses call
 * setAudioTrack from their init and then drive the shared audioTrack field.
 */
package com.galtavio.sound;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;

public abstract class AudioTrackBase {
    /**
     * Stays null until buildAudioTrack first runs; subclasses read and write it directly.
     */
    protected AudioTrack audioTrack;

    protected AudioTrackBase() {
        this.audioTrack = null;
    }

    @SuppressWarnings("unused")
    public abstract boolean init();

    @SuppressWarnings({"unused", "SameParameterValue"})
    public abstract void play();

    @SuppressWarnings("unused")
    public abstract void setVolume(float volume);

    @SuppressWarnings("unused")
    public abstract void stop();

    @SuppressWarnings("unused")
    public abstract void release();

    @SuppressWarnings("unused")
    public abstract boolean isPlaying();

    /**
     * mediaFormat is the format of the decoded sound: its sample rate and channel count are tried
     * first, so the sound plays at its own speed and pitch.
     */
    @SuppressWarnings("SameParameterValue")
    protected boolean setAudioTrack(int mode, Integer bufferSizeInBytes, MediaFormat mediaFormat) {
        // A channel count of 1 maps to mono; any other count, including 6, maps to stereo. The
        // cast to short holds the constant's value unchanged.
        short channels = (short) (mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
        // There are up to 6 rates, 2 encodings and 3 channel settings, so at most 36 attempts. The
        // first usable combination wins, which puts the file's own rate and layout ahead of the
        // fallbacks.
        for (int sampleRate : new int[]{mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), 44100, 32000, 22050, 11025, 8000}) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{channels, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.CHANNEL_OUT_MONO}) {
                    try {
                        int minBufferSize = -1;
                        if (bufferSizeInBytes == null) {
                            minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                            // When no size is given, a combination the device rejects is skipped
                            // without building a track.
                            if (minBufferSize == AudioTrack.ERROR_BAD_VALUE || minBufferSize == AudioTrack.ERROR) {
                                continue;
                            }
                            buildAudioTrack(sampleRate, audioFormat, channelConfig, minBufferSize, mode);
                        } else {
                            buildAudioTrack(sampleRate, audioFormat, channelConfig, bufferSizeInBytes, mode);
                        }
                        // A static-mode track reports STATE_NO_STATIC_DATA until its data is
                        // written, so that state also counts as success.
                        if (audioTrack != null && (audioTrack.getState() == AudioTrack.STATE_INITIALIZED
                                || audioTrack.getState() == AudioTrack.STATE_NO_STATIC_DATA))
                            return true;
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
        // Reached only after every combination either threw or left the track uninitialized.
        return false;
    }

    private void buildAudioTrack(int sampleRate, short audioFormat, short channelConfig, int bufferSizeInBytes, int mode) {
        // Both branches use the same rate, encoding, channel mask, buffer size and transfer mode,
        // with media usage on the music stream.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(audioFormat)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig)
                            .build())
                    .setTransferMode(mode)
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .build();
            return;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSizeInBytes, mode);
    }
}
