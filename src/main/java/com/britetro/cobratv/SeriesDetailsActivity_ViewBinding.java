/*
 * Binds and releases the two views that SeriesDetailsActivity reads. The constructor looks up the
 * progress bar and the scrolling main content in the source view and stores them on the activity.
 * unbind clears both fields and empties the stored target, so a second call throws instead of
 * clearing anything again.
 */
package com.britetro.cobratv;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SeriesDetailsActivity_ViewBinding implements Unbinder {
    private SeriesDetailsActivity target;

    @UiThread
    public SeriesDetailsActivity_ViewBinding(SeriesDetailsActivity target, View source) {
        this.target = target;

        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", ScrollView.class);
    }

    @Override
    public void unbind() {
        SeriesDetailsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressBar = null;
        target.mainContent = null;
    }
}
