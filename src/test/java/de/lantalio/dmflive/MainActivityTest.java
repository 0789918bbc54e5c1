package de.lantalio.dmflive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URI the activity is expected to hand to the VideoView; assertPlaying compares against
     * it.
     */
    private static final String STREAM = "http://tv.example:1322/dmf/tv.m3u8";

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh, not yet created
     * activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private Thread.UncaughtExceptionHandler earlierHandler;

    @Before
    public void keepHandler() {
        earlierHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(earlierHandler);
    }

    private ShadowAudioManager audio() {
        return shadowOf(controller.get().getSystemService(AudioManager.class));
    }

    private VideoView video() {
        return controller.get().findViewById(R.id.myVideo);
    }

    /**
     * Position 0 matters because several tests first seek to 5000: passing afterwards shows the
     * stream was reopened from the start rather than resumed.
     */
    private void assertPlaying() {
        ShadowVideoView video = shadowOf(video());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(STREAM, video.getVideoURIString());
        assertEquals(0, video().getCurrentPosition());
    }

    /**
     * Messages come back in logging order, so tests can compare whole sequences or slices of them.
     */
    private static List<String> analytics() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void launchFillsTheScreenAndPlaysTheStream() {
        controller.setup();

        ViewGroup.LayoutParams params = video().getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        // A non-zero result of the mask means the window has the keep-screen-on flag set.
        assertNotEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(AudioManager.STREAM_MUSIC, audio().getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio().getLastAudioFocusRequest().durationHint);
        assertPlaying();
        // The first four lines of every launch; later tests skip them with an offset of 4.
        assertEquals(List.of("dispatch period 5", "tracker UA-00000000-0", "start MainActivity",
                "hit UA-00000000-0 {category=DMFLive, action=play}"), analytics());
    }

    @Test
    public void refusedFocusStartsOnlyOnResume() {
        // With focus refused, create must not open the stream, which is why the URI is still null.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        controller.create();
        assertNull(shadowOf(video()).getVideoURIString());

        controller.start().resume();
        assertPlaying();
    }

    @Test
    public void audioFocusStopsOnTransientLossAndRestartsOnGain() {
        controller.setup();
        AudioManager.OnAudioFocusChangeListener listener = audio().getLastAudioFocusRequest().listener;
        ShadowVideoView video = shadowOf(video());

        // Both kinds of transient loss must stop the video; seeking to 5000 before regaining focus
        // proves the gain restarts from position 0.
        for (int loss : new int[] {AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}) {
            listener.onAudioFocusChange(loss);
            assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

            video().seekTo(5000);
            listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertPlaying();
        }

        // After a permanent loss the video is still in START on the stream at position 0, with
        // STOP as its previous state.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPlaying();
        assertEquals(ShadowVideoView.STOP, video.getPrevVideoState());
    }

    @Test
    public void pauseStopsAndResumeRestartsFromTheStart() {
        controller.setup();
        controller.pause();
        assertEquals(ShadowVideoView.STOP, shadowOf(video()).getCurrentVideoState());

        video().seekTo(5000);
        controller.stop().start().resume();
        assertPlaying();
        // Slice 4 to 8 skips the launch lines and covers one pause, stop, start and resume cycle.
        assertEquals(List.of("hit UA-00000000-0 {category=DMFLive, action=pause}", "stop MainActivity",
                "start MainActivity", "hit UA-00000000-0 {category=DMFLive, action=play}"),
                analytics().subList(4, 8));
    }

    @Test
    public void destroyStopsAndLateCallbacksRestartNothing() throws Exception {
        controller.setup();
        VideoView view = video();
        // Captured before destroy so a focus callback can still be delivered after the activity is
        // gone.
        AudioManager.OnAudioFocusChangeListener listener = audio().getLastAudioFocusRequest().listener;
        controller.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
        assertEquals("hit UA-00000000-0 {category=DMFLive, action=stop}", analytics().get(analytics().size() - 1));

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The error listener must report the error as handled and still send a syslog line, which
        // receive waits for; afterwards the state is still STOP, so neither callback restarted
        // playback.
        SyslogTest.receive(() -> assertTrue(shadowOf(view).getOnErrorListener().onError(null, 1, 0)));
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
    }

    @Test
    public void playbackErrorIsLoggedAndReopensTheStream() throws Exception {
        // Fixed device and model values let the error line be matched literally for those two
        // fields.
        ShadowBuild.setDevice("dev");
        ShadowBuild.setModel("mod");
        controller.setup();
        video().seekTo(5000);

        String line = SyslogTest.receive(() -> assertTrue(shadowOf(video()).getOnErrorListener().onError(null, 100, -5)));
        // Priority 11 is the syslog facility user (1) times 8 plus severity error (3); the code
        // 100 appears as Error(100).
        assertTrue(line, line.matches("<11>" + SyslogTest.STAMP
                + " unknown androidtv: Error\\(100\\) BRAND: \\S+ DEVICE: dev MODEL: mod ID: \\S+ PRODUCT: \\S+ VERSION: .+"));
        assertPlaying();
    }

    @Test
    public void uncaughtExceptionIsLoggedBeforeItIsHandedOn() throws Exception {
        List<Object> handed = new ArrayList<>();
        ByteBuffer line = ByteBuffer.allocate(4096);
        // Non-blocking, so a receive inside the handler returns null at once if the line has not
        // yet arrived.
        try (DatagramChannel server = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 514))) {
            server.configureBlocking(false);
            // On a device the previous handler ends the process, so the line has to be out by then.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
                try {
                    handed.add(server.receive(line));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                handed.add(ex);
            });
            controller.setup();
            RuntimeException crash = new RuntimeException();
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            thread.join();
            // A non-null result proves the datagram was already there when the chained handler
            // ran.
            assertNotNull(handed.get(0));
            assertEquals(crash, handed.get(1));
        }
        // The buffer's position is the number of bytes the receive copied in.
        String text = new String(line.array(), 0, line.position(), StandardCharsets.UTF_8);
        // The thrown exception has no message, so the line reads Error(null).
        assertTrue(text, text.matches("<11>" + SyslogTest.STAMP + " unknown androidtv: Error\\(null\\) BRAND: .+"));
    }
}
