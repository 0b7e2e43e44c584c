/*
 * Assigns MovieDetails' progressBar and mainContent from the given view on construction, failing
 * if either is missing or has the wrong type, and clears both on unbind.
 */
package com.britetro.cobratv;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MovieDetails_ViewBinding implements Unbinder {
  private MovieDetails target;

  @UiThread
  public MovieDetails_ViewBinding(MovieDetails target, View source) {
    this.target = target;

    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", ScrollView.class);
  }

  @Override
  public void unbind() {
    MovieDetails target = this.target;
    // A second unbind throws, because target was set to null by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.mainContent = null;
  }
}
