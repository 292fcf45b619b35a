/*
 * Plays an AAC track from a raw resource or a file path without end. A MediaCodec decodes it
 * asynchronously on a handler thread, and a playback thread writes the decoded PCM to a streaming
 * AudioTrack. The decoder's output callback gathers PCM into chunks of at least 64 KiB and puts
 * them on a bounded queue, and the playback thread takes chunks from that queue. When the decoder
 * reports end of stream, it is flushed and restarted, and the extractor seeks back to the start,
 * so decoding loops. init must succeed before play, because play starts the codec that init
 * configures. stop only raises a flag, and the playback thread then releases everything.
 */
package com.galtavio.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

@RequiresApi(api = Build.VERSION_CODES.M)
public class LoopingStreamPlayer extends AudioTrackBase {
    /**
     * stop writes this on the caller's thread and the playback thread reads it, so it is volatile.
     */
    private volatile boolean     stopped;
    /**
     * 0x10000 is 65536 bytes. A chunk can exceed it by up to one decoder output buffer.
     */
    private static final int     AUDIO_TRACK_MIN_DATA_SIZE       = 0x10000;
    /**
     * Once 32 chunks are waiting, put blocks the codec's handler thread, so decoding runs at most
     * about 32 chunks ahead of playback.
     */
    private static final int     AUDIO_TRACK_DATA_QUEUE_CAPACITY = 32;
    private static final String  M4A_MIME_TYPE                   = "audio/mp4a-latm";

    private Context              context;
    private MediaExtractor       mediaExtractor;
    private MediaCodec           mediaCodec;
    private MediaFormat          mediaFormat;
    /**
     * setupMediaCodec passes this thread's handler to the codec, so the codec callbacks run on it.
     * The playback thread quits it during teardown.
     */
    private MediaCodedHandlerThread mediaCodedHandlerThread;

    /**
     * -1 means init found no audio/mp4a-latm track.
     */
    private int                  audioTrackIndex;
    private String               mime;
    private String               filepath;

    /**
     * The codec's output callback produces into this queue and the playback thread consumes from
     * it.
     */
    private ArrayBlockingQueue<AudioTrackChunk> audioTrackDataQueue = new ArrayBlockingQueue<>(AUDIO_TRACK_DATA_QUEUE_CAPACITY);

    private class AudioTrackChunk {
        byte[] chunk;

        AudioTrackChunk(byte[] buffer){
            this.chunk = buffer;
        }
    }

    public LoopingStreamPlayer(Context context, String filepath) {
        super();
        this.context = context;
        this.audioTrackIndex = -1;
        this.filepath = filepath;
        this.stopped = false;
        // The extractor is created once per player, so init expects a fresh instance.
        this.mediaExtractor = new MediaExtractor();
        mediaCodedHandlerThread = new MediaCodedHandlerThread("LoopingStreamPlayer:MediaCodedHandlerThread:" + filepath);
    }

