/*
 * Plays live TV channels full screen through LibVLC on a SurfaceView and lets the user pick,
 * search and switch channels with touch or remote keys. Categories and channels come from
 * AppPreferences.ChannelStore. The shared channels list, channelIndex and the two history lists
 * tie the channel popup, the zapping keys and the back-to-previous key together. onCreate must run
 * bindViews, then setupMainUi (which builds both popups before filling lists and starting the
 * player), then the clock thread. The lifecycle methods, a connectivity receiver and the recording
 * flag then pause, resume or stop the one player and the background recording task.
 */
package com.britetro.cobratv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britetro.cobratv.adapters.ChannelAdapter;
import com.britetro.cobratv.adapters.GroupAdapter;
import com.britetro.cobratv.utils.AppPreferences;
import com.britetro.cobratv.models.Category;
import com.britetro.cobratv.models.Channel;
import com.britetro.cobratv.network.ChannelSync;
import com.britetro.cobratv.network.NetworkStateChecker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Implements View.OnTouchListener so a view can forward its touches to the same GestureDetector
 * that onTouchEvent uses, where a single tap opens the channel popup.
 */
public class LiveActivity extends Activity implements View.OnTouchListener {
    private Timer recordTimer;
    private Date currentTime;
    private TextView timeText;
    private LinearLayout recordingTimerLayout;
    private Button updateButton, searchButton, recordButton, recordedFilesButton;
    private TextView recordingTimerText;
    private RecordingTask recordingTask;
    private ConstraintLayout channelDetails;
    private GestureDetector gestureDetector;
    private TextView channelNameText, channelNumberText, channelGroupText;
    private ImageView channelImage;
    private ProgressBar loadingBar;
    private ListView searchList;
    private ListView channelList;
    private ListView groupList;
    private ChannelAdapter channelAdapter, searchAdapter;
    private GroupAdapter groupAdapter;
    private SearchView channelsSearch;
    private Category currentGroup;
    /**
     * Categories in store order; setupMainUi reads entry 1, so at least two are needed for
     * playback to start.
     */
    private List<Category> groups = new ArrayList<>();
    /**
     * Position, in the group list, of the group whose channels fill channels; lastGroupIndex is
     * the group recorded when a channel is played.
     */
    private int groupIndex = 0;
    private PopupWindow mainPopup, searchPopup;
    private static final String TAG = LiveActivity.class.getCanonicalName();
    private Uri channelUri;
    private FrameLayout playerFrame;
    /**
     * Channel positions, newest first, seeded with two zeros by setupMainUi; pushChannelHistory
     * inserts at the front, so entry 1 is the position played before the newest one.
     */
    ArrayList<Integer> channelHistory = new ArrayList<>(2);
    /**
     * Same scheme as channelHistory for group positions, seeded with two ones to match the group
     * opened at start.
     */
    ArrayList<Integer> groupHistory = new ArrayList<>(2);
    /**
     * Written on the UI thread by the record button and onStop, and on RecordingTask's thread by
     * its catch; read by the copy loop and the REC timer, and clearing it ends both.
     */
    private boolean recording = false;
    /**
     * Backs channelAdapter; it is only ever cleared and refilled in place, followed by a notify,
     * so the adapter built over this object sees each new group.
     */
    private List<Channel> channels = new ArrayList<>();
    /**
     * Backs searchAdapter in the same way: refilled in place on each change of the query text.
     */
    private List<Channel> searchResults = new ArrayList<>();
    private ArrayList<String> recordedFileNames;
    private int lastGroupIndex = 0;
    /**
     * Counters for the REC label, plus the read and connect timeouts in milliseconds that
     * RecordingTask sets on its connection.
     */
    private int channelIndex = 0, recordSeconds = 0, recordMinutes = 0, recordHours = 0, readTimeoutMs = 5000, connectTimeoutMs = 30000;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;
    private Media media;
    private IVLCVout vlcVout;
    private ArrayAdapter<String> recordedFilesAdapter;
    private Channel currentChannel;
    private ConnectivityReceiver connectivityReceiver;
    private Thread clockThread;


    /**
     * Looks up a category's channels by its id string; the group click handler sends id "0" to
     * getFavourites instead of here.
     */
    private List<Channel> getChannelsForGroup(String group) {
        return AppPreferences.ChannelStore.getChannelsByCategory(group);
    }

    /**
     * Matching is done by the store; called on each change of the search text.
     */
    private List<Channel> searchChannels(String queryString) {
        return AppPreferences.ChannelStore.searchChannels(queryString);
    }


