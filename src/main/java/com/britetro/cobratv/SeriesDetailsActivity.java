/*
 * Shows one series with its seasons, episodes and reviews, and lets the user play or download an
 * episode stream, watch a trailer and post a rating. onCreate reads the series id, binds views and
 * starts two background tasks, and each task posts a JSON request through ApiClient. The details
 * callback fills the string fields and the season list, then runs bindDetails for the header and
 * populateSeasons to wire the season and episode lists. A tap or long press on an episode copies
 * its four stream URLs and a display name into shared fields, which showQualityDialog and its
 * buttons read later. The rating dialog sends its input through submitReview, and the comments
 * callback fills the horizontal review strip.
 */
package com.britetro.cobratv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britetro.cobratv.adapters.CommentAdapter;
import com.britetro.cobratv.adapters.EpisodeAdapter;
import com.britetro.cobratv.adapters.SeasonAdapter;
import com.britetro.cobratv.models.Comment;
import com.britetro.cobratv.models.Episode;
import com.britetro.cobratv.models.Season;
import com.britetro.cobratv.network.ApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesDetailsActivity extends Activity {
    /**
     * Stays "0" unless the launching intent carries a "movie_id" extra; the details, comment and
     * review requests all send this value as "series_id".
     */
    private String seriesId = "0";
    private String title;
    private String iconUrl;
    private String plot;
    private String rate;
    private String date;
    private String cast;
    private String userRating;
    /**
     * Replaced by a new list on each successful details response; populateSeasons takes element 0
     * as the default selection.
     */
    private List<Season> seasons;
    /**
     * Season whose episodes are currently listed; its title is the middle part of displayName when
     * an episode is tapped or long-pressed.
     */
    private Season selectedSeason;
    private String trailerUrl;
    private DownloadManager downloadManager;
    /**
     * The latest rating dialog from showRatingDialog; submitReview's success callback dismisses
     * it.
     */
    private AlertDialog ratingDialog;
    /**
     * The latest quality dialog from showQualityDialog; downloadVideo dismisses it after
     * enqueueing, so it must exist before any download starts.
     */
    private AlertDialog sourceDialog;

    private List<Comment> comments;
    private CommentAdapter commentAdapter;
    /**
     * One list shared across season changes: it is cleared and refilled in place rather than
     * replaced, so an adapter built over it sees new contents after notifyDataSetChanged.
     */
    List<Episode> episodes = new ArrayList<>();
    /**
     * Label of the form "series |season |episode", sent to the player as "name" and used as the
     * download title and file name.
     */
    private String displayName;
    /**
     * The stream URLs of the last tapped or long-pressed episode; showQualityDialog calls isEmpty
     * on all four, so they must be set to non-null values before it runs.
     */
    private String url480;
    private String url720;
    private String url1080;
    private String url4k;
    private ListView seasonsList;
    private ListView episodesList;
    SeasonAdapter seasonAdapter;
    EpisodeAdapter episodeAdapter;
    Episode selectedEpisode;
    private ImageView backgroundImage;
    private TextView titleView, detailsView, castView, yearView;
    private RatingBar movieRating, ratingValue;
    private Button trailerButton;
    private Button rateButton;

    /**
     * Filled by ButterKnife.bind in onCreate; the bar shows while details load and is hidden by
     * bindDetails or by the details error callback.
     */
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Revealed only by bindDetails, so the content stays hidden if the details response fails to
     * parse or bind.
     */
    @BindView(R.id.main_content)
    ScrollView mainContent;

    private void showToastResource(int resourceId) {
        showToast(getString(resourceId));
    }

    /**
     * Tries the YouTube app and then the YouTube TV app by pinning the vnd.youtube intent to that
     * app's watch activity; when neither package is installed it opens the web watch page and
     * returns, and shows a short toast if nothing handles even that.
     */
    public static void playTrailer(Context context, String videoId) {


        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("vnd.youtube:" + videoId));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + videoId));
        try {
            // The phone app is checked first, so a device with both packages uses the phone app's
            // activity.
            if (isPackageInstalled("com.google.android.youtube",context)) {
                intent.setClassName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
            } else  if (isPackageInstalled("com.google.android.youtube.tv",context)){
                intent.setClassName("com.google.android.youtube.tv","com.google.android.youtube.tv.WatchActivity");
            }else {
                try {
                    context.startActivity(webIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Youtube Not installed", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Reached only when one of the two packages matched; if the pinned activity cannot
            // start, the catch opens the web page, and a failure there propagates to the caller.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(webIntent);
        }
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The answer depends only on whether getPackageInfo finds the package; a NameNotFoundException
     * means not installed, and the GET_ACTIVITIES flag does not change it.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Enqueues a DownloadManager request that saves into the app's external files directory and
     * adds an extension taken from the URL's ending; it returns the DownloadManager id from
     * enqueue.
     */
    private long downloadVideo(String url, String name) {
        Uri uri = Uri.parse(url);
        /*Create request for android download manager*/
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        //Setting title of request
        request.setTitle("Download " + name);

        //Setting description of request
        request.setDescription("Android Data download using DownloadManager.");


        String folderName;
        //Set the local destination for the downloaded file to a path within the application's external files directory

        if (url.toUpperCase().endsWith(".MP4")) {
            folderName = Environment.DIRECTORY_DOWNLOADS;
            name = name + ".MP4";
        } else if (url.endsWith(".mkv")) {
            folderName = Environment.DIRECTORY_DOWNLOADS;
            name = name + ".mkv";
        } else if (url.endsWith(".avi")) {
            folderName = Environment.DIRECTORY_DOWNLOADS;
            name = name + ".avi";
        } else {
            // An unrecognised ending keeps the name unchanged, so the saved file gets no
            // extension; every branch uses the same Downloads folder.
            folderName = Environment.DIRECTORY_DOWNLOADS;

        }

        // The file goes to the DIRECTORY_DOWNLOADS subfolder of this app's external files
        // directory, not the shared public Downloads folder.
        request.setDestinationInExternalFilesDir(this, folderName, name);
        long refID = downloadManager.enqueue(request);

        showToastResource(R.string.download_starts);
        // Needs sourceDialog to be set, which holds because the quality dialog's buttons are the
        // only callers.
        sourceDialog.dismiss();

        return refID;
    }

    /**
     * Starts the details and comments requests independently; their callbacks may finish in either
     * order, so comments can appear before or after the header.
     */
    public void loadDetails() {
        progressBar.setVisibility(View.VISIBLE);
        // Each task's doInBackground only builds and hands off a request; results arrive later
        // through the ApiClient callbacks, not through the task.
        new DetailsTask().execute();
        new CommentsTask().execute();
    }

    /**
     * Passes the stream to VodActivity with the current displayName and series icon; quality is
     * one of the labels "P480", "P720", "P1080" or "4K".
     */
    public void openPlayer(String link, String quality) {
        Intent intent = new Intent(this, VodActivity.class);
        intent.putExtra("name", displayName);
        intent.putExtra("image", iconUrl);
        intent.putExtra("link", link);
        intent.putExtra("hd", quality);
        startActivity(intent);
    }

    /**
     * Posts a "review_add" request for this series. The comment and name arrive URL-encoded from
     * the rating dialog, and the rating is a decimal string such as "4.5".
     */
    public void submitReview(String comment, String userName, String rating) {

        JSONObject object = new JSONObject();
        try {
            object.put("mode", "review_add");
            object.put("series_id", seriesId);
            object.put("for", "series");
            object.put("comment", comment);
            object.put("name", userName);
            object.put("ratingPoints", rating);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(object, new ApiClient.ActivationCallback() {
            @Override
            public void onError(VolleyError error) {
                // On a network error only a log entry is written, so the rating dialog stays open
                // and the user can retry.
                Log.i("ACTIVATION ERROR: ", "" + error.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The message is shown and the dialog dismissed whatever the status is; a response
                // without "message" throws inside the try, so it is logged and the dialog stays
                // open.
                if (response != null) {
                    try {
                        if (response.getInt("status") == 100) {
                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            ratingDialog.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            ratingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Log.e("App", "Failure", e);
                    }
                }
            }
        });
    }

    /**
     * The first call builds the adapter over the given list; later calls only notify it, so they
     * rely on that list being the shared episodes instance refilled in place.
     */
    public void showEpisodes(List<Episode> list) {
        if (episodeAdapter == null) {
            episodeAdapter = new EpisodeAdapter(getApplicationContext(), list);
            episodesList.setAdapter(episodeAdapter);
        } else {
            episodeAdapter.notifyDataSetChanged();

        }

        // Dropping and then requesting focus, including in touch mode, with selection at row 0,
        // makes key navigation start at the first episode after each refresh.
        episodesList.clearFocus();
        episodesList.requestFocus();
        episodesList.requestFocusFromTouch();
        episodesList.setSelection(0);

    }

    /**
     * Builds a fresh dialog with one button per quality; downloadFile decides for every button
     * whether a click downloads the stream or plays it.
     */
    public void showQualityDialog(boolean downloadFile) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_select_source, null);
        Button source480 = dialogView.findViewById(R.id.p480);
        Button source720 = dialogView.findViewById(R.id.p720);
        Button source1080 = dialogView.findViewById(R.id.p1080);
        Button source4k = dialogView.findViewById(R.id.p4k);


        // A quality with an empty URL has its button hidden. For example an episode with only 720p
        // and 1080p shows two buttons.
        if (url480.isEmpty()) {
            source480.setVisibility(View.GONE);
        }
        if (url720.isEmpty()) {
            source720.setVisibility(View.GONE);
        }
        if (url1080.isEmpty()) {
            source1080.setVisibility(View.GONE);
        }
        if (url4k.isEmpty()) {
            source4k.setVisibility(View.GONE);
        }


        // Each listener reads the url field when it is clicked, not when the dialog is built, so
        // it uses the URLs set by the latest episode selection.
        source480.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (downloadFile) {
                    downloadVideo(url480, displayName);
                } else {
                    openPlayer(url480, "P480");
                }
            }
        });

        source720.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (downloadFile) {
                    downloadVideo(url720, displayName);
                } else {
                    openPlayer(url720, "P720");
                }
            }
        });

        source1080.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (downloadFile) {
                    downloadVideo(url1080, displayName);
                } else {
                    openPlayer(url1080, "P1080");
                }
            }
        });

        source4k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (downloadFile) {
                    downloadVideo(url4k, displayName);
                } else {
                    openPlayer(url4k, "4K");
                }
            }
        });

        builder.setView(dialogView);
        sourceDialog = builder.create();
        sourceDialog.show();
    }

    /**
     * Does nothing for an empty comment list; the adapter built on the first call is reused and
     * attached to a horizontal RecyclerView.
     */
    public void showComments() {
        if (comments.size() > 0) {
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(this, comments);
            }

            RecyclerView rvComments = findViewById(R.id.rvComments);
            rvComments.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            rvComments.setAdapter(commentAdapter);
        }
    }

    /**
     * Must run after setContentView and before loadDetails, because the details callbacks write
     * into these views.
     */
    public void bindViews() {
        backgroundImage = findViewById(R.id.background_image);
        titleView = findViewById(R.id.movieTitle);
        detailsView = findViewById(R.id.movieDetails);
        castView = findViewById(R.id.cast);
        yearView = findViewById(R.id.year);
        movieRating = findViewById(R.id.movie_rating);
        ratingValue = findViewById(R.id.rating_value);

        seasonsList = findViewById(R.id.seasons_list);
        episodesList = findViewById(R.id.movies_list);
        rateButton = findViewById(R.id.rate_btn);
        trailerButton = findViewById(R.id.trailer_btn);

        trailerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // trailerUrl is used as the video id; the catch stops the web fallback's
                    // ActivityNotFoundException from escaping the click handler.
                    playTrailer(SeriesDetailsActivity.this, trailerUrl);
                } catch (Exception e) {

                }
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRatingDialog();
            }
        });
    }

    /**
     * Shows the first season's episodes and then attaches click, long-press and touch listeners to
     * both lists; it runs again on each successful details response.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void populateSeasons() {
        try {
            if (seasonAdapter != null) {
                seasonAdapter.notifyDataSetChanged();
            } else {
                seasonAdapter = new SeasonAdapter(getApplicationContext(), seasons);
                seasonsList.setAdapter(seasonAdapter);
            }

            // With an empty season list, get(0) throws and the catch skips the episode setup, but
            // the listeners below are still attached.
            selectedSeason = seasons.get(0);

            episodes.clear();
            episodes.addAll(selectedSeason.getEpisodes());
            showEpisodes(episodes);

        } catch (Exception e) {

        }

        seasonsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // Refills the shared episode list with the clicked season's episodes and
                    // refreshes the episode view.
                    selectedSeason = seasonAdapter.getItem(position);

                    episodes.clear();
                    episodes.addAll(selectedSeason.getEpisodes());

                    if (episodeAdapter == null) {
                        episodeAdapter = new EpisodeAdapter(getApplicationContext(), episodes);

                    } else {
                        episodeAdapter.notifyDataSetChanged();
                    }
                    showEpisodes(episodes);
                } catch (Exception e) {

                }

            }
        });

        episodesList = findViewById(R.id.movies_list);
        episodesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap copies the episode's streams into the shared fields and counts the
                // non-empty ones. Each later non-empty check overwrites url and hd, so with a
                // single source those two variables hold exactly that source.
                selectedEpisode = episodeAdapter.getItem(position);
                displayName = "";

                // For example series "Show", season "Season 1" and episode "Ep 2" give "Show
                // |Season 1 |Ep 2".
                displayName = title + " |" + selectedSeason.getTitle() + " |" + selectedEpisode.getTitle();

                // Reset all sources so the dialog only offers this episode's streams
                url480 = selectedEpisode.getUrl480();
                url720 = selectedEpisode.getUrl720();
                url1080 = selectedEpisode.getUrl1080();
                url4k = selectedEpisode.getUrl4k();

                int sourceCount = 0;
                String url = "";
                String hd = "";

                if (!selectedEpisode.getUrl480().isEmpty()) {
                    sourceCount = sourceCount + 1;
                    url480 = selectedEpisode.getUrl480();
                    url = selectedEpisode.getUrl480();
                    hd = "P480";
                }

                if (!selectedEpisode.getUrl720().isEmpty()) {
                    sourceCount = sourceCount + 1;
                    url720 = selectedEpisode.getUrl720();
                    url = selectedEpisode.getUrl720();
                    hd = "P720";
                }

                if (!selectedEpisode.getUrl1080().isEmpty()) {
                    sourceCount = sourceCount + 1;
                    url1080 = selectedEpisode.getUrl1080();
                    url = selectedEpisode.getUrl1080();
                    hd = "P1080";
                }

                if (!selectedEpisode.getUrl4k().isEmpty()) {
                    sourceCount = sourceCount + 1;
                    url4k = selectedEpisode.getUrl4k();
                    url = selectedEpisode.getUrl4k();
                    hd = "4K";
                }

                // Two or more sources open the dialog in play mode. For 480p plus 1080p,
                // sourceCount is 2. With only 720p, the count is 1 and the player opens with P720.
                // With no sources, the count is 0 and the player gets an empty link and quality.
                if (sourceCount > 1) {
                    showQualityDialog(false);
                } else {
                    openPlayer(url, hd);
                }
            }
        });
        // A long press always opens the dialog in download mode, even for a single source;
        // returning true consumes the press so the tap listener does not also fire.
        episodesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedEpisode = episodeAdapter.getItem(position);

                url480 = selectedEpisode.getUrl480();
                url720 = selectedEpisode.getUrl720();
                url1080 = selectedEpisode.getUrl1080();
                url4k = selectedEpisode.getUrl4k();
                displayName = "";

                displayName = title + " |" + selectedSeason.getTitle() + " |" + selectedEpisode.getTitle();
                showQualityDialog(true);
                return true;
            }
        });
        // The lists sit inside the ScrollView. Blocking interception from ACTION_DOWN to ACTION_UP
        // lets the list scroll itself, and forwarding the event to onTouchEvent keeps the list's
        // own scrolling and item clicks working even though this listener consumes it.
        episodesList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });

        // Same touch handling as the episode list, so the season list can also scroll inside the
        // outer ScrollView.
        seasonsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });

    }

    /**
     * Must run after the details fields are set. Empty text fields hide their views, and an empty
     * trailer value hides the trailer button; optString yields an empty string rather than null
     * for missing keys.
     */
    public void bindDetails() {

        RequestOptions requestOptions = new RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.channel_laoding)
                .error(R.drawable.channel_laoding);
        Glide.with(this)
                .load(iconUrl)
                .apply(requestOptions)
                .into(backgroundImage);

        titleView.setText(title);

        if (!TextUtils.isEmpty(plot)) {
            detailsView.setText(plot);
        } else {
            detailsView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(cast)) {
            castView.setText(cast);
        } else {
            castView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(date)) {
            yearView.setText(date);
        } else {
            yearView.setVisibility(View.GONE);
        }
        if (trailerUrl.isEmpty()) {
            trailerButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(rate)) {
            // The server rate is halved for the stars, so "7" shows 3.5; a non-numeric value
            // throws NumberFormatException into fetchSeriesDetails's catch, which skips
            // populateSeasons and leaves the progress bar showing.
            movieRating.setRating(Float.parseFloat(rate) / 2);
        } else {
            movieRating.setRating(0);
        }

        if (!TextUtils.isEmpty(userRating)) {
            // The user rating is shown unscaled, unlike the halved server rate.
            ratingValue.setRating(Float.parseFloat(userRating));

        } else {
            ratingValue.setRating(0);
        }

        // Reached only when every step above succeeds, so this is where loading visibly ends.
        progressBar.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);

    }

    // show rating dialog
    public void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.rating_dialog, null);
        final Button sendButton = dialogView.findViewById(R.id.send_btn);
        final Button cancelButton = dialogView.findViewById(R.id.cncl_btn);
        final EditText userComment = dialogView.findViewById(R.id.comment_editText);
        final EditText userName = dialogView.findViewById(R.id.name_editText);
        final RatingBar ratingBar = dialogView.findViewById(R.id.ratingBar);

        builder.setView(dialogView);
        ratingDialog = builder.create();
        ratingDialog.show();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = null;
                String name = null;
                try {
                    // Form URL encoding turns spaces into '+', so "Great show" is sent as
                    // "Great+show".
                    comment = URLEncoder.encode(userComment.getText().toString(), "UTF-8");
                    name = URLEncoder.encode(userName.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                double userRating = ratingBar.getRating();

                // Both fields must be non-empty after encoding; otherwise the click does nothing
                // and gives no feedback.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(comment)) {
                    // The float rating is widened to double, so 4.5 stars becomes "4.5".
                    submitReview(comment, name, Double.toString(userRating));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
            }
        });
    }

    /**
     * Posts a "series_details" request and parses the reply into the detail fields and a season
     * list, with each season holding episodes and four stream URLs.
     */
    public void fetchSeriesDetails() {
        JSONObject object = new JSONObject();
        try {
            object.put("mode", "series_details");
            object.put("series_id", seriesId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(object, new ApiClient.ActivationCallback() {
            @Override
            public void onError(VolleyError error) {
                Log.i("ACTIVATION ERROR: ", "" + error.getMessage());
                progressBar.setVisibility(View.GONE);
                showToastResource(R.string.details_load_failed);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (response != null) {
                    try {

                        seasons = new ArrayList<>();
                        title = response.optString("title");
                        iconUrl = response.optString("icon");
                        plot = response.optString("plot");
                        cast = response.optString("cast");
                        rate = response.optString("rate");
                        userRating = response.optString("user_rating");
                        date = response.optString("date");
                        trailerUrl = response.optString("trailer");


                        // Scalar fields use optString and default to empty, but the "seasons"
                        // array, each season's "episodes" array and each episode's "streams"
                        // object are required: a missing one throws, which aborts the whole parse
                        // and skips binding.
                        JSONArray jsonArray = response.getJSONArray("seasons");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            Season season = new Season();
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            season.setId(jsonObject.optString("id"));
                            season.setTitle(jsonObject.optString("title"));
                            List<Episode> episodes = new ArrayList<>();
                            JSONArray jsonEpisodes = jsonObject.getJSONArray("episodes");
                            for (int j = 0; j < jsonEpisodes.length(); j++) {
                                Episode episode = new Episode();
                                JSONObject jsonEpisode = jsonEpisodes.optJSONObject(j);
                                episode.setId(jsonEpisode.optString("id"));
                                episode.setTitle(jsonEpisode.optString("title"));
                                JSONObject streams = jsonEpisode.getJSONObject("streams");


                                // A missing stream key gives an empty URL, which later hides that
                                // quality's button and leaves it out of the tap count.
                                episode.setUrl480(streams.optString("480p"));
                                episode.setUrl720(streams.optString("720p"));
                                episode.setUrl1080(streams.optString("1080p"));
                                episode.setUrl4k(streams.optString("4k"));

                                episodes.add(episode);
                            }
                            season.setEpisodes(episodes);

                            seasons.add(season);
                        }


                        // bindDetails runs first so the header appears and the progress bar hides;
                        // if it throws, populateSeasons never runs.
                        bindDetails();
                        populateSeasons();
                    } catch (Exception e) {
                        Log.e("App", "Failure", e);
                    }
                }
            }
        });
    }

    /**
     * Posts a "comment_get" request for this series. Only a reply with status 100 builds a new
     * comments list and shows it; any other status leaves the strip untouched.
     */
    public void fetchComments() {
        JSONObject object = new JSONObject();
        try {
            object.put("mode", "comment_get");
            object.put("series_id", seriesId);
            object.put("for", "series");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(object, new ApiClient.ActivationCallback() {
            @Override
            public void onError(VolleyError error) {
                Log.i("ACTIVATION ERROR: ", "" + error.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A null response throws here, and the catch logs it, so a null response ends
                    // up in the log rather than in the strip.
                    if (response.getInt("status") == 100) {

                        JSONArray jsonArray = response.getJSONArray("comments");

                        comments = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);

                            String userName = jsonObject.optString("name", "");
                            String date = jsonObject.optString("dtime", "");
                            String commentText = jsonObject.optString("comment", "");
                            // A missing rating defaults to "0", and the other fields default to
                            // empty strings, so a sparse entry still becomes a Comment.
                            String ratingText = jsonObject.optString("rating", "0");
                            Comment comment = new Comment(date, userName, commentText, ratingText);
                            comments.add(comment);
                        }
                        showComments();
                    }
                } catch (Exception e) {
                    Log.e("App", "Failure", e);
                }
            }
        });
    }

    /**
     * The order matters: setContentView must precede ButterKnife.bind and bindViews, and
     * loadDetails goes last because its callbacks use the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_details);

        ButterKnife.bind(this);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("movie_id")) {
            seriesId = getIntent().getStringExtra("movie_id");
        }


        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        bindViews();
        loadDetails();

    }

    /**
     * Its result is always null; fetchSeriesDetails only hands off the request, so the task ends
     * before the response arrives.
     */
    private class DetailsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            fetchSeriesDetails();
            return null;
        }
    }

    /**
     * Like DetailsTask, it only starts the comments request; the ApiClient callback handles the
     * response.
     */
    private class CommentsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            fetchComments();
            return null;
        }
    }
}
