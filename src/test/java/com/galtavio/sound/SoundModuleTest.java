/*
 * Drives SoundModule through Robolectric's shadows. startModule registers fake tracks, a decoder
 * that copies its input straight through, and listeners that record every MediaPlayer created and
 * every AudioTrack write in static lists. Each test then creates players by name, runs the main
 * looper with await until the asynchronous callbacks have landed, and checks MediaPlayer states by
 * creation index, the volume steps of fades and the PCM bytes written. The lists are shared with
 * SoundModuleExample and cleared by each startModule, so an index into players counts from that
 * call.
 */
package com.galtavio.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.media.MediaPlayer;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SoundModuleTest {
    /** The decoder's input size; seven inputs make a chunk, the first size of at least 65536. */
    static final int SAMPLE = 10000;
    /**
     * 21 inputs make 210000 bytes, which is three chunks of 70000, each above 0x10000; this is
     * what the slow-device test checks when it reassembles them.
     */
    static final byte[] PCM = new byte[21 * SAMPLE];
    /**
     * Because it contains a slash, this path goes to setDataSource as a file, while "loop" is
     * looked up as a raw resource.
     */
    static final String FILE = "/sounds/loop.m4a";
    /**
     * These lists are written from playback and callback threads while the test thread reads them.
     */
    static final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    static final List<byte[]> writes = new CopyOnWriteArrayList<>();
    static final List<AudioFormat> formats = new CopyOnWriteArrayList<>();

    private SoundModule module;
    private final Promise promise = mock(Promise.class);

    /**
     * Does the host's part: Robolectric's media shadows stand in for the device, with the raw
     * sound "loop" and FILE as mono AAC tracks at 48000 Hz, and SoundModule comes from
     * SoundPackage.
     */
    static SoundModule startModule() {
        // The bytes follow i mod 256, so any reordering or loss in the reassembled writes changes
        // the comparison.
        for (int i = 0; i < PCM.length; i++) {
            PCM[i] = (byte) i;
        }
        players.clear();
        writes.clear();
        formats.clear();
        // Every file descriptor source, such as the one opened for a raw resource, maps to the key
        // "loop" registered on the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "loop");
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("loop"), aac, PCM);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(FILE), aac, PCM);
        // A Vorbis track is registered but no Vorbis decoder is, so the slow-device path has a
        // track it cannot decode.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sounds/voice.ogg"),
                MediaFormat.createAudioFormat("audio/vorbis", 44100, 2), PCM);
        // The decoder copies each input to its output unchanged, so the written PCM must equal the
        // track bytes exactly.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new CodecConfig(SAMPLE, SAMPLE, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            writes.add(data);
            formats.add(format);
        });
        // Each sound lasts 1000 ms, which is what idleFor(1000) relies on to finish a pass.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 0));
        // Players are recorded in creation order, and shadow(i) reads them by that index.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        return (SoundModule) new SoundPackage().createNativeModules(context).get(0);
    }

    /** Runs the main looper, where the players' callbacks arrive, until done or 10 s have passed. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each pass; between passes the loop sleeps 1 ms, and once
        // 10 s have gone by the assertion fails the test.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(1)) {
            assertTrue("timed out", System.nanoTime() < end);
            // Running the queued main-looper tasks is what delivers the prepared, completion and
            // error callbacks.
            shadowOf(getMainLooper()).idle();
        }
    }

    static boolean settled(Promise promise) {
        // Any call on the mock, whether resolve or reject, counts as settled.
        return !mockingDetails(promise).getInvocations().isEmpty();
    }

    static ShadowMediaPlayer shadow(int index) {
        return shadowOf(players.get(index));
    }

    /** The volumes below full that the first player takes, one a step, until done. */
    static List<Float> volumes(BooleanSupplier done) throws InterruptedException {
        List<Float> seen = new ArrayList<>();
        await(() -> {
            float volume = shadow(0).getLeftVolume();
            // Only changes are kept, and full volume is skipped, so a volume seen over many polls
            // is recorded once; for example, 0.05 seen three times gives one entry.
            if (volume != 1 && (seen.isEmpty() || seen.get(seen.size() - 1) != volume)) {
                seen.add(volume);
            }
            return done.getAsBoolean();
        });
        return seen;
    }

    static void assertVolumes(List<Float> seen, float... expected) {
        // The whole sequence goes into the failure message, and a tolerance of 1e-6 allows for
        // float rounding in the fade arithmetic.
        assertEquals(seen.toString(), expected.length, seen.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(seen.toString(), expected[i], seen.get(i), 1e-6);
        }
    }

    /** The track plays the sound at its own rate and channels. */
    static void assertTrack(AudioFormat format) {
        assertEquals(48000, format.getSampleRate());
        assertEquals(1, format.getChannelCount());
    }

    private void createPlaying(String filepath) throws InterruptedException {
        Promise created = mock(Promise.class);
        module.createPlayer(filepath, true, created);
        // Preparation is asynchronous, so the promise is checked only after it has settled.
        await(() -> settled(created));
        verify(created).resolve(null);
    }

    @Before
    public void setUp() {
        module = startModule();
    }

    @Test
    public void defaultPlayerLoopsThroughChainedMediaPlayers() throws Exception {
        assertEquals("SoundModule", module.getName());
        createPlaying("loop");
        assertEquals(State.STARTED, shadow(0).getState());
        // The current player plays while a second one, already prepared, is chained behind it.
        assertEquals(State.PREPARED, shadow(1).getState());

        // One duration's worth of time completes the first pass: player 0 is released, player 1
        // takes over, and player 2 is chained behind it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(State.END, shadow(0).getState());
        assertEquals(3, players.size());
        module.setVolume("loop", 0.5f);
        // The new volume reaches both the current player and the one chained behind it.
        assertEquals(0.5f, shadow(1).getLeftVolume(), 0);
        assertEquals(0.5f, shadow(2).getLeftVolume(), 0);
    }

    @Test
    public void slowDeviceStreamsDecodedPcmInChunks() throws Exception {
        Thread[] playback = new Thread[1];
        // The test records the thread that writes to the AudioTrack so that it can interrupt that
        // thread later.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> playback[0] = Thread.currentThread());
        module.setSlowDevice(true);
        createPlaying("loop");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        await(() -> writes.size() >= 3);
        for (byte[] chunk : writes.subList(0, 3)) {
            assertTrue(chunk.length >= 0x10000);
            written.write(chunk, 0, chunk.length);
        }
        assertArrayEquals(PCM, written.toByteArray());
        assertTrack(formats.get(0));
        // Playing it again while it plays starts no second playback thread.
        Promise played = mock(Promise.class);
        module.play("loop", played);
        verify(played).resolve(null);
        // The count finds every thread whose stack runs LoopingStreamPlayer's playback runnable; a
        // count of exactly one shows that play() added none.
        assertEquals(1, Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.toString(stack).contains("LoopingStreamPlayer$2.run")).count());

        // The shadow extractor does not rewind, so no chunk follows the end to let the playback
        // thread see the stop: the interrupt stands in for it.
        module.stopAll(promise);
        playback[0].interrupt();
        // Waiting until the thread has died keeps it from writing into the shared lists during the
        // next test.
        await(() -> !playback[0].isAlive());
    }

    @Test
    public void fadeInStepsUpToBaseVolume() throws Exception {
        createPlaying(FILE);
        module.fadeIn(FILE, 0.8f, 4, 100);
        // The expected steps are 0.8·(k/4)² for k = 1 to 4: 0.05, 0.2, 0.45 and 0.8.
        assertVolumes(volumes(() -> shadow(0).getLeftVolume() == 0.8f), 0.05f, 0.2f, 0.45f, 0.8f);
    }

    @Test
    public void fadeOutStepsDownThenStopsAndPlayMakesAFreshPlayer() throws Exception {
        createPlaying(FILE);
        createPlaying("loop");
        module.fadeOut(FILE, 0.8f, 4, 100);
        // Waiting for the first step ensures that the fade out has begun before the fade in is
        // queued.
        await(() -> shadow(0).getLeftVolume() < 1);
        // Queued behind the fade out, this fade in starts as its last tick stops the player.
        module.fadeIn("loop", 0.8f, 4, 100);
        // Going down from 0.8 mirrors the fade in. FILE owns players 0 and 1 and "loop" owns
        // players 2 and 3, so shadow(2) is the loop that is fading in.
        assertVolumes(volumes(() -> shadow(0).getState() == State.END), 0.45f, 0.2f, 0.05f);
        await(() -> shadow(2).getLeftVolume() == 0.8f);

        Promise played = mock(Promise.class);
        module.play(FILE, played);
        await(() -> settled(played));
        verify(played).resolve(null);
        // After the fade out, playing FILE makes a fresh player, which gets index 4.
        assertEquals(State.STARTED, shadow(4).getState());
    }

    @Test
    public void setVolumeDuringAFadeWaitsForItsEnd() throws Exception {
        createPlaying(FILE);
        module.fadeIn(FILE, 1, 4, 100);
        // 0.0625 is 1·(1/4)², the first step of a fade to full volume.
        await(() -> shadow(0).getLeftVolume() == 0.0625f);
        long start = System.nanoTime();
        module.setVolume(FILE, 0.3f);
        // The three ticks left come 100 ms apart.
        assertTrue(System.nanoTime() - start >= 200_000_000L);
        assertEquals(0.3f, shadow(0).getLeftVolume(), 0);
    }

    @Test
    public void stopAllStopsEveryPlayerAndPlayMakesANewOne() throws Exception {
        createPlaying(FILE);
        createPlaying("loop");
        Promise stopped = mock(Promise.class);
        module.stopAll(stopped);
        verify(stopped).resolve(null);
        // Both players of each sound, the current one and the chained one, are expected to be
        // released.
        for (MediaPlayer player : players) {
            assertEquals(State.END, shadowOf(player).getState());
        }

        Promise played = mock(Promise.class);
        module.play(FILE, played);
        await(() -> settled(played));
        assertEquals(State.STARTED, shadow(4).getState());
    }

    @Test
    public void createPlayerRejectsASoundItCannotPlay() throws Exception {
        // No raw resource and no track named "missing" is registered, so the sound cannot be
        // opened.
        module.createPlayer("missing", true, promise);
        await(() -> settled(promise));
        verify(promise).reject(any(Throwable.class));

        module.setSlowDevice(true);
        Promise slow = mock(Promise.class);
        // A track exists for this path but has no decoder, so the slow-device path has to fail at
        // decoding.
        module.createPlayer("/sounds/voice.ogg", true, slow);
        await(() -> settled(slow));
        verify(slow).reject(any(Throwable.class));
    }

    @Test
    public void loopingPointsPlayerLoopsTheDecodedSoundFromAStaticTrack() {
        // The player is built directly, without the module, so it is driven through init() and
        // play().
        LoopingPointsPlayer player = new LoopingPointsPlayer(RuntimeEnvironment.getApplication(), "loop");
        assertTrue(player.init());
        player.play();
        // A single write holding the whole sound shows that it was loaded into the track at once,
        // not streamed.
        assertEquals(1, writes.size());
        assertArrayEquals(PCM, writes.get(0));
        assertTrack(formats.get(0));
        assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, player.audioTrack.getPlayState());
    }
}
