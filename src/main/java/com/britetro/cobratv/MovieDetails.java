/*
 * Shows one movie's details screen: it fetches the movie record and its reviews from the ApiClient
 * backend by movie id, fills the views, and lets the user play, download, watch the trailer or
 * post a rating. onCreate binds the views and calls loadData, which starts two background tasks,
 * one for fetchMovieInfo and one for fetchComments. The info callback copies the response into the
 * string fields and calls populateDetails, and the comments callback builds the list and calls
 * showComments. The play and download buttons both go through showSourceDialog, which reads the
 * stream fields the info callback filled in.
 */
package com.britetro.cobratv;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.britetro.cobratv.models.Comment;
import com.britetro.cobratv.network.ApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetails extends AppCompatActivity {

    private TextView titleView;
    private TextView mpaaView;
    private TextView plotView;
    private TextView castView;
    private TextView yearView;
    private TextView durationView;
    private TextView genreView;

    private Button playButton;
    private Button trailerButton;
    private Button downloadButton;
    private Button rateButton;

    private RatingBar movieRatingBar, userRatingBar;
    private ImageView backgroundImage;

    /**
     * Response values shared between the fetch callbacks and the button handlers; movieId stays
     * "0" unless the launching intent carries a "movie_id" extra.
     */
    private String title, trailerUrl, iconUrl, genre, releaseDate, userRating, plot, cast, duration, year, rating, stream480, stream720, stream1080, stream4k, movieId = "0", mpaa;

    private CommentAdapter commentAdapter;
    private List<Comment> comments;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.main_content)
    ScrollView mainContent;


    /**
     * Kept as fields so that startDownload and the submitReview callback can close whichever
     * dialog opened them.
     */
    private AlertDialog sourceDialog, ratingDialog;
    private DownloadManager downloadManager;


    private void showToast(int resourceId) {
        showToast(getString(resourceId));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Queues the URL with the system DownloadManager, saving it in the app's external files
     * Downloads folder under the movie title. For example, a URL ending in ".mkv" for the title
     * "Heat" saves as "Heat.mkv".
     */
    private void startDownload(String url, String title) {
        Uri downloadUri = Uri.parse(url);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle("Download " + title);
        request.setDescription("Android Data download using DownloadManager.");
        // The ".mp4" check ignores case; ".mkv" and ".avi" are exact. These get the extension
        // added to the file name. Any other URL keeps the bare title.
        String destination;
        if (url.toUpperCase().endsWith(".MP4")) {
            destination = Environment.DIRECTORY_DOWNLOADS;
            title += ".MP4";
        } else if (url.endsWith(".mkv")) {
            destination = Environment.DIRECTORY_DOWNLOADS;
            title += ".mkv";
        } else if (url.endsWith(".avi")) {
            destination = Environment.DIRECTORY_DOWNLOADS;
            title += ".avi";
        } else {
            destination = Environment.DIRECTORY_DOWNLOADS;
        }
        // The destination is the same folder on every branch; only the file name changes.
        request.setDestinationInExternalFilesDir(MovieDetails.this, destination, title);
        downloadManager.enqueue(request);
        showToast(R.string.download_starts);
        // Closes the quality picker when the download came from it; on the single-source path it
        // was never shown this time.
        if (sourceDialog != null) {
            sourceDialog.dismiss();
        }
    }

    /**
     * The progress bar stays visible until populateDetails runs, or the details request fails. It
     * hides the bar and shows mainContent only after the details response is parsed.
     */
    public void loadData() {
        // Both tasks are started together, so the comments may arrive before or after the details.
        progressBar.setVisibility(View.VISIBLE);
        new MovieInfoLoadTask().execute();
        new CommentsLoadTask().execute();
    }

    /**
     * With direct true, a chosen source plays in VodActivity; with false, it is downloaded. Only
     * non-empty streams get a button.
     */
    public void showSourceDialog(Boolean direct) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_select_source, null);
        Button p480 = dialogView.findViewById(R.id.p480);
        Button p720 = dialogView.findViewById(R.id.p720);
        Button p1080 = dialogView.findViewById(R.id.p1080);
        Button p4k = dialogView.findViewById(R.id.p4k);
        int linkCount = 0;
        String link = "";
        String quality = "";
        // Each non-empty stream overwrites link and quality. When exactly one stream is present,
        // they end up holding that one.
        if (!stream480.isEmpty()) {
            link = stream480;
            linkCount++;
            quality = "P480";
        }
        if (!stream720.isEmpty()) {
            link = stream720;
            linkCount++;
            quality = "P720";
        }
        if (!stream1080.isEmpty()) {
            link = stream1080;
            linkCount++;
            quality = "P1080";
        }
        if (!stream4k.isEmpty()) {
            link = stream4k;
            linkCount++;
            quality = "4K";
        }
        // with a single source there is nothing to choose, so skip the dialog
        if (linkCount == 1) {
            if (direct)
                openVodActivity(link, quality);
            else
                startDownload(link, title);
            return;
        }
        if (stream480.isEmpty()) {
            p480.setVisibility(View.GONE);
        }
        if (stream720.isEmpty()) {
            p720.setVisibility(View.GONE);
        }
        if (stream1080.isEmpty()) {
            p1080.setVisibility(View.GONE);
        }
        if (stream4k.isEmpty()) {
            p4k.setVisibility(View.GONE);
        }
        // Each listener reads the stream field at click time, not the local link chosen above.
        p480.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (direct)
                    openVodActivity(stream480, "P480");
                else
                    startDownload(stream480, title);
            }
        });

        p720.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (direct)
                    openVodActivity(stream720, "P720");
                else
                    startDownload(stream720, title);
            }
        });

        p1080.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (direct)
                    openVodActivity(stream1080, "P1080");
                else
                    startDownload(stream1080, title);
            }
        });

        p4k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (direct)
                    openVodActivity(stream4k, "4K");
                else
                    startDownload(stream4k, title);
            }
        });
        dialogBuilder.setView(dialogView);
        sourceDialog = dialogBuilder.create();
        sourceDialog.show();
    }

    /**
     * VodActivity receives the title, poster URL, stream URL and a quality label such as "P1080"
     * under the extras "name", "image", "link" and "hd".
     */
    public void openVodActivity(String link, String quality) {
        Intent intent = new Intent(MovieDetails.this, VodActivity.class);
        intent.putExtra("name", title);
        intent.putExtra("image", iconUrl);
        intent.putExtra("link", link);
        intent.putExtra("hd", quality);
        startActivity(intent);
    }

    /**
     * Posts a "review_add" request for this movie. The comment and name arrive already URL-encoded
     * from showRatingDialog.
     */
    public void submitReview(String comment, String name, String ratingPoint) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mode", "review_add");
            obj.put("movie_id", movieId);
            obj.put("for", "movie");
            obj.put("comment", comment);
            obj.put("name", name);
            obj.put("ratingPoints", ratingPoint);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On success, the server's "message" is toasted and the rating dialog is closed whatever
        // the status is; a null response does nothing, and an error is only logged.
        ApiClient.getInstance().request(obj, new ApiClient.ActivationCallback() {
            @Override
            public void onError(VolleyError error) {
                Log.i("ACTIVATION ERROR: ", error.getMessage() + "");
            }

            @Override
            public void onSuccess(JSONObject object) {
                try {
                    if (object != null) {
                        int status = object.getInt("status");
                        if (status == 100) {
                            Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_SHORT).show();
                            ratingDialog.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_SHORT).show();
                            ratingDialog.dismiss();
                        }
                    }

                } catch (Exception e) {
                    Log.e("App", "Failure", e);
                }
            }
        });
    }

    /**
     * The adapter is created once and reused; an empty list leaves the RecyclerView without an
     * adapter.
     */
    public void showComments() {
        if (comments.size() > 0) {
            if (commentAdapter == null)
                commentAdapter = new CommentAdapter(MovieDetails.this, comments);
            RecyclerView rvComments = findViewById(R.id.rvComments);
            // Reviews scroll sideways in a single row.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            rvComments.setLayoutManager(linearLayoutManager);
            rvComments.setAdapter(commentAdapter);
        }
    }

    public void bindViews() {
        backgroundImage = findViewById(R.id.background_image);
        titleView = findViewById(R.id.movieTitle);
        mpaaView = findViewById(R.id.mpaa);
        movieRatingBar = findViewById(R.id.movie_rating);
        userRatingBar = findViewById(R.id.rating_value);
        plotView = findViewById(R.id.movieDetails);
        castView = findViewById(R.id.cast);
        yearView = findViewById(R.id.year);
        durationView = findViewById(R.id.duration);
        genreView = findViewById(R.id.genre);
        playButton = findViewById(R.id.btnPlay);
        trailerButton = findViewById(R.id.trailer_btn);
        downloadButton = findViewById(R.id.download_btn);
        rateButton = findViewById(R.id.rate_btn);
    }

    /**
     * Runs only from the details callback, after the fields are filled, and it is what reveals
     * mainContent.
     */
    public void populateDetails() {


        titleView.setText(title);
        // An empty or null MPAA value hides its label instead of showing blank text.
        if (!TextUtils.isEmpty(mpaa)) {
            mpaaView.setText(mpaa);
        } else {
            mpaaView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(rating)) {
            // The server rating is halved for the star bar; for example, "7.4" shows as 3.7 stars.
            // A non-numeric value throws here, and the caller's catch only logs it.
            movieRatingBar.setRating((Float.parseFloat(rating) / 2));
        } else {

            movieRatingBar.setRating(0);
        }
        // The user rating is shown unscaled, and is 0 when missing.
        userRatingBar.setRating((!TextUtils.isEmpty(userRating)) ? Float.parseFloat(userRating) : 0);
        plotView.setText(plot);
        castView.setText(cast);
        yearView.setText(year);
        durationView.setText(duration);
        genreView.setText(genre);
        //load thumbnail
        RequestOptions logoOptions = new RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.channel_laoding)
                .error(R.drawable.channel_laoding);
        Glide.with(MovieDetails.this).load(iconUrl).apply(logoOptions).into(backgroundImage);

        progressBar.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog is shown before the listeners are attached; Send only submits when both the name
     * and the comment are non-empty after encoding.
     */
    public void showRatingDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.rating_dialog, null);
        Button sendButton = dialogView.findViewById(R.id.send_btn);
        Button cancelButton = dialogView.findViewById(R.id.cncl_btn);
        EditText commentEt = dialogView.findViewById(R.id.comment_editText);
        EditText nameEt = dialogView.findViewById(R.id.name_editText);
        RatingBar ratingBar = dialogView.findViewById(R.id.ratingBar);
        dialogBuilder.setView(dialogView);
        ratingDialog = dialogBuilder.create();
        ratingDialog.show();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String comment = null;
                String name = null;
                try {
                    // Both fields are URL-encoded as UTF-8 before submitReview puts them into the
                    // JSON body.
                    comment = URLEncoder.encode(commentEt.getText().toString(), "UTF-8");
                    name = URLEncoder.encode(nameEt.getText().toString(), "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The float star value becomes text through a double; for example, 3.5 stars is
                // sent as "3.5" and 4 stars as "4.0".
                double rating = ratingBar.getRating();
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(comment)) {
                    submitReview(comment, name, Double.toString(rating));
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
     * Sends a "movies_info" request for movieId and, on success, fills every detail field.
     */
    public void fetchMovieInfo() {


        JSONObject obj = new JSONObject();
        try {
            obj.put("mode", "movies_info");
            obj.put("movie_id", movieId);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This expects an array of movie objects. Each getString throws if its key is missing, and
        // the catch then only logs, so the screen keeps showing the progress bar. A failed request
        // hides it and says so.
        ApiClient.getInstance().request(obj, new ApiClient.ArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                Log.i("ACTIVATION ERROR: ", error.getMessage() + "");
                progressBar.setVisibility(View.GONE);
                showToast(R.string.details_load_failed);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                try {
                    // When the array holds several movies, each one overwrites the fields, so the
                    // last one wins. An empty array still calls populateDetails, with the fields
                    // left as they were.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.optJSONObject(i);
                        title = obj.getString("title");
                        trailerUrl = obj.getString("trailer");
                        iconUrl = obj.getString("icon");
                        genre = obj.getString("genre");
                        releaseDate = obj.getString("release_date");
                        plot = obj.getString("plot");
                        cast = obj.getString("cast");
                        duration = obj.getString("duration");
                        rating = obj.getString("rating");
                        userRating = obj.getString("user_rating");
                        year = obj.getString("year");
                        mpaa = obj.getString("MPAA");
                        // The stream URLs are nested under "stream_url", keyed by "480p", "720p",
                        // "1080p" and "4k".
                        JSONObject streamObj = obj.getJSONObject("stream_url");
                        stream480 = streamObj.getString("480p");
                        stream720 = streamObj.getString("720p");
                        stream1080 = streamObj.getString("1080p");
                        stream4k = streamObj.getString("4k");
                    }
                    populateDetails();


                } catch (Exception e) {
                    Log.e("App", "Failure", e);
                }
            }
        });
    }

    /**
     * Sends a "comment_get" request for this movie's reviews. Only status 100 builds the list; any
     * other status, or an error, leaves comments untouched and shows nothing.
     */
    public void fetchComments() {


        JSONObject obj = new JSONObject();
        try {
            obj.put("mode", "comment_get");
            obj.put("movie_id", movieId);
            obj.put("for", "movie");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(obj, new ApiClient.ActivationCallback() {
            @Override
            public void onError(VolleyError error) {
                Log.i("ACTIVATION ERROR: ", error.getMessage() + "");
            }

            @Override
            public void onSuccess(JSONObject object) {
                try {

                    int status = object.getInt("status");
                    if (status == 100) {
                        JSONArray array = object.getJSONArray("comments");
                        // A fresh list is made on each successful response, and showComments is
                        // reached only from here, so it never sees the list before it is set.
                        comments = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            String name = obj.getString("name");
                            String date = obj.getString("dtime");
                            String comment = obj.getString("comment");
                            String rating = obj.getString("rating");
                            Comment cmt = new Comment(date, name, comment, rating);
                            comments.add(cmt);
                        }
                        showComments();

                    }


                } catch (Exception e) {
                    Log.e("App", "Failure", e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);
        // Must come after setContentView so that ButterKnife can find progressBar and mainContent
        // in the inflated layout.
        ButterKnife.bind(MovieDetails.this);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("movie_id")) {
                movieId = getIntent().getStringExtra("movie_id");
            }
        }
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Must run before loadData, since the response callbacks write into these views.
        bindViews();
        loadData();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceDialog(true);
            }
        });
        trailerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trailer URL is null until the details have loaded.
                SeriesDetailsActivity.playTrailer(MovieDetails.this, trailerUrl);
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceDialog(false);
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatingDialog();
            }
        });
    }

    /**
     * Only issues the request off the main thread; the result is handled by the ApiClient
     * callback.
     */
    private class MovieInfoLoadTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            fetchMovieInfo();
            return null;
        }
    }

    private class CommentsLoadTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            fetchComments();
            return null;
        }
    }
}
