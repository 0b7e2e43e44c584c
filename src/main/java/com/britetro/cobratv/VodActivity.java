/*
 * Plays one video stream with LibVLC and overlays a popup control bar. onCreate binds the surface,
 * then readExtras takes the name, image, link and hd extras and, in a fixed order, builds the
 * controls popup, starts the player on the link, wires the surface click, sets up the seek bar and
 * starts a once-per-second progress loop. toggleControls shows and hides the popup, and
 * scheduleHide hides it after about eight seconds without input. The lifecycle methods pause,
 * stop, reattach and release the player and its video output, and a connectivity receiver pauses
 * and resumes playback as the network drops and returns.
 */
package com.britetro.cobratv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.britetro.cobratv.network.NetworkStateChecker;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VodActivity extends AppCompatActivity {

    private SurfaceView surfaceView;

    /**
     * Created in startPlayer; the button handlers, the receiver and the lifecycle methods all call
     * it, so they depend on startPlayer having run from onCreate.
     */
    private MediaPlayer mediaPlayer = null;

    private Media media;

    private Uri uri;

    private IVLCVout vout;

    private SurfaceHolder surfaceHolder;

    /**
     * Owned by this activity and released in onDestroy after the player.
     */
    private LibVLC libVlc = null;
    private String movieName;
    private String imageUrl;
    private String resolution;
    private TextView titleText;
    private TextView resolutionText;
    private ImageView backgroundImage;
    private  String videoLink;
    private Button playButton;
    private Button pauseButton;
    private Button forwardButton;
    private Button rewindButton;
    private SeekBar seekBar;
    private PopupWindow controlsPopup;
    private FrameLayout surfaceFrame;
    private TextView startTimeText;
    private TextView totalTimeText;
    /**
     * Replaced by a new Handler on each updateProgress call.
     */
    private Handler progressHandler = new Handler();
    private ConnectivityReceiver connectivityReceiver;

    private Runnable hideControlsRunnable;
    /**
     * Seconds left before the control bar hides; set back to 8 by every action that should keep
     * the bar on screen.
     */
    int hideCountdown = 8;

    /**
     * Starts true because the delayed task in initControls shows the popup shortly after creation.
     */
    private boolean controlsVisible = true;

    /**
     * Tracks whether the user wants playback, not the player's own state: the play and pause
     * buttons set it, and the progress loop and connectivity receiver read it.
     */
    private boolean playing = false;

    private Handler hideHandler = new Handler();

    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {

                mediaPlayer.setTime(progress);

            }

        }

        @Override

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override

        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    };


    /**
     * Builds a LibVLC instance with fixed options, creates a player for the given uri, attaches
     * its video output to the surface view and starts playback. The event listener only acts on
     * errors and buffering.
     */
    private void startPlayer(Uri uri) {

        ArrayList<String> options = new ArrayList<>();
        options.add("--aout=opensles");
        options.add("--audio-time-stretch");
        options.add("-vvv");
        libVlc = new LibVLC(this,options);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setKeepScreenOn(true);

        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            public void surfaceCreated(SurfaceHolder surfaceHolder) {

            }

           public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }

        });


        mediaPlayer = new MediaPlayer(libVlc);

        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {

            public void onEvent(MediaPlayer.Event event) {

                switch (event.type) {

                    case MediaPlayer.Event.Playing:

                        break;

                    case MediaPlayer.Event.Paused:

                        break;

                    case MediaPlayer.Event.Stopped:

                        break;

                    // On an error the player is stopped and a toast is shown; nothing retries.
                    case MediaPlayer.Event.EncounteredError: {

                        mediaPlayer.stop();

                        Toast.makeText(VodActivity.this, "Play error！", Toast.LENGTH_LONG).show();

                    }

                    break;

                    // Each buffering event pauses playback if it is running, and only an event
                    // reporting 100 percent resumes it. For example, events at 40 and then 100
                    // percent pause on the first and play on the second.
                    case MediaPlayer.Event.Buffering: {

                        if (mediaPlayer.isPlaying()) {

                            mediaPlayer.pause();

                        }

                        if (event.getBuffering() >= 100.0f) {

                            mediaPlayer.play();

                        }

                    }

                    break;

                }

            }

        });

        media = new Media(libVlc, uri);

        mediaPlayer.setMedia(media);

        media.release();

        vout = mediaPlayer.getVLCVout();

        vout.setVideoView(surfaceView);

        vout.attachViews();

        vout.addCallback(new IVLCVout.Callback() {

            @Override

            public void onSurfacesCreated(IVLCVout vlcVout) {

                int displayWidth = getWindow().getDecorView().getWidth();

                int displayHeight = getWindow().getDecorView().getHeight();

                // A zero width or height means the window has no size yet, so the window size,
                // aspect ratio and scale are all left unset.
                if (displayWidth * displayHeight == 0) {

                    return;

                }

                mediaPlayer.getVLCVout().setWindowSize(displayWidth, displayHeight);

                mediaPlayer.setAspectRatio("16:9");

                mediaPlayer.setScale(0);

            }

            @Override

            public void onSurfacesDestroyed(IVLCVout vlcVout) {

            }

        });

        // Called last, after the media is set and the output is attached to the surface.
        mediaPlayer.play();

    }



    /**
     * Must run before readExtras, because startPlayer draws into surfaceView and the popup is
     * anchored to surfaceFrame.
     */
    private void bindViews() {

        surfaceView = findViewById(R.id.surface);

        surfaceFrame = findViewById(R.id.player_surface_frame);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    private void setSurfaceClickListener(){

        surfaceView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                toggleControls();


            }

        });

    }

    /**
     * Anchors the popup to the bottom of the surface frame; any exception is ignored, leaving the
     * controls unshown and the caller unaffected.
     */
    private void showControlsPopup(){

        try {

            controlsPopup.showAtLocation(surfaceFrame, Gravity.BOTTOM, 0, 0);


        }

        catch (Exception e)

        {

        }

    }

    /**
     * Each extra is copied only when its key is present, otherwise the field keeps its earlier
     * value.
     */
    private void readExtras(){

        Bundle extras = getIntent().getExtras();




        if (extras != null) {

            if(extras.containsKey("name")) {

                movieName = extras.getString("name", movieName);

            }

        }



        if (extras != null) {

            if(extras.containsKey("image")) {

                imageUrl = extras.getString("image", imageUrl);

            }

        }



        if (extras != null) {

            if(extras.containsKey("link")) {

                videoLink = extras.getString("link", videoLink);



            }

        }



        if (extras != null) {

            if(extras.containsKey("hd")) {

                resolution = extras.getString("hd",resolution);



            }

        }



        uri = Uri.parse(videoLink);





        // The order matters: initControls creates the seek bar and time labels, startPlayer
        // creates the player, and only then can setupSeekBar and updateProgress read the player's
        // length and time.
        initControls(); //initialize the controls

        startPlayer(uri); //start the video

        setSurfaceClickListener(); //enable surfaceclicklistener

        setupSeekBar();

        // Set before updateProgress because its loop only keeps reposting while playing is true.
        playing = true; // video is now playing

        updateProgress();

    }

    /**
     * Listens for the platform connectivity-change broadcast; onResume calls this only while no
     * receiver is stored, so at most one is registered.
     */
    private void registerConnectivityReceiver(){

        IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        connectivityReceiver = new ConnectivityReceiver();

        registerReceiver(connectivityReceiver, filter);



    }

    private void displayControls(){

        showControlsPopup();

    }

    private void hideControls(){

        controlsPopup.dismiss();

    }

    /**
     * Uses one second of the count and reposts the hide runnable one second from now. From 8 the
     * runnable runs at 8, 7, ... 1, each time ticking and reposting, and the run at 0 hides the
     * bar, about 8 seconds after the start.
     */
    private void tickHideCountdown() {

        hideCountdown--;

        long timeAdded = SystemClock.uptimeMillis()+1000;

        hideHandler.postAtTime(hideControlsRunnable,timeAdded);

    }

    // Counts down once per second and hides the controls when it reaches zero
    private void scheduleHide() {

        // Removing the pending runnable first keeps at most one countdown alive, so repeated
        // presses restart the timer instead of stacking timers.
        hideHandler.removeCallbacks(hideControlsRunnable);

        hideCountdown = 8;

        hideControlsRunnable = new Runnable() {

            @Override

            public void run() {

                // At zero the bar is hidden only if it is still visible, so a bar the user already
                // hid is not toggled back on.
                if (hideCountdown < 1) {

                    if (controlsVisible) {

                        toggleControls();

                    }

                    return;

                }

                tickHideCountdown();

            }

        };

        // Runs the first step at once instead of posting it, so the count drops to 7 immediately.
        hideControlsRunnable.run();

    }

    /**
     * Sets the seek bar's range to the player's length in milliseconds, then posts a loop on a new
     * Handler that updates the bar and both time labels each second.
     */
    private void updateProgress(){
        try{

            seekBar.setProgress(0);
            seekBar.setMax(0);
            seekBar.setMax((int) mediaPlayer.getLength());


            progressHandler = new Handler();
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mediaPlayer !=null && playing){

                        // Times are shown as hours.minutes.seconds. Example: a length of 3,725,000
                        // ms gives 1 hour, 62 minus 60 = 2 minutes and 3725 minus 3720 = 5
                        // seconds, shown as 01.02.05.
                        String total = String.format("%02d.%02d.%02d", TimeUnit.MILLISECONDS.toHours(mediaPlayer.getLength()),TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getLength())-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mediaPlayer.getLength())),TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getLength())-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getLength())));
                        String current = String.format("%02d.%02d.%02d", TimeUnit.MILLISECONDS.toHours(mediaPlayer.getTime()),TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getTime())-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mediaPlayer.getTime())),TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getTime())-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getTime())));

                        seekBar.setMax(0);
                        seekBar.setMax((int) mediaPlayer.getLength());
                        seekBar.setProgress((int) mediaPlayer.getTime());
                        startTimeText.setText(current);
                        totalTimeText.setText(total);
                        // Reposts only while the player exists and playing is true, so pausing or
                        // onDestroy ends the loop at its next tick.
                        progressHandler.postDelayed(this,1000);
                    }
                }
            });
        }catch (Exception ex){

        }
    }

    /**
     * The bar's max is the length in milliseconds, so a user drag to a progress value seeks
     * straight to that time. Updates from updateProgress pass fromUser as false and do not seek.
     */
    private void setupSeekBar() {

        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

            @Override

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {

                    mediaPlayer.setTime(progress);

                    }

                }



            @Override

            public void onStartTrackingTouch(SeekBar seekBar) {

            }



            @Override

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        };

        this.seekBar.setOnSeekBarChangeListener(seekListener);

        int max = (int) mediaPlayer.getLength();

        int progress = (int) mediaPlayer.getTime();

        this.seekBar.setMax(max);

        this.seekBar.setProgress(progress);

    }

    /**
     * Showing focuses pause while playing or play while paused, refreshes the progress and
     * restarts the hide countdown; hiding only dismisses the popup.
     */
    private void toggleControls(){

        if(controlsVisible){

            hideControls();

            controlsVisible = false;

        }else{

            controlsVisible = true;

            Button focusButton = playing ? pauseButton : playButton;

            focusButton.requestFocus();

            updateProgress();

            hideCountdown = 8;

            displayControls();

            scheduleHide();

        }

    }

    /**
     * Inflates the control bar into a full-screen popup that takes focus, and wires its buttons.
     * Forward and rewind jump by 20,000 ms and restart the hide countdown; play and pause swap
     * which of the two buttons is visible and focused. A task posted 500 ms later first shows the
     * popup, starts the countdown and loads the background image.
     */
    protected void initControls(){

        final View popupView = getLayoutInflater().inflate(R.layout.controls_bar, null, false);

        controlsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        controlsPopup.setAnimationStyle(R.style.AnimationFade);

        playButton = popupView.findViewById(R.id.play_button);

        pauseButton = popupView.findViewById(R.id.pause_button);

        forwardButton = popupView.findViewById(R.id.forward_button);

        rewindButton = popupView.findViewById(R.id.rewind_button);

        titleText = popupView.findViewById(R.id.md_movie_name);

        resolutionText = popupView.findViewById(R.id.resolution);

        seekBar = popupView.findViewById(R.id.seekBar);

        startTimeText = popupView.findViewById(R.id.timer_start);

        totalTimeText = popupView.findViewById(R.id.timer_total);

        backgroundImage = popupView.findViewById(R.id.imageBackground);

        titleText.setText(movieName);

        resolutionText.setText(resolution);

        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Example: at 65,000 ms, forward seeks to 85,000 ms and the seek bar is refreshed
                // at once instead of at the next tick.
                mediaPlayer.setTime(mediaPlayer.getTime()+20000);

                updateProgress();

                hideCountdown = 8;

                scheduleHide();

            }

        });

        rewindButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                try {

                    mediaPlayer.setTime(mediaPlayer.getTime() - 20000);

                    updateProgress();

                    hideCountdown = 8;

                    scheduleHide();

                }catch (Exception ex){

                }

            }

        });

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)

            {

                // playing is set before updateProgress so the new progress loop keeps reposting.
                mediaPlayer.play();

                playing = true;

                updateProgress();

                playButton.setVisibility(View.GONE);

                pauseButton.setVisibility(View.VISIBLE);

                pauseButton.requestFocus();

            }
        });




        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Clearing playing ends the progress loop at its next tick and keeps the
                // connectivity receiver from resuming playback.
                mediaPlayer.pause();

                playing = false;

                pauseButton.setVisibility(View.GONE);

                playButton.setVisibility(View.VISIBLE);

                playButton.requestFocus();

            }

        });



        new Handler().postDelayed(new Runnable() {

            @Override

            public void run() {

                updateProgress();

                hideCountdown = 8;

                scheduleHide();

                pauseButton.requestFocus();

                showControlsPopup();

                titleText.setText(movieName);



                // Shows the app logo while the image loads and if it fails, and caches both the
                // downloaded data and the decoded image on disk.
                RequestOptions requestOptions = new RequestOptions().

                        fitCenter()

                        .placeholder(R.drawable.app_logo)

                        .error(R.drawable.app_logo)

                        .diskCacheStrategy(DiskCacheStrategy.ALL)

                        .priority(Priority.HIGH);

                Glide.with(getApplicationContext())

                        .load(imageUrl)

                        .apply(requestOptions)

                        .into(backgroundImage);

            }

        }, 500);

    }

    /**
     * Enter and D-pad center toggle the controls on key down only, so one press toggles once; the
     * event is still passed on, so a focused button also receives it.
     */
    @Override

    public boolean dispatchKeyEvent(KeyEvent event) {

        switch(event.getKeyCode()){

            case KeyEvent.KEYCODE_ENTER:

            case KeyEvent.KEYCODE_DPAD_CENTER:

                if(event.getAction() == KeyEvent.ACTION_DOWN){

                    toggleControls();

                }

        }

        return super.dispatchKeyEvent(event);

    }

    class ConnectivityReceiver extends BroadcastReceiver

    {

        @Override

        public void onReceive( Context context, Intent intent ) {

            boolean isConnected = NetworkStateChecker.isConnected(context);

            if(!isConnected){

                // A lost connection pauses playback, and a restored connection starts it again
                // unless the user has paused it.
                if(mediaPlayer.isPlaying()){

                    mediaPlayer.pause();

                }

            }else{

                if(!mediaPlayer.isPlaying() && playing){

                    mediaPlayer.play();

                }

            }

        }

    }

    /**
     * Stops playback and detaches the output before finishing. With no player, back does nothing,
     * because super is not called.
     */
    @Override

    public void onBackPressed() {

        if(mediaPlayer !=null) {

            mediaPlayer.stop();

            mediaPlayer.getVLCVout().detachViews();

            finish();

        }

    }

    /**
     * bindViews comes first because readExtras starts the player, which needs the surface view.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vod);

        bindViews();

        readExtras();

    }

    /**
     * Unregisters the receiver and clears playing so the progress loop stops reposting, then
     * releases the player, detaches its output and releases the LibVLC instance.
     */
    @Override

    protected void onDestroy() {

        super.onDestroy();

        if(connectivityReceiver!=null) {

            unregisterReceiver(connectivityReceiver);

        }

        playing = false;

        if(mediaPlayer !=null) {

            mediaPlayer.release();

            vout.detachViews();

            libVlc.release();

        }

        finish();

    }

    @Override

    protected void onPause() {

        super.onPause();

        // Views are detached only if the player was playing. onResume attaches them again.
        if (mediaPlayer.isPlaying()) {

            mediaPlayer.pause();

            vout.detachViews();

        }

    }

    /**
     * Attaches the surface again after onStop detached it, so onResume then finds the views
     * attached and skips its own attach.
     */
    @Override

    protected void onRestart() {

        super.onRestart();

        vout.setVideoView(surfaceView);

        vout.attachViews();

    }

    /**
     * Registers the receiver once, attaches the output if onPause or onStop detached it, then
     * calls play. On first launch the output is already attached by startPlayer, so only play
     * runs.
     */
    @Override

    protected void onResume() {

        super.onResume();

        if(connectivityReceiver==null) {

            registerConnectivityReceiver();

        }

        if (!vout.areViewsAttached()) {

            vout.setVideoView(surfaceView);

            vout.attachViews();

        }

        mediaPlayer.play();

    }

    @Override

    protected void onStart() {

        super.onStart();

    }

    /**
     * Stops playback instead of pausing it and detaches the output; onRestart attaches it again.
     */
    @Override

    protected void onStop() {

        super.onStop();

        mediaPlayer.stop();

        mediaPlayer.getVLCVout().detachViews();

    }

}