    /**
     * Switches the running player to another stream, reusing the LibVLC and MediaPlayer made by
     * startPlayer. channelIndex must already hold the channel's position, because that value is
     * pushed onto the history. Any exception, for example before the player exists, is swallowed,
     * leaving the steps before it done.
     */
    private void playChannel(Channel listedChannel) {
        try {
            showChannelInfo(listedChannel);
            currentChannel = listedChannel;
            pushChannelHistory(channelIndex);
            channelUri = Uri.parse(listedChannel.getUrl());
            // The views are detached while the media is swapped and attached to the same surface
            // again just before play.
            vlcVout.detachViews();
            media = new Media(libVlc, channelUri);
            mediaPlayer.setMedia(media);
            // The player has already been given the media, so this reference is released at once,
            // as startPlayer does.
            media.release();
            vlcVout.setVideoView(surfaceView);
            vlcVout.attachViews();
            mediaPlayer.play();
        } catch (Exception ignored) {
        }
    }

    /**
     * Finds the player-screen views in activity_live; the popup views are found later, in
     * createMainPopup and createSearchPopup. The loading bar starts hidden and is shown only while
     * an update task runs.
     */
    private void bindViews() {
        loadingBar = findViewById(R.id.loading);
        loadingBar.setVisibility(View.GONE);
        channelNameText = findViewById(R.id.channelName);
        channelNumberText = findViewById(R.id.channelNumber);
        channelGroupText = findViewById(R.id.channelGroup);
        channelImage = findViewById(R.id.channelImage);
        channelDetails = findViewById(R.id.channelDetails);
        recordingTimerText = findViewById(R.id.recordingTimer);
        recordingTimerLayout = findViewById(R.id.recordingTimerLayout);
        timeText = findViewById(R.id.tvTime);
    }

