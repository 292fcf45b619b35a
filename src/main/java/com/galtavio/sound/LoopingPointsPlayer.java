package com.galtavio.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the whole raw resource into memory, then plays it from a static AudioTrack that loops
 * over the entire buffer.
 */
public class LoopingPointsPlayer extends AudioTrackBase{
    private Context context;
    private MediaExtractor mediaExtractor;
    private MediaCodec mediaCodec;
    private MediaFormat mediaFormat;
    private String filename;
    private ByteArrayOutputStream musicStream;

    public LoopingPointsPlayer(Context context, String filename) {
        super();
        this.context = context;
        this.filename = filename;
    }

    public boolean init() {
        musicStream = new ByteArrayOutputStream();

        // Returns 0 when no raw resource has this name.
        int fileResource = context.getResources().getIdentifier(filename, "raw", context.getPackageName());

        AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(fileResource);

        mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            // The extractor holds its own copy of the descriptor.
            assetFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // selecting a relevant audio track in input file
        int audioTrackIndex = -1;
        int numTracks = mediaExtractor.getTrackCount();

        for (int i = 0; i < numTracks; ++i) {
            mediaFormat = mediaExtractor.getTrackFormat(i);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            // Only the AAC track gets a decoder.
            if (mime.equals("audio/mp4a-latm")) {
                try {
                    mediaCodec = MediaCodec.createDecoderByType(mime);
                    mediaCodec.configure(mediaFormat, null, null, 0);
                    mediaCodec.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                audioTrackIndex = i;
                break;
            }
        }

        if (audioTrackIndex >= 0) {
            mediaExtractor.selectTrack(audioTrackIndex);

            // Polls the decoder with zero timeouts, alternately feeding compressed samples and
            // draining PCM. When the extractor runs out of samples, end of stream is queued, and
            // decoding ends once the decoder has handed out all it holds.
            boolean inputEnded = false;
            while (true) {
                ByteBuffer[] codecInputBuffers  = mediaCodec.getInputBuffers();
                ByteBuffer[] codecOutputBuffers = mediaCodec.getOutputBuffers();

                // Pull in the audio file
                int inputBufIndex = -1;
                MediaCodec.BufferInfo infoAudioFile = new MediaCodec.BufferInfo();
                try {
                    inputBufIndex = inputEnded ? -1 : mediaCodec.dequeueInputBuffer(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (inputBufIndex >= 0) {
                    ByteBuffer buffer = codecInputBuffers[inputBufIndex];
                    int sampleSize = mediaExtractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        buffer.clear();
                        inputEnded = true;
                    } else {
                        mediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, mediaExtractor.getSampleTime(), 0);
                        buffer.clear();
                        mediaExtractor.advance();
                    }
                }
                // Collect the decoded PCM data from the decoder output buffers
                int outputBufIndex = mediaCodec.dequeueOutputBuffer(infoAudioFile, 0);
                if (outputBufIndex >= 0) {
                    ByteBuffer buffer = codecOutputBuffers[outputBufIndex];
                    byte[]     chunk  = new byte[infoAudioFile.size];
                    buffer.get(chunk); // Read the buffer all at once
                    buffer.clear();

                    if (chunk.length > 0) {
                        musicStream.write(chunk, 0, chunk.length);
                    }
                    mediaCodec.releaseOutputBuffer(outputBufIndex, false);
                    // End of output: release the decoder and create a static track sized to
                    // exactly the decoded data
                    if ((infoAudioFile.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        mediaCodec.release();
                        mediaExtractor.release();
                        return setAudioTrack(AudioTrack.MODE_STATIC, musicStream.size(), mediaFormat);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void play() {
        audioTrack.write(musicStream.toByteArray(),0, musicStream.size());
        // Loop points are in frames. The PCM is 16-bit, at 2 bytes per channel, so 400000 bytes of
        // stereo give 100000 frames. A count of -1 loops until stopped. The points must lie
        // within data already written, so the write comes first.
        audioTrack.setLoopPoints(0, musicStream.size()/(2*audioTrack.getChannelCount()),-1);
        audioTrack.play();
    }

    @Override
    public void setVolume(float volume) {
        // AudioTrack.setVolume needs API 21; on older devices the volume stays unchanged.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(volume);
        }
    }

    @Override
    public void stop() {
        // The track is released here, so this instance cannot play again.
        audioTrack.flush();
        audioTrack.stop();
        audioTrack.release();
    }

    @Override
    public void release() {
        audioTrack.release();
    }

    @Override
    public boolean isPlaying() {
        return true;
    }
}
