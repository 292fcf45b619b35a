package com.galtavio.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.facebook.react.bridge.Promise;

import java.io.IOException;

/**
 * Loops a sound without a gap through MediaPlayer. The current player has the next one chained
 * behind it with setNextMediaPlayer, so playback passes on at once; when one completes, it is
 * released, the next becomes current, and a fresh one is chained behind that.
 */
public class PerfectLoopMediaPlayer extends AudioTrackBase {
    private Context     context;
    private String      filepath;
    private boolean     play;
    private Promise     promise;
    private MediaPlayer currentPlayer;
    private MediaPlayer nextPlayer;
    private float       volume;
    private volatile boolean stopped;

    private PerfectLoopMediaPlayer(Context context, String filepath, boolean play, Promise promise) {
        super();
        this.context = context;
        this.filepath = filepath;
        this.play = play;
        this.promise = promise;
        this.volume = 1;
        this.stopped = false;
    }

    /**
     * Starts preparing the sound and returns at once: when it is prepared, it plays if play is
     * true, then the promise resolves. Returns null, and rejects the promise, when the sound can't
     * be opened.
     */
    public static PerfectLoopMediaPlayer create(Context context, String filepath, boolean play, Promise promise) {
        PerfectLoopMediaPlayer player = new PerfectLoopMediaPlayer(context, filepath, play, promise);
        if (player.init()) {
            return player;
        }
        player.settle(false);
        return null;
    }

    @Override
    public synchronized boolean init() {
        try {
            currentPlayer = newPlayer();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        currentPlayer.setOnPreparedListener(mediaPlayer -> onPrepared());
        currentPlayer.prepareAsync();
        return true;
    }

    /**
     * A player for the sound at the current volume. A path without a slash is taken as a raw
     * resource name, as in LoopingStreamPlayer.
     */
    private MediaPlayer newPlayer() throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if (filepath.indexOf("/") == -1) {
                int fileResource = context.getResources().getIdentifier(filepath, "raw", context.getPackageName());

                AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(fileResource);
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // The player holds its own copy of the descriptor; a new one is opened each pass.
                assetFileDescriptor.close();
            } else {
                mediaPlayer.setDataSource(filepath);
            }
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            throw e;
        }
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.setOnCompletionListener(this::onCompletion);
        mediaPlayer.setOnErrorListener((player, what, extra) -> onError());
        return mediaPlayer;
    }

    private synchronized void onPrepared() {
        if (play) {
            currentPlayer.start();
        }
        settle(true);
        chainNextPlayer();
    }

    private void chainNextPlayer() {
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = newPlayer();
            mediaPlayer.prepare();
            currentPlayer.setNextMediaPlayer(mediaPlayer);
            nextPlayer = mediaPlayer;
        } catch (Exception e) {
            // The sound can't be opened or prepared again: the current pass is the last
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            e.printStackTrace();
        }
    }

    private synchronized void onCompletion(MediaPlayer mediaPlayer) {
        // A completion on its way when the players were freed changes nothing; with no next
        // player the completed one stays, for play() to restart.
        if (stopped || nextPlayer == null) {
            return;
        }
        mediaPlayer.release();
        currentPlayer = nextPlayer;
        nextPlayer = null;
        chainNextPlayer();
    }

    private synchronized boolean onError() {
        settle(false);
        return true;
    }

    /**
     * Settles the promise once; SoundModule passes null when fadeIn restarts a player.
     */
    private void settle(boolean success) {
        if (promise != null) {
            if (success) {
                promise.resolve(null);
            } else {
                promise.reject(new Throwable());
            }
            promise = null;
        }
    }

    @Override
    public synchronized void play() {
        currentPlayer.start();
    }

    @Override
    public synchronized void setVolume(float volume) {
        this.volume = volume;
        for (MediaPlayer mediaPlayer : new MediaPlayer[]{currentPlayer, nextPlayer}) {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }

    @Override
    public synchronized void stop() {
        // The players are freed here, so this instance cannot play again.
        stopped = true;
        release();
    }

    @Override
    public synchronized void release() {
        for (MediaPlayer mediaPlayer : new MediaPlayer[]{currentPlayer, nextPlayer}) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
        currentPlayer = null;
        nextPlayer = null;
    }

    @Override
    public boolean isPlaying() {
        return !stopped;
    }
}
