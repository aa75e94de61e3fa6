/*
 * Looks up layoutCheckUpdate and tvVersion under a ScrollView root in bind, which both inflate
 * overloads call, and exposes them as final fields alongside getRoot. Lookup order, the
 * break-to-error path and the attach-by-hand step in inflate work as in the account binding, with
 * two ids instead of 45.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

/**
 * Binds the two id-bearing views of R.layout.activity_check_update under a ScrollView root. Both
 * views must be present, or bind throws.
 */
public final class ActivityCheckUpdateBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout layoutCheckUpdate;

  @NonNull
  public final TextView tvVersion;

  private ActivityCheckUpdateBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout layoutCheckUpdate, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.layoutCheckUpdate = layoutCheckUpdate;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCheckUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCheckUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the returned view is always the layout root and never parent.
    View root = inflater.inflate(R.layout.activity_check_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCheckUpdateBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // If layout_check_update is missing, tv_version is never searched and the error names
      // layout_check_update.
      id = R.id.layout_check_update;
      LinearLayout layoutCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (layoutCheckUpdate == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast to ScrollView happens only after both lookups have succeeded.
      return new ActivityCheckUpdateBinding((ScrollView) rootView, layoutCheckUpdate, tvVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
