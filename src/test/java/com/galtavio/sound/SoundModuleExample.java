/*
 * Prints what each call does to the shadowed MediaPlayer and AudioTrack: how each promise settles,
 * the volume steps of each fade, and the sizes of the PCM chunks written on the slow-device path.
 * It uses SoundModuleTest's static lists and helpers, so startModule must run first; it clears
 * those lists and registers the shadows, and the player indexes count from that call.
 */
package com.galtavio.sound;

import static com.galtavio.sound.SoundModuleTest.await;
import static com.galtavio.sound.SoundModuleTest.settled;
import static com.galtavio.sound.SoundModuleTest.shadow;
import static com.galtavio.sound.SoundModuleTest.volumes;
import static com.galtavio.sound.SoundModuleTest.writes;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;

import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * Starts the module: this example does React Native's part, taking SoundModule from SoundPackage
 * and calling it as an app's JavaScript would, while Robolectric's media shadows stand in for the
 * device. Surefire's default run skips it; run it with mvn -B test -Dtest=SoundModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class SoundModuleExample {
    /**
     * Turns the first call on the mock into a word by adding "d" to the method's name: resolve
     * gives "resolved" and reject gives "rejected".
     */
    private static String outcome(Promise promise) throws InterruptedException {
        await(() -> settled(promise));
        return mockingDetails(promise).getInvocations().iterator().next().getMethod().getName() + "d";
    }

    @Test
    public void run() throws Exception {
        SoundModule module = SoundModuleTest.startModule();
        Promise created = mock(Promise.class);
        module.createPlayer("loop", true, created);
        System.out.println("createPlayer(loop): promise " + outcome(created) + ", MediaPlayer "
                + shadow(0).getState() + " at volume " + shadow(0).getLeftVolume());

        module.fadeIn("loop", 0.8f, 4, 100);
        System.out.println("fadeIn to 0.8: volumes " + volumes(() -> shadow(0).getLeftVolume() == 0.8f));
        module.setVolume("loop", 0.5f);
        System.out.println("setVolume 0.5: volume " + shadow(0).getLeftVolume());
        module.fadeOut("loop", 0.5f, 4, 100);
        // The fade out ends with the player released, so its state reaching END marks the last
        // step.
        System.out.println("fadeOut from 0.5: volumes " + volumes(() -> shadow(0).getState() == State.END)
                + ", MediaPlayer " + shadow(0).getState());

        module.setSlowDevice(true);
        Promise played = mock(Promise.class);
        module.play("loop", played);
        String playedOutcome = outcome(played);
        // With 210000 bytes of PCM arriving in chunks of at least 65536, three writes cover the
        // whole sound once.
        await(() -> writes.size() >= 3);
        System.out.print("play(loop) on a slow device: promise " + playedOutcome + ", PCM bytes written to the AudioTrack:");
        writes.forEach(chunk -> System.out.print(" " + chunk.length));

        Promise stopped = mock(Promise.class);
        module.stopAll(stopped);
        // The leading newline ends the line that the chunk sizes were printed on.
        System.out.println("\nstopAll: promise " + outcome(stopped));
    }
}