    /**
     * Listens for connectivity change broadcasts. onResume calls this only while no receiver
     * exists, so at most one is registered per activity; onDestroy unregisters it.
     */
    private void registerConnectivityReceiver() {
        IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, networkIntentFilter);
    }

    /**
     * Opens the channel popup at the left of the player with the group list at the previous group
     * and the channel list at the previous channel from the histories. Both lookups also overwrite
     * lastGroupIndex and channelIndex as a side effect.
     */
    private void showChannelPopup() {
        try {
            groupList.requestFocus();
            groupList.setSelection(getGroupPosition());
            groupList.smoothScrollToPosition(getGroupPosition());
            // Focus leaves the group list and goes to the channel list, so the first D-pad keys
            // move through channels rather than groups.
            groupList.clearFocus();
            mainPopup.showAtLocation(playerFrame, Gravity.LEFT, 0, 0);
            channelList.clearFocus();
            channelList.requestFocus();
            channelList.requestFocusFromTouch();
            channelList.setSelection(getChannelPosition());
        } catch (Exception ignored) {
        }
    }

    /**
     * Centres the search popup and expands its SearchView with focus, so typing goes straight into
     * the query.
     */
    private void showSearchPopup() {
        try {
            searchPopup.showAtLocation(playerFrame, Gravity.CENTER, 0, 0);
            channelsSearch.setFocusable(true);
            channelsSearch.setIconified(false);
            channelsSearch.requestFocus();
        } catch (Exception ignored) {
        }
    }

    /**
     * Order matters here: channelList, needed for the adapter, is found in createMainPopup, so
     * both popups are built first. It opens the second category, fills channels, seeds both
     * histories and starts the player on that group's first channel. With fewer than two
     * categories or an empty group, get throws, the rest is skipped, and mediaPlayer stays null.
     */
    private void setupMainUi() {
        try {
            gestureDetector = new GestureDetector(this, new GestureListener());
            createSearchPopup();
            createMainPopup();
            groups = getGroups();
            groupIndex = 1;
            currentGroup = groups.get(1);
            channels.clear();
            channels.addAll(getChannelsForGroup(currentGroup.getId()));
            if (channelAdapter != null) {
                channelAdapter.notifyDataSetChanged();
            } else {
                channelAdapter = new ChannelAdapter(getApplicationContext(), channels);
                channelList.setAdapter(channelAdapter);
            }
            // Both histories start with two entries so index-1 lookups work before any choice; the
            // channel entries match position 0, played below, and the group entries match
            // groupIndex 1.
            channelHistory.add(0, 0);
            channelHistory.add(1, 0);
            groupHistory.add(0, 1);
            groupHistory.add(1, 1);
            channelUri = Uri.parse(channels.get(0).getUrl());
            currentChannel = channels.get(0);
            startPlayer(channelUri);
            // Opens the channel popup 1.5 seconds after playback starts, so the user can pick a
            // channel over the running stream.
            new Handler().postDelayed(new Runnable() {
                @SuppressLint("SetTextI18n")
                public void run() {
                    showChannelPopup();
                }
            }, 1500);
        } catch (Exception ignored) {
        }
    }

    private List<Channel> getFavourites() {
        return AppPreferences.ChannelStore.getFavourites();
    }

    private List<Category> getGroups() {
        return AppPreferences.ChannelStore.getCategories();
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult checks.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }


    /**
     * The "kk" pattern counts hours from 1 to 24, so five seconds past midnight shows as 24:00:05.
     */
    private void updateClock() {
        currentTime = Calendar.getInstance().getTime();
        timeText.setText(DateFormat.format("kk:mm:ss", currentTime));
    }

    /**
     * Returns the previous position, entry 1 of channelHistory, and also stores it in
     * channelIndex, so a caller that then selects or plays it keeps the index in step. If the list
     * holds fewer than two entries the catch returns 1 and channelIndex is left alone.
     */
    public int getChannelPosition() {
        try {
            if (channelHistory.get(1) != null) {
                channelIndex = channelHistory.get(1);
                return channelHistory.get(1);
            } else {
                channelIndex = channelHistory.get(0);
                return channelHistory.get(0);
            }
        } catch (Exception ex) {
            return 1;
        }
    }

    @SuppressLint("SetTextI18n")
    public void pushChannelHistory(int position) {
        try {
            int previousPosition = channelHistory.get(0);
            channelHistory.add(1, previousPosition);
            channelHistory.add(0, position);
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SetTextI18n")
    public void showChannelInfo(Channel channel) {
        channelNameText.setText(channel.getName());
        channelGroupText.setText(currentGroup.getName());
        channelImage.setImageResource(R.drawable.channel_laoding);
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.channel_laoding)
                .error(R.drawable.channel_laoding);
        Glide.with(this).load(channel.getLogo()).apply(options).into(channelImage);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                channelDetails.setVisibility(View.VISIBLE);
            }
        }, 1000);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                channelDetails.setVisibility(View.GONE);
            }
        }, 5500);
    }

    public void openVodPlayer(String url, String name) {
        Intent playerIntent = new Intent(this, VodActivity.class);
        playerIntent.putExtra("name", name);
        playerIntent.putExtra("link", url);
        startActivity(playerIntent);
    }

    /**
     * Creates the LibVLC instance and MediaPlayer used for the rest of the activity, with OpenSL
     * ES audio output, audio time stretching and verbose logging passed as VLC options. It also
     * sets vlcVout, which onPause, onRestart, onResume and onDestroy use whenever mediaPlayer is
     * non-null. Exceptions are swallowed.
     */
    private void startPlayer(Uri uri) {
        try {
            ArrayList<String> args = new ArrayList<>();
            args.add("--aout=opensles");
            args.add("--audio-time-stretch"); // time stretching
            args.add("-vvv"); // verbosity
            libVlc = new LibVLC(this, args);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setKeepScreenOn(true);
            // The surface callbacks take no action; sizing the video output is done in the
            // IVLCVout callback below.
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                }
            });

            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    switch (event.type) {

                        // Buffering events carry a percentage: at 40 the player is paused if it
                        // was playing, and only an event at 100 or more calls play again, so
                        // playback waits for a full buffer.
                        case MediaPlayer.Event.Buffering:
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                            float bufferPercentage = event.getBuffering();
                            if (bufferPercentage >= 100) {
                                Log.i(TAG, "onEvent: buffer success...");
                                mediaPlayer.play();
                            }
                            break;
                        case MediaPlayer.Event.Playing:
                            Log.i(TAG, "onEvent: playing...");
                            break;
                        // On a player error playback stops and a toast is shown; nothing here
                        // retries, so the next play comes from a channel change, a resume or the
                        // connectivity receiver.
                        case MediaPlayer.Event.EncounteredError:
                            Log.i(TAG, "onEvent: error...");
                            mediaPlayer.stop();
                            Toast.makeText(LiveActivity.this, "Play error！", Toast.LENGTH_LONG).show();
                            break;
                        default:

                            break;
                    }
                }
            });

            media = new Media(libVlc, uri);
            mediaPlayer.setMedia(media);
            media.release();
            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(surfaceView);
            vlcVout.attachViews();
            vlcVout.addCallback(new IVLCVout.Callback() {
                @Override
                public void onSurfacesCreated(IVLCVout vlcVout) {
                    // Sizes VLC's output to the window's decor view; if either side is 0, as
                    // before layout, the product is 0 and the call returns without sizing.
                    int displayWidth = getWindow().getDecorView().getWidth();
                    int displayHeight = getWindow().getDecorView().getHeight();

                    if (displayWidth * displayHeight == 0) {
                        Log.e(TAG, "Invalid surface size");
                        return;
                    }
                    mediaPlayer.getVLCVout().setWindowSize(displayWidth, displayHeight);
                    // The aspect ratio is fixed at 16:9, and scale 0 asks VLC to fit the video to
                    // the window size set above.
                    mediaPlayer.setAspectRatio("16:9");
                    mediaPlayer.setScale(0);

                }

                @Override
                public void onSurfacesDestroyed(IVLCVout vlcVout) {

                }
            });
            mediaPlayer.play();
        } catch (Exception e) {
        }


    }

    /**
     * Works like getChannelPosition for groups: returns entry 1 of groupHistory, stores it in
     * lastGroupIndex, and falls back to 1 when the list is too short.
     */
    public int getGroupPosition() {
        try {
            if (groupHistory.get(1) != null) {
                lastGroupIndex = groupHistory.get(1);

                return groupHistory.get(1);
            } else {
                lastGroupIndex = groupHistory.get(0);

                return groupHistory.get(0);
            }
        } catch (Exception ex) {
            return 1;
        }
    }

    @SuppressLint("SetTextI18n")
    public void pushGroupHistory(int position) {
        try {
            int previousPosition = groupHistory.get(0);
            groupHistory.add(1, previousPosition);
            groupHistory.add(0, position);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the search popup once. Its adapter is created on the first non-empty query, over the
     * shared searchResults list.
     */
    protected void createSearchPopup() {
        LayoutInflater layoutInflater = getLayoutInflater();
        @SuppressLint("InflateParams") View contentView = layoutInflater.inflate(R.layout.search_channels_dialog, null, false);
        searchPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        searchPopup.setAnimationStyle(R.style.TopAnimationFade);
        channelsSearch = contentView.findViewById(R.id.channelsSearch);
        searchList = contentView.findViewById(R.id.channels_list);
        // The SearchView's inner text field is found by the platform id
        // "android:id/search_src_text" so its text can be set to white.
        int id = channelsSearch.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textView = channelsSearch.findViewById(id);
        textView.setTextColor(Color.WHITE);
        channelsSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // User is typing a query each character
                if (newText.isEmpty()) {
                    searchResults.clear();
                } else {
                    // Each change replaces the results with a new store query. The first non-empty
                    // query creates the adapter and returns before the notify, since a new adapter
                    // already shows the list.
                    searchResults.clear();
                    searchResults.addAll(searchChannels(newText));
                    if (searchAdapter == null) {
                        searchAdapter = new ChannelAdapter(getApplicationContext(), searchResults);
                        searchList.setAdapter(searchAdapter);
                        return false;
                    }
                }
                searchAdapter.notifyDataSetChanged();
                return false;
            }
        });
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The channel comes from the search adapter, and the popup closes before playback.
                // channelIndex is not changed on this path.
                Channel listedChannel = searchAdapter.getItem(position);
                searchPopup.dismiss();
                try {
                    playChannel(listedChannel);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Builds the channel popup: search, update, record and recorded-files buttons, the group list
     * and the channel list, with their listeners. Each button closes the popup after it acts.
     */
    protected void createMainPopup() {
        LayoutInflater layoutInflater = getLayoutInflater();
        @SuppressLint("InflateParams") View contentView = layoutInflater.inflate(R.layout.popupwindow, null, false);
        mainPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mainPopup.setAnimationStyle(R.style.AnimationFade);
        mainPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        searchButton = contentView.findViewById(R.id.btn_search);
        updateButton = contentView.findViewById(R.id.btn_update_channels);
        recordButton = contentView.findViewById(R.id.btn_record);
        recordedFilesButton = contentView.findViewById(R.id.btn_recorded_files);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchPopup();
                mainPopup.dismiss();
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPopup.dismiss();
                // Starts the update chain: UpdateTask, then CacheTask, then RefreshTask, each
                // launched from the previous one's onPostExecute.
                new UpdateTask().execute();
            }
        });
        recordedFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPopup.dismiss();
                try {
                    showRecordedFiles();
                } catch (Exception ex) {
                    Log.d("recorded Files", ex.getMessage());
                }
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // Starting needs a current channel and resets the REC counters. Pressing again
                // while recording takes the stop branch below.
                if (!recording && currentChannel != null) {
                    recordSeconds = 0;
                    recordMinutes = 0;
                    recordHours = 0;
                    recording = true;
                    recordingTimerLayout.setVisibility(View.VISIBLE);
                    // Recording opens its own connection to the channel URL and copies raw bytes
                    // to a file. The LibVLC player is not involved. It runs on the pool, so the
                    // serial tasks, such as the update chain, do not wait for it to end.
                    recordingTask = (RecordingTask) new RecordingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentChannel.getUrl());
                    final String channelName = currentChannel.getName();
                    recordTimer = new Timer();
                    recordTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Units roll over only when seconds reach 60. At 00:59:59 the
                                    // next tick gives 60 seconds, which adds a minute to make 60,
                                    // which adds an hour, so the label reads 01:00:00.
                                    recordSeconds++;
                                    if (recordSeconds == 60) {
                                        recordMinutes = recordMinutes + recordSeconds / 60;
                                        recordSeconds = recordSeconds % 60;
                                        recordHours = recordHours + recordMinutes / 60;
                                        recordMinutes = recordMinutes % 60;
                                    }
                                    recordingTimerText.setText(String.format(Locale.ENGLISH, "%s%s%02d:%02d:%02d", "REC: ", channelName + "  ", recordHours, recordMinutes, recordSeconds));
                                    // The timer stops itself on the first tick after recording
                                    // turns false, as it does when the recording fails. That last
                                    // tick still writes the label, and hides it.
                                    if (!recording) {
                                        recordingTimerLayout.setVisibility(View.GONE);
                                        recordTimer.purge();
                                        recordTimer.cancel();
                                    }
                                }
                            });
                        }
                    }, 0L, 1000L);
                } else if (recording) {
                    // Stopping clears the flag, which the copy loop checks after each read,
                    // cancels the task with interruption, and cancels the timer so no later tick
                    // is scheduled.
                    recording = false;
                    recordingTimerLayout.setVisibility(View.GONE);
                    recordingTask.cancel(true);
                    recordTimer.cancel();
                }
                mainPopup.dismiss();
            }
        });
        groupList = contentView.findViewById(R.id.pac_content);
        channelList = contentView.findViewById(R.id.chn_list);
        channelList.setNextFocusDownId(R.id.chn_list);
        channelList.setNextFocusUpId(R.id.chn_list);
        groupAdapter = new GroupAdapter(this, AppPreferences.ChannelStore.getCategories());
        groupList.setAdapter(groupAdapter);
        groupList.smoothScrollToPosition(lastGroupIndex);
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a group refills the shared channels list: id "0" loads the favourites,
                // any other id that category's channels. The pick is pushed onto groupHistory,
                // focus moves to the first channel, and moving left from the channel list leads
                // back to the group list.
                groupIndex = position;
                pushGroupHistory(position);
                currentGroup = groupAdapter.getItem(position);
                if (!currentGroup.getId().equals("0")) {
                    channels.clear();
                    channels.addAll(getChannelsForGroup(currentGroup.getId()));
                } else {
                    channels.clear();
                    channels.addAll(getFavourites());
                }
                if (channelAdapter != null) {
                    channelAdapter.notifyDataSetChanged();
                } else {
                    channelAdapter = new ChannelAdapter(getApplicationContext(), channels);
                    channelList.setAdapter(channelAdapter);
                }
                groupList.clearFocus();
                channelList.clearFocus();
                channelList.requestFocus();
                channelList.requestFocusFromTouch();
                channelList.setSelection(0);
                channelList.setNextFocusLeftId(R.id.pac_content);
            }
        });
        groupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles whether a group is hidden only while the "showHiddenGroups"
                // preference is false. Its default is true, and then false is returned so the
                // press is not consumed.
                if (!AppPreferences.prefs.getBoolean("showHiddenGroups", true)) {
                    Category group = groupAdapter.getItem(position);
                    if (AppPreferences.ChannelStore.isHiddenCategory(group)) {
                        AppPreferences.ChannelStore.unhideCategory(group);
                    } else {
                        AppPreferences.ChannelStore.hideCategory(group);
                    }
                    groupAdapter.notifyDataSetChanged();
                    return true;
                } else {
                    return false;
                }
            }
        });
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // channelIndex is set before playChannel pushes it, and the group now shown
                // becomes lastGroupIndex, which is pushed onto groupHistory after playback starts.
                channelIndex = position;
                lastGroupIndex = groupIndex;
                Channel listedChannel = channelAdapter.getItem(channelIndex);
                mainPopup.dismiss();
                try {
                    playChannel(listedChannel);
                    pushGroupHistory(lastGroupIndex);
                } catch (Exception ex) {
                }
            }
        });
        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles favourite status. In the group named "FAVOURITE" the list
                // is reloaded from the store so a removed favourite disappears at once; elsewhere
                // only the adapter is refreshed.
                Channel channel = channels.get(position);
                if (AppPreferences.ChannelStore.isFavourite(channel)) {
                    AppPreferences.ChannelStore.removeFavourite(channel);
                    if (currentGroup.getName().equals("FAVOURITE")) {
                        channels.clear();
                        channels.addAll(AppPreferences.ChannelStore.getFavourites());
                    }
                } else {
                    AppPreferences.ChannelStore.addFavourite(channel);
                }
                channelAdapter.notifyDataSetChanged();
                return true;
            }
        });
        // With "showHiddenGroups" true, the default, the group adapter's filter runs with the
        // constraint "filter"; which groups it keeps is decided inside GroupAdapter.
        if (AppPreferences.prefs.getBoolean("showHiddenGroups", true)) {
            groupAdapter.getFilter().filter("filter");
            groupAdapter.notifyDataSetChanged();
        }
        // The popup is built with focus on the first channel; showChannelPopup later selects the
        // history position.
        groupList.clearFocus();
        channelList.clearFocus();
        channelList.requestFocus();
        channelList.requestFocusFromTouch();
        channelList.setSelection(0);
    }

    /**
     * Runs on RecordingTask's thread. From API level M it asks for storage permission, but the
     * request is asynchronous, so the file is created at once whatever the answer. The name is the
     * channel name, a yyyyMMdd_HHmmss timestamp and "_", then a unique part added by
     * createTempFile before ".mp4", so two recordings in the same second get different files.
     */
    public File createRecordingFile() throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        return File.createTempFile(
                currentChannel.getName() + timeStamp + "_",
                ".mp4",
                new File(getRecordingDirectory())
        );
    }

    /**
     * The IPTV_Rec folder sits under the public Movies directory; mkdir creates only that last
     * level and its result is not checked, so on failure the path is still returned and file
     * creation later throws.
     */
    public String getRecordingDirectory() {
        File recordingFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + "/IPTV_Rec");
        if (!recordingFolder.exists()) {
            recordingFolder.mkdir();
        }
        return recordingFolder.getAbsolutePath();
    }

    /**
     * Lists every file name in the recording folder in a dialog: a click plays the file in
     * VodActivity, a long press deletes it. If the folder cannot be listed, listFiles returns null
     * and the length access throws, which the recorded-files button catches and logs.
     */
    public void showRecordedFiles() {
        File recordingDir = new File(getRecordingDirectory());
        File[] list = recordingDir.listFiles();
        String[] namesArray = new String[list.length];
        for (int i = 0; i < namesArray.length; i++) {
            namesArray[i] = list[i].getName();
        }
        recordedFileNames = new ArrayList<>(Arrays.asList(namesArray));
        recordedFilesAdapter = new ArrayAdapter<>(this, R.layout.episode_item, R.id.chnl_name, recordedFileNames);
        if (recordedFilesAdapter.getCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this);
            builder.setTitle(R.string.select_file);
            @SuppressLint("InflateParams") View filesView = getLayoutInflater().inflate(R.layout.dialog_series, null);
            ListView filesList = filesView.findViewById(R.id.series_list);
            filesList.setAdapter(recordedFilesAdapter);
            filesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The link is rebuilt from the folder path and the name shown on that row.
                    String link = "file://" + getRecordingDirectory() + "/" + recordedFilesAdapter.getItem(position);

                    openVodPlayer(link, recordedFilesAdapter.getItem(position));
                }
            });
            filesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row at this position is removed only when the file was really deleted,
                    // so the list stays in step with the folder.
                    Uri uri = Uri.parse("file://" + getRecordingDirectory() + "/" + recordedFilesAdapter.getItem(position));
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            recordedFileNames.remove(position);
                            recordedFilesAdapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
            });
            builder.setView(filesView);
            builder.create().show();
        } else {
            Toast.makeText(LiveActivity.this, R.string.no_recorded_files, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background thread that posts updateClock to the UI thread once a second. onDestroy
     * interrupts it: during sleep this throws InterruptedException, which ends the loop, and
     * between sleeps the loop test ends it.
     */
    public void startClockThread() {
        clockThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateClock();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        clockThread.start();
    }

    /**
     * Back first closes the channel popup if it is open; otherwise it stops playback and ends the
     * activity with finish() rather than the superclass method.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        if (mainPopup != null && mainPopup.isShowing()) {
            mainPopup.dismiss();
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        surfaceView = findViewById(R.id.surface);
        playerFrame = findViewById(R.id.player_surface_frame);
        surfaceHolder = surfaceView.getHolder();
        bindViews();
        setupMainUi();
        startClockThread();
    }

    @Override
    protected void onDestroy() {
        // The player is released before its views are detached, and LibVLC, which both came from,
        // is released last.
        super.onDestroy();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        clockThread.interrupt();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            vlcVout.detachViews();
            libVlc.release();
        }
        finish();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Channel up and down wrap around. With 3 channels, up from index 2 goes to 0; down from 0
        // sets the index to 3, then subtracts one to reach 2. Each zap also pushes lastGroupIndex
        // onto groupHistory, so both histories grow together.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Zapping works only while the channel popup is closed and the position is in the
                // list shown, which another group may have replaced; while it is open, the keys go
                // to its lists.
                if (mainPopup != null && !mainPopup.isShowing() && channelIndex < channels.size()) {
                    if (channelIndex == (channelAdapter.getCount() - 1)) {
                        channelIndex = 0;
                    } else {
                        channelIndex += 1;
                    }
                    playChannel(channelAdapter.getItem(channelIndex));
                    pushGroupHistory(lastGroupIndex);
                }
                return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (mainPopup != null && !mainPopup.isShowing() && channelIndex < channels.size()) {
                    if (channelIndex == (channelAdapter.getCount() - 1)) {
                        channelIndex = 0;
                    } else {
                        channelIndex += 1;
                    }
                    playChannel(channelAdapter.getItem(channelIndex));
                    pushGroupHistory(lastGroupIndex);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mainPopup != null && !mainPopup.isShowing() && channelIndex < channels.size()) {
                    if (channelIndex == 0) {
                        channelIndex = channelAdapter.getCount();
                    }
                    channelIndex -= 1;
                    playChannel(channelAdapter.getItem(channelIndex));
                    pushGroupHistory(lastGroupIndex);
                }
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (mainPopup != null && !mainPopup.isShowing() && channelIndex < channels.size()) {
                    if (channelIndex == 0) {
                        channelIndex = channelAdapter.getCount();
                    }
                    channelIndex -= 1;
                    playChannel(channelAdapter.getItem(channelIndex));
                    pushGroupHistory(lastGroupIndex);
                }
                return true;
            // Center and Enter open the channel popup when it is closed; both keys are consumed
            // either way.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mainPopup != null && !mainPopup.isShowing()) {
                    showChannelPopup();
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
                if (mainPopup != null && !mainPopup.isShowing()) {
                    showChannelPopup();
                }
                return true;

            // Goes back to the previous position from the channel history and looks it up in the
            // list shown now, if that list is long enough. It does not use the list that was shown
            // when that position was played.
            case KeyEvent.KEYCODE_0:
                if (getChannelPosition() < channels.size()) {
                    playChannel(channelAdapter.getItem(getChannelPosition()));
                    pushGroupHistory(getGroupPosition());
                }
                return true;

            // Back goes through onBackPressed, so an open popup is closed before playback is
            // stopped.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }
        // Keys not handled above get the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Views are detached only if playback was running. The player is null when setup found no
        // channel to play.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            vlcVout.detachViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
        }
    }

    /**
     * Attaches the views that onStop detached. onResume, which follows, then finds them attached
     * and only calls play.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mediaPlayer != null) {
            vlcVout.setVideoView(surfaceView);
            vlcVout.attachViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (connectivityReceiver == null) {
            registerConnectivityReceiver();
        }
        // Playback restarts on every resume, including after onStop has stopped the player, with
        // the views that onPause detached attached again.
        if (mediaPlayer != null) {
            if (!vlcVout.areViewsAttached()) {
                vlcVout.setVideoView(surfaceView);
                vlcVout.attachViews();
            }
            mediaPlayer.play();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops the player and detaches its views. A running recording is ended by clearing the flag
     * and cancelling the task; the REC timer is not cancelled here and is left to the flag.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.getVLCVout().detachViews();
        }
        if (recording) {
            recording = false;
            recordingTimerLayout.setVisibility(View.GONE);
            recordingTask.cancel(true);
        }
    }

    /**
     * Forwards a view's touches to the gesture detector. onTouchEvent below does the same for
     * touches no view consumed, and falls back to the default handling when the detector returns
     * false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (gestureDetector.onTouchEvent(motionEvent))
            return true;
        else
            return super.onTouchEvent(motionEvent);
    }

    /**
     * Second stage of the update chain: shows the loading bar, runs ChannelSync.cache() off the UI
     * thread, then hides the bar and starts RefreshTask. execute() puts it on AsyncTask's serial
     * executor, behind any earlier serial task.
     */
    private class CacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected Void doInBackground(Void... params) {
            ChannelSync.cache();
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void result) {
            onCacheDone(result);
        }

        @SuppressLint("SetTextI18n")
        protected void onCacheDone(Void aVoid) {
            loadingBar.setVisibility(View.GONE);
            new RefreshTask().execute();
        }
    }

    /**
     * Last stage of the chain. After ChannelSync.refresh() it gives the group adapter fresh
     * categories and notifies both adapters. The channels list itself is not reloaded, so the
     * channel list shows the same entries, redrawn. Exceptions, such as from a channel adapter
     * that was never created, are swallowed.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected Void doInBackground(Void... params) {
            ChannelSync.refresh();
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void result) {
            onRefreshDone(result);
        }

        @SuppressLint("SetTextI18n")
        protected void onRefreshDone(Void aVoid) {
            loadingBar.setVisibility(View.GONE);
            try {
                groupAdapter.setCategories(AppPreferences.ChannelStore.getCategories());
                channelAdapter.notifyDataSetChanged();
                groupAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
            }

        }
    }

    /**
     * First stage, started by the update button: shows the loading bar, runs ChannelSync.update()
     * in the background, then hides the bar and starts CacheTask.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected Void doInBackground(Void... params) {
            ChannelSync.update();
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Void result) {
            onUpdateDone(result);
        }

        @SuppressLint("SetTextI18n")
        protected void onUpdateDone(Void aVoid) {
            loadingBar.setVisibility(View.GONE);
            new CacheTask().execute();
        }

    }

    /**
     * Turns a single tap into opening the channel popup when it is closed; the tap is reported as
     * handled whether or not the popup opened.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mainPopup != null && !mainPopup.isShowing()) {
                showChannelPopup();
            }
            return true;
        }
    }

    /**
     * Takes the URL as its first parameter and returns null; its work runs in doInBackground
     * through downloadStream, and it ends when the stream ends, when the flag is cleared, or on
     * any exception.
     */
    private class RecordingTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        protected String downloadStream(String... urls) {
            try {
                URL url = new URL(urls[0]);
                long startTime = System.currentTimeMillis();
                URLConnection connection = url.openConnection();
                connection.setReadTimeout(readTimeoutMs);
                connection.setConnectTimeout(connectTimeoutMs);
                InputStream inputStream = connection.getInputStream();
                // Bytes move in 5 KiB (5120-byte) chunks. The loop reads before checking the flag,
                // so after a stop one more chunk may be read and not written. A stream silent for
                // readTimeoutMs makes the read throw, which ends the recording through the catch.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 5 * 1024);
                FileOutputStream fileOutput = new FileOutputStream(createRecordingFile());
                int bufferSize = 5 * 1024;
                byte[] buffer = new byte[bufferSize];
                int bufferLength;
                while ((bufferLength = bufferedInputStream.read(buffer)) != -1 && recording) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.flush();
                fileOutput.close();
                bufferedInputStream.close();
                // The logged time is in whole seconds by integer division: 2500 ms logs 2.
                long timeDifference = System.currentTimeMillis() - startTime;
                Log.i(TAG, "download completed in " + (timeDifference / 1000) + " sec");

            } catch (Exception e) {
                Log.d("Exception", e.getMessage());
                // The REC timer's next tick sees this and stops.
                recording = false;
            }
            return null;
        }

        @Override
        protected String doInBackground(String... urls) {
            return downloadStream(urls);
        }
    }

    /**
     * Receives each connectivity broadcast on the UI thread and asks NetworkStateChecker whether
     * the device is connected.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses when the network is lost and resumes when it comes back, unless the player is
            // already in that state or was never created.
            if (mediaPlayer == null) {
                return;
            }
            if (!NetworkStateChecker.isConnected(context)) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } else {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.play();
                }
            }

        }
    }

}
