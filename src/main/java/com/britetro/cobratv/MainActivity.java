/*
 * Runs the app's home screen: a clock, rows of the newest movies and series, buttons for the live,
 * movie, theatre, wrestling, movie-series and show sections, settings behind a local password, and
 * an on-demand request form. onCreate binds the views, starts a one-second clock thread and calls
 * loadHomeData. loadHomeData chains three startup tasks through their onPostExecute and schedules
 * the fetches for the latest series, the latest movies and the full video list. The fetch methods
 * send a JSON body whose "mode" picks the request through ApiClient and read the reply in its
 * callback. State shared with other screens lives in static AppPreferences fields: video and
 * series lists, category lists for each section, year and genre filters, contentType and
 * selectedSeriesId. A section button opens MoviesActivity at once when its category list is
 * already filled; otherwise it fetches the categories, groups the stored videos into them and
 * opens the section from the reply.
 */
package com.britetro.cobratv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britetro.cobratv.adapters.MovieAdapter;
import com.britetro.cobratv.adapters.SeriesAdapter;
import com.britetro.cobratv.models.Category;
import com.britetro.cobratv.models.Genre;
import com.britetro.cobratv.models.Movie;
import com.britetro.cobratv.models.Year;
import com.britetro.cobratv.utils.AppPreferences;
import com.britetro.cobratv.network.ApiClient;
import com.britetro.cobratv.network.ChannelSync;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements MovieAdapter.MovieClickListener, SeriesAdapter.SeriesClickListener {

    /**
     * Prefix for log tags in the error callbacks, which append a label with no space, so a tag
     * reads like "MainActivityfetchLatestMoviesData: ".
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * These views are filled by ButterKnife.bind in onCreate and stay null before that, so
     * updateClock and the tasks must not run earlier.
     */
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.tvDay)
    TextView tvDay;
    @BindView(R.id.background_image)
    ImageView background;

    /**
     * Shared by the startup and Load* tasks: each shows it in onPreExecute and hides it when its
     * own doInBackground returns, so when tasks overlap the first one to finish hides it for all.
     */
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Built on the first showLatestMovies call and reused afterwards; onMovieSelected looks up
     * clicked items in it by position.
     */
    private MovieAdapter movieAdapter;

    private SeriesAdapter seriesAdapter;

    /**
     * Holds the on-demand dialog last opened by showOnDemandDialog; the reply handler in
     * requestOnDemand and the Cancel button both dismiss whatever this field holds.
     */
    private AlertDialog alertDialog;

    /**
     * Set once in onCreate and interrupted in onDestroy.
     */
    private Thread clockThread;

    /**
     * Puts the newest movies into a horizontal row and uses the first movie's icon as the screen
     * background. The adapter is built from movieList only when none exists yet, so a later call
     * keeps the adapter it already has. An empty list makes get(0) throw after the row is set;
     * fetchLatestMovies calls this inside its try, so the error is logged and no background is
     * loaded.
     */
    private void showLatestMovies(List<Movie> movieList) {

        if(movieAdapter == null){

            movieAdapter = new MovieAdapter(this, movieList);

        }
        RecyclerView recyclerView = findViewById(R.id.latest_movies);

        // The layout manager, click listener and adapter are set again on every call.
        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));

        movieAdapter.setClickListener(this);

        recyclerView.setAdapter(movieAdapter);

        loadBackground(this, movieList.get(0).getIcon());

    }
    /**
     * Same as showLatestMovies for the series row, without touching the background; the adapter is
     * built only once.
     */
    private void showLatestSeries(List<Movie> movieList) {

        if(seriesAdapter == null){

            seriesAdapter = new SeriesAdapter(this, movieList);

        }
        RecyclerView recyclerView = findViewById(R.id.latest_series);

        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));

        seriesAdapter.setClickListener(this);

        recyclerView.setAdapter(seriesAdapter);

    }
    /**
     * Writes the time, the day and month, and the year with a leading space into the three clock
     * views. It changes view text, so it must run on the UI thread, which is why the ticker posts
     * it with runOnUiThread.
     */
    private void updateClock(){

        Date date = Calendar.getInstance().getTime();

        tvTime.setText(DateFormat.format("kk:mm", date));

        tvDate.setText(DateFormat.format("dd MMM", date));

        tvDay.setText(DateFormat.format(" yyyy", date));

    }
    /**
     * Requests mode "movies_latest" with parent "all", turns each array element into a Movie and
     * hands the list to showLatestMovies. A missing id, title, icon or catid becomes the text
     * "no_value". A JSONException while building the body is only printed, and the request is
     * still sent with the fields set so far.
     */
    private void fetchLatestMovies(){

        JSONObject jsonObject = new JSONObject();

        try{

            jsonObject.put("mode", "movies_latest");

            jsonObject.put("parent", "all");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {

                try {

                    List<Movie> movies = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        Movie movie = new Movie();

                        // optJSONObject gives null for an element that is not an object; the
                        // optString calls then throw, the catch below logs it and no row is shown.
                        JSONObject tempObj = jsonArray.optJSONObject(i);

                        movie.setId(tempObj.optString("id","no_value"));
                        movie.setTitle(tempObj.optString("title","no_value"));
                        movie.setIcon(tempObj.optString("icon","no_value"));
                        movie.setCatId(tempObj.optString("catid","no_value"));

                        movies.add(movie);

                    }

                    MainActivity.this.showLatestMovies(movies);

                } catch (Exception e) {

                    Log.e("App", "Failure", e);

                }

            }

            @Override
            public void onError(VolleyError error) {

                // Appending "" turns a null error message into the text "null" before logging.
                Log.i(TAG + "fetchLatestMoviesData: ", error.getMessage() + "");

            }

        });

    }
    /**
     * Starts a thread that sleeps one second and then posts updateClock to the UI thread, over and
     * over. The first update only comes after that first sleep, so until then the clock views show
     * their layout text. It is called once, from onCreate, and onDestroy interrupts only the
     * thread held in clockThread.
     */
    public void startClockTicker() {

        clockThread = new Thread() {

            @Override
            public void run() {
                try {
                    // The loop ends only when the thread is interrupted, as onDestroy does. The
                    // sleep then throws, and the empty catch lets run() return.
                    while (!isInterrupted()) {

                        Thread.sleep(1000);
                        // Views may only be changed on the UI thread, so the update is posted
                        // there rather than run on this thread.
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
     * Back sends the whole task to the background instead of finishing this activity, so onDestroy
     * is not reached through Back and the clock thread keeps running.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
    /**
     * Loads the image at url into the background view with Glide, scaled to fit, showing the
     * channel_laoding drawable while loading and also when the load fails.
     */
    public void loadBackground(Context context, String url) {

        RequestOptions options = new RequestOptions().fitCenter().placeholder(R.drawable.channel_laoding).error(R.drawable.channel_laoding);

        Glide.with(context).load(url).apply(options).into(background);

    }
    /**
     * A missing or empty stored "password" opens the create dialog; any stored value opens the
     * entry dialog that leads to SettingsActivity.
     */
    @OnClick(R.id.button_info)
    public void onInfoClicked() {

        if (AppPreferences.prefs.getString("password", "").length() == 0) {

            showCreatePasswordDialog();

        } else {

            showEnterPasswordDialog();

        }

    }
    @OnClick(R.id.button_live)
    public void onLiveClicked() {

        Intent myIntent = new Intent(MainActivity.this, LiveActivity.class);

        MainActivity.this.startActivity(myIntent);

    }
    /**
     * A non-empty movieCategories means an earlier reply already grouped the videos, so
     * MoviesActivity opens at once; otherwise LoadMoviesTask fetches the categories and the reply
     * opens it. Every handled reply adds a FAVOURITE entry, so the list stays non-empty afterwards
     * even when the server sent no categories, and the next click skips the fetch.
     */
    @OnClick(R.id.button_movie)
    public void onMovieClicked() {

        if (!AppPreferences.movieCategories.isEmpty()) {

            openMovies();

        }else {

            new LoadMoviesTask().execute();

        }

    }
    /**
     * Same cache-or-fetch rule as onMovieClicked, using theatreCategories.
     */
    @OnClick(R.id.button_theater)
    public void onTheaterClicked() {

        if (!AppPreferences.theatreCategories.isEmpty()) {

            openTheatre();

        } else {

            new LoadTheatreTask().execute();

        }

    }
    /**
     * Same cache-or-fetch rule as onMovieClicked, using movieSeriesCategories.
     */
    @OnClick(R.id.button_movie_series)
    public void onMovieSeriesClicked() {

        if (!AppPreferences.movieSeriesCategories.isEmpty()) {

            openMovieSeries();

        } else {

            new LoadMovieSeriesTask().execute();

        }

    }
    /**
     * Same cache-or-fetch rule for seriesCategories; the fetch first loads the full series list.
     * fetchAllVods does not reset seriesCategories, and nothing else in this class does either.
     */
    @OnClick(R.id.button_show)
    public void onShowClicked() {

        if (!AppPreferences.seriesCategories.isEmpty()) {

            openShows();

        } else {

            new LoadSeriesTask().execute();

        }

    }
    /**
     * Same cache-or-fetch rule as onMovieClicked, using wrestlingCategories.
     */
    @OnClick(R.id.button_wrestling)
    public void onWrestlingClicked() {

        if (!AppPreferences.wrestlingCategories.isEmpty()) {

            openWrestling();

        } else {

            new LoadWrestlingTask().execute();

        }

    }
    @OnClick(R.id.button_ondemand)
    public void onDemandClicked() {

        // Only opens the form; the request is sent from its Send button.
        showOnDemandDialog();

    }
    /**
     * Opens MovieDetails for the clicked movie, passing only its id as the "movie_id" extra;
     * position indexes movieAdapter's list.
     */
    @Override
    public void onMovieSelected(View view, int position) {

        Movie movie = movieAdapter.getItem(position);

        String movieId = movie.getId();

        Intent movieDetails = new Intent(this, MovieDetails.class);

        movieDetails.putExtra("movie_id", movieId);

        startActivity(movieDetails);

    }
    /**
     * Sends the title, already URL-encoded by the caller, with mode "demand". In the reply, both
     * branches show the server's "message" as a toast and close the on-demand dialog, so status
     * 100 and any other status look the same to the user. A reply without "status" or "message"
     * throws inside the try; the error is logged and the dialog stays open. A null reply or a
     * network error leaves the dialog open too.
     */
    public void requestOnDemand(String title) {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("mode", "demand");

            jsonObject.put("title", title);

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ActivationCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                if (jsonObject != null) {

                    try {

                        if (jsonObject.getInt("status") == 100) {

                            Toast.makeText(MainActivity.this.getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                            alertDialog.dismiss();

                        } else {

                            Toast.makeText(MainActivity.this.getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                            alertDialog.dismiss();

                        }

                    } catch (Exception e) {

                        Log.e("App", "Failure", e);

                    }

                }

            }

            @Override
            public void onError(VolleyError error) {
                Log.i("ACTIVATION ERROR: ", error.getMessage() + "");
            }

        });

    }
    /**
     * Sets contentType to 3 and starts MoviesActivity. The Intent carries no extra, so this shared
     * field is the only section marker this code passes on, and it must be written before
     * startActivity.
     */
    public void openWrestling() {

        AppPreferences.contentType = 3;//selecting for wrestling

        MainActivity.this.startActivity(new Intent(this, MoviesActivity.class));

    }
    /**
     * Opens SeriesDetailsActivity for the clicked series. The id is stored twice: parsed into
     * AppPreferences.selectedSeriesId and passed as the "movie_id" extra. parseInt needs a plain
     * decimal id such as "42"; fetchLatestSeries turns a missing id into "", and parseInt then
     * throws NumberFormatException before the activity starts.
     */
    @Override
    public void onSeriesSelected(View view, int position) {

        Movie series = seriesAdapter.getItem(position);

        String seriesId = series.getId();

        AppPreferences.selectedSeriesId = Integer.parseInt(seriesId);

        Intent seriesDetailsActivity = new Intent(this, SeriesDetailsActivity.class);

        seriesDetailsActivity.putExtra("movie_id", seriesId);

        startActivity(seriesDetailsActivity);

    }
    /**
     * Sets contentType to 2 and starts MoviesActivity, in the same way as openWrestling.
     */
    public void openTheatre() {

        AppPreferences.contentType = 2;//selecting for theatre

        MainActivity.this.startActivity(new Intent(this, MoviesActivity.class));

    }
    /**
     * Sets contentType to 4 and starts MoviesActivity, in the same way as openWrestling.
     */
    public void openMovieSeries() {

        AppPreferences.contentType = 4;//selecting for movie series

        MainActivity.this.startActivity(new Intent(this, MoviesActivity.class));

    }
    /**
     * Sets contentType to 1 and starts MoviesActivity, in the same way as openWrestling.
     */
    public void openMovies() {

        AppPreferences.contentType = 1;//selecting for movies

        MainActivity.this.startActivity(new Intent(this, MoviesActivity.class));

    }
    /**
     * Sets contentType to 5 and starts MoviesActivity, in the same way as openWrestling.
     */
    public void openShows() {

        AppPreferences.contentType = 5;//selecting for series

        MainActivity.this.startActivity(new Intent(this, MoviesActivity.class));

    }
    /**
     * Shows a dialog with two password fields; the button handler is attached after show(). It
     * saves only when the first field is non-empty and both fields match exactly; otherwise it
     * does nothing and the dialog stays open with no message. Example: "1234" twice saves, while
     * "1234" and "1243", or two empty fields, do nothing.
     */
    public void showCreatePasswordDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        View rowView = getLayoutInflater().inflate(R.layout.dialog_new_password, null);

        final EditText etPassword;

        etPassword = rowView.findViewById(R.id.password);

        final EditText etConfirmPassword = rowView.findViewById(R.id.confirm_password);

        final Button createPassword = rowView.findViewById(R.id.createPassword);

        builder.setView(rowView);

        final AlertDialog dialog = builder.create();

        dialog.show();

        createPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String password = etPassword.getText().toString();

                String confirmPassword = etConfirmPassword.getText().toString();

                if (!password.isEmpty() && password.equals(confirmPassword)) {

                    // Saving a password also stores showHiddenGroups as false; the three puts are
                    // committed together before the dialog closes.
                    AppPreferences.editor.putString("password", password);

                    AppPreferences.editor.putBoolean("showHiddenGroups", false);

                    AppPreferences.editor.commit();

                    dialog.dismiss();

                }

            }

        });

    }
    /**
     * Compares the typed text with the stored "password" and opens SettingsActivity only on an
     * exact, case-sensitive match; an empty entry never matches. On a mismatch a "Wrong Password"
     * toast appears and the dialog stays open for another try.
     */
    public void showEnterPasswordDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        View rowView = getLayoutInflater().inflate(R.layout.dialog_enter_password, null);

        final EditText etPassword = rowView.findViewById(R.id.password);

        // The entry layout reuses the id createPassword for its login button.
        final Button btLogin = rowView.findViewById(R.id.createPassword);

        builder.setView(rowView);

        final AlertDialog dialog = builder.create();

        dialog.show();

        btLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String password = etPassword.getText().toString();

                String localPassword = AppPreferences.prefs.getString("password", "");

                if (!password.isEmpty() && password.equals(localPassword)) {

                    Intent myIntent = new Intent(MainActivity.this, SettingsActivity.class);

                    MainActivity.this.startActivity(myIntent);

                    dialog.dismiss();

                } else {

                    Toast.makeText(MainActivity.this, "Wrong Password", Toast.LENGTH_LONG).show();

                }

            }

        });

    }
    /**
     * StartupTask runs now and starts PrepareDataTask, then LoadConfigTask, from its completion.
     * The other three tasks are posted at 2000, 2500 and 3000 ms on a Handler created here on the
     * UI thread, so latest series come first, then latest movies, then the full video list. All of
     * them use AsyncTask.SERIAL_EXECUTOR, which is also what execute() uses, so their
     * doInBackground steps never overlap, and a task posted while the startup chain is still
     * working waits in that queue.
     */
    public void loadHomeData() {

        Handler handler = new Handler();

        new StartupTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // The home screen requests are started one after another with a delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                new FetchLatestSeriesTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            }
        },2000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                new FetchLatestMoviesTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            }
        },2500);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                new LoadAllVodsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            }
        },3000);

    }
    /**
     * Reuses the rating dialog layout as a request form: the name field, its label and the rating
     * bar are hidden and the title text is replaced, leaving one text box with Send and Cancel.
     * The dialog is kept in alertDialog so that requestOnDemand's reply can close it.
     */
    public void showOnDemandDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = MainActivity.this.getLayoutInflater();

        View rowView = inflater.inflate(R.layout.rating_dialog, null);

        Button send = rowView.findViewById(R.id.send_btn);

        Button cancel = rowView.findViewById(R.id.cncl_btn);

        final EditText editText = rowView.findViewById(R.id.comment_editText);

        final EditText name_editText = rowView.findViewById(R.id.name_editText);

        final RatingBar rating = rowView.findViewById(R.id.ratingBar);

        TextView name_textView = rowView.findViewById(R.id.name_textView);

        TextView send_comment_title = rowView.findViewById(R.id.send_comment_title);

        name_editText.setVisibility(View.GONE);

        name_textView.setVisibility(View.GONE);

        send_comment_title.setText("On Demands, request a Series or Movies");

        rating.setVisibility(View.GONE);

        builder.setView(rowView);

        alertDialog = builder.create();

        alertDialog.show();

        // Send does not close the dialog itself; only a server reply or Cancel does.
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String title = null;

                try {

                    // The text is URL-encoded before sending, so "new film" goes out as
                    // "new+film". UTF-8 support is required on every Java platform; if the catch
                    // were reached, title would stay null.
                    title = URLEncoder.encode(editText.getText().toString(), "UTF-8");

                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();

                }

                // An empty box encodes to "", and a failed encode leaves null; either way nothing
                // is sent and the dialog stays open.
                if (!TextUtils.isEmpty(title)) {

                    requestOnDemand(title);

                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

            }

        });

    }
    /**
     * Works like fetchLatestMovies but with mode "series_latest" and no catid. optString has no
     * defaults here, so missing fields become empty strings. The list goes to showLatestSeries.
     */
    public void fetchLatestSeries() {

        JSONObject jsonObject = new JSONObject();

        try{

            jsonObject.put("mode", "series_latest");
            jsonObject.put("parent", "all");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ArrayCallback() {

            @Override
            public void onSuccess(JSONArray jsonArray) {

                try {

                    List<Movie> movies = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        Movie movie = new Movie();

                        JSONObject tempObj = jsonArray.optJSONObject(i);

                        movie.setId(tempObj.optString("id"));
                        movie.setTitle(tempObj.optString("title"));
                        movie.setIcon(tempObj.optString("icon"));

                        movies.add(movie);

                    }

                    MainActivity.this.showLatestSeries(movies);

                } catch (Exception e) {

                    Log.e("App", "Failure", e);

                }

            }

            @Override
            public void onError(VolleyError error) {

                Log.i(TAG + "fetchLatestSeriesData: ", error.getMessage() + "");

            }

        });

    }
    /**
     * The movie, theatre, wrestling and movie series categories are grouped from allVods, so they
     * only get their movies if this reply has been handled first. A category list is not fetched
     * again once it is non-empty, so this reply starts each of them anew.
     */
    public void fetchAllVods() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("mode", "movies_list");

            jsonObject.put("catid", "all");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {

                try {

                    // Clearing first keeps the shared list from doubling when a reply is handled
                    // again. If an element fails midway, allVods keeps only the elements before
                    // it, and the category lists and filters are then neither reset nor fetched.
                    AppPreferences.allVods.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        Movie movie = new Movie();

                        JSONObject tempObj = jsonArray.optJSONObject(i);

                        movie.setId(tempObj.optString("id", "no_value"));
                        movie.setTitle(tempObj.optString("title", "no_value"));
                        movie.setIcon(tempObj.optString("icon", "no_value"));
                        movie.setCatId(tempObj.optString("catid", "no_value"));
                        // Year and genre are read only for videos; fetchSeries gives every series
                        // "All" instead.
                        movie.setYear(tempObj.optString("year", "no_value"));
                        movie.setGenre(tempObj.optString("genre", "no_value"));

                        AppPreferences.allVods.add(movie);

                    }

                    // A section opened before this reply was grouped with no movies; the next
                    // click groups it again from the full list.
                    AppPreferences.movieCategories = new ArrayList<>();
                    AppPreferences.theatreCategories = new ArrayList<>();
                    AppPreferences.wrestlingCategories = new ArrayList<>();
                    AppPreferences.movieSeriesCategories = new ArrayList<>();

                    // Filters are requested only after a reply has been stored, never after an
                    // error.
                    fetchVodFilters();

                } catch (Exception e) {

                    Log.e("App", "Failure", e);

                }

            }

            @Override
            public void onError(VolleyError error) {

                Log.i(TAG + " getAllVods", error.getMessage() + "");

            }

        });

    }
    /**
     * Fetches the categories under parent 3 and gives each one the videos from
     * AppPreferences.allVods whose catid equals its cat_id. Example: cat_id "12" with videos whose
     * catids are "12", "7" and "12" gets the first and third video, in list order. After the loop
     * a FAVOURITE category with id "0" and no videos is appended last, and MoviesActivity opens.
     * Categories are added to the existing movieCategories rather than replacing it; a null array
     * adds nothing and opens nothing.
     */
    public void fetchMovieCategories() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("mode", "movies_cat");

            jsonObject.put("parent", "3");//movies category

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {

                if (jsonArray != null) {

                    try {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            Category category = new Category();

                            // A non-object element gives null here, the next call throws, the
                            // outer catch logs it, the section does not open, and the categories
                            // added so far stay in the list.
                            JSONObject tempObj = jsonArray.optJSONObject(i);

                            category.setName(tempObj.optString("cat_name"));

                            category.setIcon(tempObj.optString("cat_icon"));

                            category.setId(tempObj.optString("cat_id"));

                            List<Movie> categoryMovies = new ArrayList<>();

                            List<Movie> movies = AppPreferences.allVods;

                            for (int j = 0; j < movies.size(); j++) {

                                // The catch around each video means one bad entry skips only that
                                // video, not the whole category.
                                try {

                                    if (category.getId().equals(movies.get(j).getCatId())) {

                                        categoryMovies.add(movies.get(j));

                                    }

                                } catch (Exception e) {

                                }

                            }

                            category.setMovies(categoryMovies);

                            AppPreferences.movieCategories.add(category);

                        }

                        Category favourites = new Category();

                        favourites.setName("FAVOURITE");

                        favourites.setId("0");

                        favourites.setMovies(new ArrayList<Movie>());

                        AppPreferences.movieCategories.add(favourites);

                        MainActivity.this.openMovies();

                    } catch (Exception e) {

                        Log.e("App", "Failure", e);

                    }

                }

            }

            @Override
            public void onError(VolleyError error) {

                Log.i(TAG + "getMovies: ", error.getMessage() + "");

            }

        });

    }
    /**
     * Same grouping as fetchMovieCategories, for parent 91 into movieSeriesCategories, ending with
     * openMovieSeries.
     */
    public void fetchMovieSeriesCategories() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("mode", "movies_cat");

            jsonObject.put("parent", "91");//movieSeries category

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {

                if (jsonArray != null) {

                    try {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            Category category = new Category();

                            JSONObject tempObj = jsonArray.optJSONObject(i);

                            category.setName(tempObj.optString("cat_name"));

                            category.setIcon(tempObj.optString("cat_icon"));

                            category.setId(tempObj.optString("cat_id"));

                            List<Movie> categoryMovies = new ArrayList<>();

                            List<Movie> movies = AppPreferences.allVods;

                            for (int j = 0; j < movies.size(); j++) {

                                try {

                                    if (category.getId().equals(movies.get(j).getCatId())) {

                                        categoryMovies.add(movies.get(j));

                                    }

                                } catch (Exception e) {

                                }

                            }

                            category.setMovies(categoryMovies);

                            AppPreferences.movieSeriesCategories.add(category);

                        }

                        Category favourites = new Category();

                        favourites.setName("FAVOURITE");

                        favourites.setId("0");

                        favourites.setMovies(new ArrayList<Movie>());

                        AppPreferences.movieSeriesCategories.add(favourites);

                        MainActivity.this.openMovieSeries();

                    } catch (Exception e) {

                        Log.e("App", "Failure", e);

                    }

                }

            }

            @Override
            public void onError(VolleyError error) {

                Log.i(TAG + "getMoviesSeries: ", error.getMessage() + "");

            }

        });

    }
    /**
     * Same grouping as fetchMovieCategories, for parent 23 into theatreCategories, ending with
     * openTheatre.
     */
    public void fetchTheatreCategories() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("mode", "movies_cat");

            jsonObject.put("parent", "23");  //theatre category

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {

                if (jsonArray != null) {

                    try {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            Category category = new Category();

                            JSONObject tempObj = jsonArray.optJSONObject(i);

                            category.setName(tempObj.optString("cat_name"));

                            category.setIcon(tempObj.optString("cat_icon"));

                            category.setId(tempObj.optString("cat_id"));

                            List<Movie> categoryMovies = new ArrayList<>();

                            List<Movie> movies = AppPreferences.allVods;

                            for (int j = 0; j < movies.size(); j++) {

                                try {

                                    if (category.getId().equals(movies.get(j).getCatId())) {

                                        categoryMovies.add(movies.get(j));

                                    }

                                } catch (Exception e) {

                                }

                            }

                            category.setMovies(categoryMovies);

                            AppPreferences.theatreCategories.add(category);

                        }

                        Category favourites = new Category();

                        favourites.setName("FAVOURITE");

                        favourites.setId("0");

                        favourites.setMovies(new ArrayList<Movie>());

                        AppPreferences.theatreCategories.add(favourites);

                        MainActivity.this.openTheatre();

                    } catch (Exception e) {

                        Log.e("App", "Failure", e);

                    }

                }

            }

            @Override
            public void onError(VolleyError error) {

                Log.i(TAG + "getTheatreWork: ", error.getMessage() + "");

            }

        });

    }
    /**
     * Same grouping as fetchMovieCategories, for parent 22 into wrestlingCategories, ending with
     * openWrestling.
     */
    public void fetchWrestlingCategories() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("mode", "movies_cat");

            jsonObject.put("parent", "22");  //wrestling  category

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {

                if (jsonArray != null) {

                    try {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            Category category = new Category();

                            JSONObject tempObj = jsonArray.optJSONObject(i);

                            category.setName(tempObj.optString("cat_name"));

                            category.setIcon(tempObj.optString("cat_icon"));

                            category.setId(tempObj.optString("cat_id"));

                            List<Movie> categoryMovies = new ArrayList<>();

                            List<Movie> movies = AppPreferences.allVods;

                            for (int j = 0; j < movies.size(); j++) {

                                try {

                                    if (category.getId().equals(movies.get(j).getCatId())) {

                                        categoryMovies.add(movies.get(j));

                                    }

                                } catch (Exception e) {

                                }

                            }

                            category.setMovies(categoryMovies);

                            AppPreferences.wrestlingCategories.add(category);

                        }

                        Category favourites = new Category();

                        favourites.setName("FAVOURITE");

                        favourites.setId("0");

                        favourites.setMovies(new ArrayList<Movie>());

                        AppPreferences.wrestlingCategories.add(favourites);

                        openWrestling();

                    } catch (Exception e) {

                        Log.e("App", "Failure", e);

                    }

                }

            }

            @Override
            public void onError(VolleyError error) {

                Log.i(TAG + "getWrestlingWork: ", error.getMessage() + "");

            }

        });

    }
    /**
     * Requests the series categories with mode "series" and groups AppPreferences.allSeries by
     * catid; fetchSeries fills that list just before calling this. There is no null check on the
     * array: a null reply throws inside the try, is logged, and the shows section does not open. A
     * FAVOURITE category with id "0" is appended last, then openShows runs.
     */
    public void fetchSeriesCategories() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("mode", "series");

            jsonObject.put("catid", "all");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {

                try {

                    for (int i = 0; i < jsonArray.length(); i++) {

                        Category category = new Category();

                        JSONObject tempObj = jsonArray.optJSONObject(i);

                        category.setId(tempObj.optString("cat_id"));

                        category.setName(tempObj.optString("cat_name"));

                        category.setIcon(tempObj.optString("cat_icon"));

                        List<Movie> categoryMovies = new ArrayList<>();

                        for (int j = 0; j < AppPreferences.allSeries.size(); j++) {

                            try {

                                if (category.getId().equals(AppPreferences.allSeries.get(j).getCatId())) {

                                    categoryMovies.add(AppPreferences.allSeries.get(j));

                                }

                            } catch (Exception e) {

                            }

                        }

                        category.setMovies(categoryMovies);

                        AppPreferences.seriesCategories.add(category);

                    }

                    Category favourites = new Category();

                    favourites.setName("FAVOURITE");

                    favourites.setId("0");

                    favourites.setMovies(new ArrayList<Movie>());

                    AppPreferences.seriesCategories.add(favourites);

                    MainActivity.this.openShows();

                } catch (Exception ex) {

                    Log.e("App", "Failure", ex);

                }

            }

            @Override
            public void onError(VolleyError error) {

                Log.i(TAG + "getSeriesCategory: ", error.getMessage() + "");

            }

        });

    }
    /**
     * Replaces AppPreferences.allSeries with every series in the reply and only then requests the
     * categories, so the grouping in fetchSeriesCategories sees the new list. Year and genre are
     * not read from the reply; every series gets "All" for both.
     */
    public void fetchSeries() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("mode", "series_list");

            jsonObject.put("catid", "all");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {

                try {

                    Log.e("series", jsonArray.toString());

                    AppPreferences.allSeries.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        Movie series = new Movie();

                        JSONObject tempObj = jsonArray.optJSONObject(i);

                        series.setId(tempObj.optString("id"));

                        series.setTitle(tempObj.optString("title"));

                        series.setIcon(tempObj.optString("icon"));

                        series.setCatId(tempObj.optString("catid"));

                        series.setYear("All");//filter

                        series.setGenre("All");//filter

                        AppPreferences.allSeries.add(series);

                    }

                    // Runs only after the whole list has been built; a failure earlier in the loop
                    // skips the category fetch, so the shows section does not open.
                    fetchSeriesCategories();

                } catch (Exception e) {

                    Log.e("App", "Failure", e);

                }

            }

            @Override
            public void onError(VolleyError error) {

                Log.i(TAG + "getSeries: ", error.getMessage() + "");

            }

        });

    }
    /**
     * Builds the year and genre lists from one "movies_filters" reply, each starting with an "All"
     * entry; genres ["Action","Drama"] become All, Action, Drama. Each list is filled only while
     * it is empty, so later replies never change a filled list. A new list is assigned only once
     * it is complete: if "years" is missing, optJSONArray gives null, length() throws, and neither
     * list changes, because genres comes after years in the same try.
     */
    public void fetchVodFilters() {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("mode", "movies_filters");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ApiClient.getInstance().request(jsonObject, new ApiClient.ActivationCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                if (jsonObject != null) {

                    try {

                        if (AppPreferences.years.isEmpty()) {

                            ArrayList<Year> tempYears = new ArrayList<>();

                            JSONArray years = jsonObject.optJSONArray("years");

                            tempYears.add(new Year("All"));

                            for (int i = 0; i < years.length(); i++) {

                                // get(i).toString() turns numeric entries into their decimal text.
                                tempYears.add(new Year(years.get(i).toString()));

                            }

                            AppPreferences.years = tempYears;

                        }

                        if (AppPreferences.genres.isEmpty()) {

                            ArrayList<Genre> tempGenres = new ArrayList<>();

                            JSONArray genres = jsonObject.optJSONArray("genres");

                            tempGenres.add(new Genre("All"));

                            for (int i = 0; i < genres.length(); i++) {

                                tempGenres.add(new Genre(genres.get(i).toString()));

                            }

                            AppPreferences.genres = tempGenres;

                        }

                    } catch (Exception e) {

                        Log.e("App", "Failure", e);

                    }

                }

            }

            @Override
            public void onError(VolleyError error) {

                Log.i(TAG + "getVodFilters: ", error.getMessage() + "");

            }

        });

    }

    /**
     * First step of the startup chain. It runs ChannelSync.initialize off the UI thread while the
     * progress bar shows, then hides the bar and starts PrepareDataTask from onPostExecute, so
     * PrepareDataTask never begins before initialize returns.
     */
    private class StartupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            ChannelSync.initialize();

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            hideProgress(aVoid);

        }

        protected void hideProgress(Void aVoid) {

            progressBar.setVisibility(View.GONE);

            // Started from onPostExecute, which runs on the UI thread, where AsyncTask.execute
            // must be called.
            new PrepareDataTask().execute();

        }

    }

    /**
     * Second step: runs ChannelSync.prepareData, then starts LoadConfigTask the same way.
     */
    private class PrepareDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            ChannelSync.prepareData();

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            hideProgress(aVoid);

        }

        protected void hideProgress(Void aVoid) {

            progressBar.setVisibility(View.GONE);

            new LoadConfigTask().execute();

        }

    }

    /**
     * Last step: runs ChannelSync.loadConfig, then only hides the bar and starts nothing.
     */
    private class LoadConfigTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            ChannelSync.loadConfig();

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            hideProgress(aVoid);

        }

        protected void hideProgress(Void aVoid) {

            progressBar.setVisibility(View.GONE);

        }

    }

    /**
     * Calls fetchLatestMovies on the executor thread without showing the progress bar; the reply
     * is handled in the ApiClient callback, not in this task.
     */
    private class FetchLatestMoviesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            fetchLatestMovies();

            return null;

        }

    }

    /**
     * Calls fetchLatestSeries in the same way, also without the progress bar.
     */
    private class FetchLatestSeriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            fetchLatestSeries();

            return null;

        }

    }

    /**
     * Shows the bar and hides it as soon as fetchAllVods returns; the reply itself is handled
     * later in the callback.
     */
    private class LoadAllVodsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            fetchAllVods();

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            hideProgress(aVoid);

        }

        protected void hideProgress(Void aVoid) {

            progressBar.setVisibility(View.GONE);

        }

    }

    /**
     * Shows the bar around fetchMovieCategories; MoviesActivity is opened from that request's
     * reply, not from here.
     */
    private class LoadMoviesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            fetchMovieCategories();

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            hideProgress(aVoid);

        }

        protected void hideProgress(Void aVoid) {

            progressBar.setVisibility(View.GONE);

        }

    }

    /**
     * Shows the bar around fetchMovieSeriesCategories; the section opens from the reply.
     */
    private class LoadMovieSeriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            fetchMovieSeriesCategories();

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            hideProgress(aVoid);

        }

        protected void hideProgress(Void aVoid) {

            progressBar.setVisibility(View.GONE);

        }

    }

    /**
     * Shows the bar around fetchTheatreCategories; the section opens from the reply.
     */
    private class LoadTheatreTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            fetchTheatreCategories();

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            hideProgress(aVoid);

        }

        protected void hideProgress(Void aVoid) {

            progressBar.setVisibility(View.GONE);

        }

    }

    /**
     * Shows the bar around fetchWrestlingCategories; the section opens from the reply.
     */
    private class LoadWrestlingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            fetchWrestlingCategories();

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            hideProgress(aVoid);

        }

        protected void hideProgress(Void aVoid) {

            progressBar.setVisibility(View.GONE);

        }

    }

    /**
     * Shows the bar around fetchSeries, whose reply fetches the categories and then opens the
     * shows section.
     */
    private class LoadSeriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            fetchSeries();

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            hideProgress(aVoid);

        }

        protected void hideProgress(Void aVoid) {

            progressBar.setVisibility(View.GONE);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before startClockTicker and loadHomeData, since both use the bound views
        // (clock text and progress bar).
        ButterKnife.bind(this);

        startClockTicker();

        loadHomeData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interrupt breaks the ticker's sleep and ends its loop; clockThread is always set in
        // onCreate, so it is non-null here.
        clockThread.interrupt();
    }
}