    public boolean init() {
        try {
            // A name without a slash is looked up as a raw resource of the app's package, and
            // anything else is opened as a path.
            if (filepath.indexOf("/") == -1) {
                int fileResource = context.getResources().getIdentifier(filepath, "raw", context.getPackageName());

                AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(fileResource);
                mediaExtractor.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // The extractor holds its own copy of the descriptor.
                assetFileDescriptor.close();
            } else {
                mediaExtractor.setDataSource(filepath);
            }

            // selecting a relevant audio track in input file
            int numTracks = mediaExtractor.getTrackCount();
            // mediaFormat and mime are overwritten on each pass. If no track matches, they keep
            // the last track's values.
            for(int i = 0; i < numTracks; i++) {
                mediaFormat = mediaExtractor.getTrackFormat(i);
                mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime.equals(M4A_MIME_TYPE)) {
                    audioTrackIndex = i;
                    break;
                }
            }

            // When no audio/mp4a-latm track exists, mediaCodec and audioTrack stay null, and init
            // fails. The audio track takes the AAC track's sample rate and channels.
            if (audioTrackIndex > -1) {
                mediaExtractor.selectTrack(audioTrackIndex);
                // The decoder is configured here but not started; play starts it, and starting it
                // begins the input callbacks.
                mediaCodec = setupMediaCodec();
                // The result is not used, because the state check below decides success. Passing a
                // null size makes each attempt use the device's minimum buffer size.
                setAudioTrack(AudioTrack.MODE_STREAM, null, mediaFormat);
            }
            // A streaming track has no static-data state, so only STATE_INITIALIZED counts as
            // success.
            return (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The accumulator is created once and captured by the callback, so it persists across loop
     * passes. Bytes left below the threshold at end of stream are carried into the next pass's
     * first chunk.
     */
    private MediaCodec setupMediaCodec() {
        MediaCodec decoder = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            decoder = MediaCodec.createDecoderByType(mime);
            decoder.setCallback(new MediaCodec.Callback() {
                                        @Override
                                        public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int inputBufferIndex) {
                                            try {
                                                if (inputBufferIndex >= 0) {
                                                    ByteBuffer buffer = mediaCodec.getInputBuffer(inputBufferIndex);
                                                    // The extractor fills the codec's input buffer
                                                    // directly, and a negative size means it has no
                                                    // samples left.
                                                    int sampleSize = mediaExtractor.readSampleData(buffer, 0);
                                                    // End of stream is queued as an empty buffer with
                                                    // the end-of-stream flag.
                                                    if (sampleSize < 0) {
                                                        sampleSize = 0;
                                                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                                    } else {
                                                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, mediaExtractor.getSampleTime(), 0);
                                                        mediaExtractor.advance();
                                                    }
                                                }
                                            } catch (IllegalStateException e) {
                                                // Ignore if the MediaCodec has stopped or moved to an error state
                                            }
                                        }

                                        @Override
                                        public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int outputBufferIndex, @NonNull MediaCodec.BufferInfo bufferInfo) {
                                            if (outputBufferIndex >= 0) {
                                                try {
                                                    ByteBuffer byteBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                                                    // Empty outputs, such as the end-of-stream buffer,
                                                    // skip the copy but are still released below.
                                                    if (bufferInfo.size > 0) {
                                                        byte[] chunk = new byte[bufferInfo.size];
                                                        byteBuffer.get(chunk);
                                                        byteBuffer.clear();

                                                        byteArrayOutputStream.write(chunk);
                                                        // With 4096-byte outputs, the sixteenth write
                                                        // reaches 65536 bytes, and that whole chunk is
                                                        // queued at once.
                                                        if (byteArrayOutputStream.size() >= AUDIO_TRACK_MIN_DATA_SIZE) {
                                                            // toByteArray gives the queue its own array, so the
                                                            // reset that follows doesn't empty the queued chunk.
                                                            audioTrackDataQueue.put(new AudioTrackChunk(byteArrayOutputStream.toByteArray()));
                                                            byteArrayOutputStream.reset();
                                                        }
                                                    }
                                                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                                                } catch (IllegalStateException | InterruptedException | IOException e) {
                                                    // Ignore if the MediaCodec has stopped or moved to an error state
                                                }
                                            }
                                            // The flag is tested even for an empty or skipped
                                            // buffer, so the loop restarts whatever the buffer's
                                            // size.
                                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                                // restart decoding from the beginning when the stream ends
                                                mediaCodec.flush();
                                                // In asynchronous mode, a flushed codec delivers no
                                                // more callbacks until start is called again.
                                                mediaCodec.start();
                                                // Decoding resumes from the nearest sync point at or
                                                // before time zero.
                                                mediaExtractor.seekTo(0,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                            }
                                        }

                                        @Override
                                        public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
                                        }

                                        @Override
                                        public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
                                            // Do nothing
                                        }
                                    },
                    mediaCodedHandlerThread.getHandler());
            decoder.configure(mediaFormat, null, null, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return decoder;
    }

    /**
     * play relies on init having built audioTrack and mediaCodec, because it dereferences both.
     */
    @Override
    public void play() {
        // A sound that already plays has its playback thread; a second thread would write chunks
        // to the track out of order.
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            return;
        }
        try {
            // start audio track and decoder
            audioTrack.play();
            // An IllegalStateException from either start is swallowed, and the playback thread is
            // started anyway.
            mediaCodec.start();
        } catch (IllegalStateException e) {
            // Ignore
        }

        // start playback thread
        Thread playbackThread = new Thread() {
            public void run() {
                // The flag is checked only between chunks, so once stop is called, the loop ends
                // after take returns the next chunk.
                while (stopped == false) {
                    try {
                        // wait for next buffer of PCM data
                        AudioTrackChunk audioTrackBuffer = audioTrackDataQueue.take();
                        // In stream mode, write blocks until the track has room, which paces the
                        // loop to real-time playback.
                        audioTrack.write(audioTrackBuffer.chunk, 0, audioTrackBuffer.chunk.length);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
                // Teardown releases the track first, then the codec and the extractor, then quits
                // the handler thread and empties the queue.
                try {
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.stop();
                    audioTrack.release();
                    mediaCodec.stop();
                    mediaCodec.release();
                    mediaExtractor.release();
                    mediaCodedHandlerThread.quit();
                    audioTrackDataQueue.clear();
                } catch (IllegalStateException e) {
                    // Ignore
                }
            }
        };
        // Maximum priority helps the writer keep the track's buffer filled.
        playbackThread.setPriority(Thread.MAX_PRIORITY);
        playbackThread.start();
    }

    @Override
    public void setVolume(float volume) {
        audioTrack.setVolume(volume);
    }

    @Override
    public void stop() {
        // Only raises the flag; the playback thread tears down the track, the codec, the
        // extractor and the handler thread.
        stopped = true;
    }

    /**
     * Resources are freed by the playback thread after stop, so nothing is done here.
     */
    @Override
    public void release() {
    }

    @Override
    public boolean isPlaying() {
        // This is true from construction until stop, even before play has been called.
        return !stopped;
    }
}
