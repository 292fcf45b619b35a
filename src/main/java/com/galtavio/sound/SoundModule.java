/*
 * Exposes sound playback to React Native as SoundModule, keeping one player per file path.
 * createPlayer builds a player on a background thread and chooses the implementation by API level
 * and the slow-device flag. Fades run as repeating TimerTasks on one shared Timer, and a
 * CountDownLatch serializes them: each fade waits until the previous fade's latch reaches zero,
 * then installs a latch holding its own tick count. setVolume waits on the same latch. stopAll
 * cancels the current task, drains the latch and stops the players.
 */
package com.galtavio.sound;

import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class SoundModule extends ReactContextBaseJavaModule {
    /**
     * Keyed by the path passed from JS. Putting a new player under the same key replaces the old
     * entry.
     */
    private HashMap<String, AudioTrackBase> playerMap;
    private ReactApplicationContext reactContext;
    private boolean isSlowDevice;
    /**
     * A single Timer runs every fade tick in order on one thread.
     */
    private Timer timer;
    /**
     * This holds only the most recently scheduled fade, and it is the only one cancelTimerTask can
     * cancel.
     */
    private TimerTask timerTask;
    /**
     * It is null until the first fade creates it.
     */
    private CountDownLatch countDownLatch;

    public SoundModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.timer = new Timer();
        this.playerMap = new HashMap<>();
        this.countDownLatch = null;
        this.isSlowDevice = false;
    }

    @Override
    public String getName() {
        return "SoundModule";
    }

    @ReactMethod
    public void setSlowDevice(boolean isSlowDevice) {
        this.isSlowDevice = isSlowDevice;
    }

    @ReactMethod
    public void createPlayer(final String filepath, final boolean play, final Promise promise) {
        new Thread() {
            public void run() {
                // API 24 or later on a device not marked slow, and any API before 23, use
                // PerfectLoopMediaPlayer, which receives the promise. API 23, or a slow device on
                // API 24 or later, uses LoopingStreamPlayer.
                if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && isSlowDevice == false) || Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    AudioTrackBase player = PerfectLoopMediaPlayer.create(reactContext, filepath, play, promise);
                    playerMap.put(filepath, player);
                } else {
                    AudioTrackBase player = new LoopingStreamPlayer(reactContext, filepath);
                    // init runs on this background thread, because it opens the source and builds
                    // the codec and track.
                    boolean success = player.init();
                    if (success) {
                        playerMap.put(filepath, player);
                        if (play) {
                            player.play();
                        }
                    }
                    // A null promise is allowed here, as when a fade-in restarts a player.
                    if (promise != null) {
                        if (success) {
                            promise.resolve(null);
                        } else {
                            promise.reject(new Throwable());
                        }
                    }
                }
            }
        }.start();
    }

    @ReactMethod
    public void play(String filepath, Promise promise) {
        AudioTrackBase player = playerMap.get(filepath);
        // An existing player that still reports playing is played again. Otherwise, createPlayer
        // builds a new one and settles the promise.
        if (player != null && player.isPlaying()) {
            player.play();
            promise.resolve(null);
        } else {
            createPlayer(filepath, true, promise);
        }
    }

    @ReactMethod
    public void stopAll(Promise promise) {
        cancelTimerTask();
        // Only players that report playing are stopped, but the map is cleared regardless.
        for (Map.Entry<String, AudioTrackBase> e : playerMap.entrySet()) {
            AudioTrackBase player = e.getValue();
            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
            }
        }
        playerMap.clear();
        promise.resolve(null);
    }

    @ReactMethod
    public void setVolume(final String filepath, final float volume) {
        try {
            // While a fade is running, this waits until its last tick, so the requested volume is
            // applied after the fade ends.
            if (countDownLatch != null && countDownLatch.getCount() > 0) {
                countDownLatch.await();
            }
        } catch (Exception e) {
            // Ignore
        }
        AudioTrackBase player = playerMap.get(filepath);
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @ReactMethod
    public void fadeIn(final String filepath, final float baseVolume, final int steps, final int frequency) {
        final AudioTrackBase player = playerMap.get(filepath);
        if (player != null && player.isPlaying()) {
            Thread fadeThread = new Thread() {
                // index counts down from steps to 1, one step per tick.
                int index = steps;
                public void run() {
                    // This blocks until any earlier fade's latch is drained, then installs a latch
                    // of steps ticks.
                    getCountDownLatch(steps);
                    if (!player.isPlaying()) {
                        // If the player stopped while this fade was waiting, it is recreated and
                        // started. Ticks take the new player from the map once it is stored.
                        play(filepath, null);
                    }
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // t runs 1/steps, 2/steps, ..., 1, and ratio = 1-(1-t)(1+t) = t².
                            // With steps 4 the volumes are 0.0625, 0.25, 0.5625 and 1 ×
                            // baseVolume, so the last tick reaches baseVolume. steps must be at
                            // least 1.
                            float t = (float)(steps - index + 1)/steps;
                            float ratio = Math.min(1, 1 - (1-t)*(1+t));
                            float volume = ratio*baseVolume;
                            setFadeVolume(filepath, volume);
                            index--;
                            countDownLatch.countDown();
                            // The latch is already at zero and a queued fade may have started,
                            // so only this task is cancelled, not the one in timerTask.
                            if (index == 0) {
                                cancel();
                            }
                        }
                    };
                    // The first tick runs at once and later ones every frequency ms. With 4 steps
                    // at 100, the ticks fall at 0, 100, 200 and 300 ms.
                    timer.schedule(timerTask,0,frequency);
                }
            };
            fadeThread.start();
        }
    }

    @ReactMethod
    public void fadeOut(final String filepath, final float baseVolume, final int steps, final int frequency) {
        final AudioTrackBase player = playerMap.get(filepath);
        if (player != null && player.isPlaying()) {
            Thread fadeThread = new Thread() {
                // index counts up from 1, and the fade ends when it reaches steps.
                int index = 1;
                public void run() {
                    // A fade-out has steps - 1 ticks. With 4 steps, the volumes are 0.5625, 0.25
                    // and 0.0625 times baseVolume, and the player is stopped on the third tick
                    // instead of being set to zero.
                    getCountDownLatch(steps - index);
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            float t = (float)(steps - index)/steps;
                            float ratio = 1 - (1-t)*(1+t);
                            float volume = ratio*baseVolume;
                            setFadeVolume(filepath, volume);
                            index++;
                            countDownLatch.countDown();
                            if (index == steps) {
                                player.stop();
                                cancel();
                            }
                        }
                    };
                    timer.schedule(timerTask,0,frequency);
                }
            };
            fadeThread.start();
        }
    }

    /**
     * A missing or stopped player gets no volume change, so ticks after a stop do nothing.
     */
    private void setFadeVolume(String filepath, float volume) {
        AudioTrackBase player = playerMap.get(filepath);
        if (player != null && player.isPlaying()) {
            player.setVolume(volume);
        }
    }

    /**
     * Waiting while holding the lock makes later fades queue behind the current one. finally
     * installs the new latch even if the wait is interrupted.
     */
    private synchronized void getCountDownLatch(int steps) {
        try {
            if (countDownLatch != null && countDownLatch.getCount() > 0) {
                countDownLatch.await();
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            countDownLatch = new CountDownLatch(steps);
        }
    }

    private void cancelTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // Counting the latch down to zero releases any fade thread or setVolume call waiting on
        // it.
        while (countDownLatch != null && countDownLatch.getCount() > 0) {
            countDownLatch.countDown();
        }
    }
}
