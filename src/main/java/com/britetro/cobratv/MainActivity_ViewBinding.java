/*
 * Binds MainActivity to its layout for ButterKnife. The constructor finds the background image,
 * the progress bar and the date, day and time labels and stores them in the activity's fields. It
 * also wires eight buttons to the activity's click methods, keeping each button in a field of its
 * own. unbind later uses those fields to detach the listeners, clears both the activity's fields
 * and the button references, and may run only once per binding.
 */
package com.britetro.cobratv;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null target marks the binding as already cleared.
   */
  private MainActivity target;

  private View liveButton;

  private View movieButton;

  private View movieSeriesButton;

  private View showButton;

  private View theaterButton;

  private View wrestlingButton;

  private View infoButton;

  private View onDemandButton;

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the field when the id is missing from the
    // layout or the view has another type, so layout and fields must stay in step.
    target.background = Utils.findRequiredViewAsType(source, R.id.background_image, "field 'background'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvDay = Utils.findRequiredViewAsType(source, R.id.tvDay, "field 'tvDay'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    // findRequiredView only checks that the id exists; the description string appears in the
    // exception if it does not.
    view = Utils.findRequiredView(source, R.id.button_live, "method 'onLiveClicked'");
    liveButton = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap calls onLiveClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLiveClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_movie, "method 'onMovieClicked'");
    movieButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMovieClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_movie_series, "method 'onMovieSeriesClicked'");
    movieSeriesButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMovieSeriesClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_show, "method 'onShowClicked'");
    showButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_theater, "method 'onTheaterClicked'");
    theaterButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTheaterClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_wrestling, "method 'onWrestlingClicked'");
    wrestlingButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWrestlingClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_info, "method 'onInfoClicked'");
    infoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onInfoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_ondemand, "method 'onDemandClicked'");
    onDemandButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDemandClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.background = null;
    target.progressBar = null;
    target.tvDate = null;
    target.tvDay = null;
    target.tvTime = null;

    // Each listener is removed before the reference is dropped, so the button no longer holds the
    // anonymous listener that captures target.
    liveButton.setOnClickListener(null);
    liveButton = null;
    movieButton.setOnClickListener(null);
    movieButton = null;
    movieSeriesButton.setOnClickListener(null);
    movieSeriesButton = null;
    showButton.setOnClickListener(null);
    showButton = null;
    theaterButton.setOnClickListener(null);
    theaterButton = null;
    wrestlingButton.setOnClickListener(null);
    wrestlingButton = null;
    infoButton.setOnClickListener(null);
    infoButton = null;
    onDemandButton.setOnClickListener(null);
    onDemandButton = null;
  }
}
