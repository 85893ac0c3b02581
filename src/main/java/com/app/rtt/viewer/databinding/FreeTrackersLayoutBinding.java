/*
 * Binds free_trackers_layout, used on its own or as the included trackers panel that
 * GenerateReportActivityLayoutBinding binds through this class. bind finds a RecyclerView, a
 * TextView, a Button and an ImageView below the root and throws on the first missing one. The root
 * RelativeLayout is stored twice, as the private root and as the public freeTrackerLayout.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.app.rtt.viewer.R;

/**
 * The included panel that lists the own trackers to choose; its root is freeTrackerLayout.
 */
public final class FreeTrackersLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView, not a separate child, so bind makes no lookup for it.
   */
  @NonNull
  public final RelativeLayout freeTrackerLayout;

  @NonNull
  public final RecyclerView freeTrackerRecycler;

  @NonNull
  public final TextView noFreeText;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final ImageView sortButton;

  private FreeTrackersLayoutBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout
      freeTrackerLayout, @NonNull RecyclerView freeTrackerRecycler, @NonNull TextView noFreeText,
      @NonNull Button saveButton, @NonNull ImageView sortButton) {
    this.rootView = rootView;
    this.freeTrackerLayout = freeTrackerLayout;
    this.freeTrackerRecycler = freeTrackerRecycler;
    this.noFreeText = noFreeText;
    this.saveButton = saveButton;
    this.sortButton = sortButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FreeTrackersLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout parameters on the returned root until the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FreeTrackersLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable
      ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.free_trackers_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing view is reported by its resource name.
   */
  @NonNull
  public static FreeTrackersLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // No lookup is made for freeTrackerLayout, because bind passes rootView for it;
      // findChildViewById would only search below the root.
      id = R.id.free_tracker_recycler;
      RecyclerView freeTrackerRecycler = ViewBindings.findChildViewById(rootView, id);
      if (freeTrackerRecycler == null) {
        break missingId;
      }

      id = R.id.no_free_text;
      TextView noFreeText = ViewBindings.findChildViewById(rootView, id);
      if (noFreeText == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.sort_button;
      // Typed as ImageView here, so callers get only ImageView methods, unlike the ImageButton
      // sortButton in FilesFragmentLayoutBinding.
      ImageView sortButton = ViewBindings.findChildViewById(rootView, id);
      if (sortButton == null) {
        break missingId;
      }

      // Both casts are of the same view, which must be a RelativeLayout; when this is called on
      // the included trackers view, that included root must be a RelativeLayout too.
      return new FreeTrackersLayoutBinding((RelativeLayout) rootView, (RelativeLayout) rootView,
          freeTrackerRecycler, noFreeText, saveButton, sortButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
