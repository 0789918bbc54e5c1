/*
 * Plays one HLS stream in a VideoView and restarts it from the start whenever a playback error
 * occurs, audio focus comes back or the activity resumes. Playback errors and uncaught exceptions
 * become short messages that a background task sends through Syslog, tagged with the device's
 * Android ID held in a static field. Lifecycle callbacks report activity start and stop to Google
 * Analytics and send pause, play and stop events through a tracker built in onCreate, so onPause,
 * onResume and onDestroy rely on onCreate having run first. The VideoView sits in a static field
 * that onDestroy clears, which is why the callbacks check it for null.
 */
package de.lantalio.dmflive;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.VideoView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainActivity extends Activity {

    private final static String STREAM_AV = "http://tv.example:1322/dmf/tv.m3u8";
    /**
     * Static, so the anonymous listeners and every instance share it; once onDestroy sets it to
     * null, the null checks skip any playback call.
     */
    private static VideoView videoStream;

    private final static String GA_TRACKING_ID = "UA-00000000-0";
    private final static String GA_CATEGORY = "DMFLive";

    private Tracker tracker;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * Set in onCreate and read by LoggerTask as the syslog log source; if it is null, Syslog
     * writes "unknown" in its place.
     */
    private static String deviceId;
    private static final String PROGRAM = "androidtv";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // device id, used as syslog logsource
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // set global exception handler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

        // The layout must be set before findViewById below, or videoStream would be null and
        // setOnErrorListener would throw.
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        videoStream = findViewById(R.id.myVideo);

        // Returning true marks the error as handled, so VideoView shows no error dialog and does
        // not call its completion listener.
        videoStream.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Only the what code is logged, so what = 1 gives "Error(1)"; extra is dropped.
                String message = String.format("Error(%s)", what);
                // Runs off the main thread because Syslog sends a UDP packet, and network I/O on
                // the main thread throws.
                new LoggerTask().execute(message);

                if (videoStream != null) {

                    videoStream.setVideoURI(Uri.parse(STREAM_AV));
                    videoStream.seekTo(0);
                    videoStream.start();
                }

                return true;
            }
        });

        //
        // initialize GoogleAnalytics
        //
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Queued hits are dispatched every 5 seconds.
        analytics.setLocalDispatchPeriod(5);

        tracker = analytics.newTracker(GA_TRACKING_ID);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

            public void onAudioFocusChange(int focusChange) {

                // Both transient losses stop playback outright instead of ducking; a permanent
                // AUDIOFOCUS_LOSS matches neither branch and leaves playback running.
                if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) || (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
                    // Stop playback
                    if (videoStream != null) {
                        videoStream.stopPlayback();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Resume playback
                    if (videoStream != null) {
                        // The URI is set again because stopPlayback released the player, so start
                        // alone would not play.
                        videoStream.setVideoURI(Uri.parse(STREAM_AV));
                        videoStream.seekTo(0);
                        videoStream.start();
                    }
                }
            }
        };


        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Request audio focus for playback.
        int result = am.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // If focus is denied nothing starts here, but onResume, which always follows onCreate,
        // still starts the stream.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            // start playing
            if (videoStream != null) {

                videoStream.setVideoURI(Uri.parse(STREAM_AV));
                videoStream.seekTo(0);
                videoStream.start();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get an instance of the Google Analytics tracker and report
        // that the Activity has started.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Get an instance of the Google Analytics tracker and report
        // that the Activity has stopped.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoStream != null) {
            videoStream.stopPlayback();
        }
        // Playback is fully stopped above, so onResume must reload the stream rather than resume
        // it.
        tracker.send(new HitBuilders.EventBuilder().setCategory(GA_CATEGORY).setAction("pause").build());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoStream != null) {
            // On first launch this loads and starts the stream a second time, right after onCreate
            // did.
            videoStream.setVideoURI(Uri.parse(STREAM_AV));
            videoStream.seekTo(0);
            videoStream.start();
        }
        tracker.send(new HitBuilders.EventBuilder().setCategory(GA_CATEGORY).setAction("play").build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (videoStream != null) {
            videoStream.stopPlayback();
            videoStream = null;
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(afChangeListener);
        // Audio focus is abandoned first, so no focus change can restart playback after
        // destruction.
        tracker.send(new HitBuilders.EventBuilder().setCategory(GA_CATEGORY).setAction("stop").build());
    }

    /**
     * Async Log to Syslog
     */
    class LoggerTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Only the first argument is used; Build fields are appended to identify the
                // device in the log.
                StringBuilder sb = new StringBuilder(params[0]);
                sb.append(" BRAND: ").append(Build.BRAND);
                sb.append(" DEVICE: ").append(Build.DEVICE);
                sb.append(" MODEL: ").append(Build.MODEL);
                sb.append(" ID: ").append(Build.ID);
                sb.append(" PRODUCT: ").append(Build.PRODUCT);
                sb.append(" VERSION: ").append(Build.VERSION.RELEASE);
                sb.append(" ").append(Build.VERSION.INCREMENTAL);

                // ERROR 3 combined with USER 8 gives priority 11 in the syslog header.
                Syslog.log(Syslog.SEVERITY_ERROR, Syslog.FACILITY_USER, deviceId, PROGRAM, sb.toString());

            } catch (Exception e) {
                // do nothing ...
            }

            return null;
        }
    }

    /**
     * Logs Exceptions to Syslog before handing them on.
     */
    class ExceptionHandler implements Thread.UncaughtExceptionHandler {

        /**
         * The handler that was installed before this one; it is called last so the usual crash
         * handling still runs.
         */
        private final Thread.UncaughtExceptionHandler parentHandler;

        public ExceptionHandler(Thread.UncaughtExceptionHandler parentHandler) {
            this.parentHandler = parentHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            // getMessage() can be null, which formats as "Error(null)".
            String message = String.format("Error(%s)", ex.getMessage());
            // Waits for the log task, as the previous handler ends the process.
            try {
                new LoggerTask().execute(message).get();
            } catch (Exception e) {
                // do nothing ...
            }
            // Runs even if logging failed, since the exception from get() is swallowed.
            this.parentHandler.uncaughtException(thread, ex);
        }
    }
}
