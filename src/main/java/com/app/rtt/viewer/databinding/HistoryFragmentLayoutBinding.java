/*
 * Binds history_fragment_layout, exposing a FrameLayout root, three ImageButtons, a RecyclerView,
 * a TextView and a ProgressBar. It uses the same child ids as FilesFragmentLayoutBinding, except
 * that it has no sort_button and its root is a FrameLayout rather than a RelativeLayout. inflate
 * passes the new tree to bind, which resolves the six children in order and throws on the first
 * missing one.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

/**
 * Binding for history_fragment_layout, with the views that its fragment reads.
 */
public final class HistoryFragmentLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final RecyclerView filesRecycleView;

  @NonNull
  public final TextView noFilesText;

  @NonNull
  public final ProgressBar porgress;

  @NonNull
  public final ImageButton selectButton;

  @NonNull
  public final ImageButton shareButton;

  private HistoryFragmentLayoutBinding(@NonNull FrameLayout rootView, @NonNull ImageButton deleteButton, @NonNull RecyclerView filesRecycleView, @NonNull TextView noFilesText, @NonNull ProgressBar porgress, @NonNull ImageButton selectButton, @NonNull ImageButton shareButton) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.filesRecycleView = filesRecycleView;
    this.noFilesText = noFilesText;
    this.porgress = porgress;
    this.selectButton = selectButton;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so it returns the layout root that bind expects; parent, when
    // given, only shapes the layout parameters.
    View root = inflater.inflate(R.layout.history_fragment_layout, parent, false);
    if (attachToParent) {
      // parent must be non-null if attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryFragmentLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its resource name.
    int id;
    missingId: {
      // Lookups run in this order and stop at the first null; e.g. if porgress is the only missing
      // view, the first three lookups succeed and the message names porgress's resource.
      id = R.id.delete_button;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.files_recycle_view;
      RecyclerView filesRecycleView = ViewBindings.findChildViewById(rootView, id);
      if (filesRecycleView == null) {
        break missingId;
      }

      id = R.id.no_files_text;
      TextView noFilesText = ViewBindings.findChildViewById(rootView, id);
      if (noFilesText == null) {
        break missingId;
      }

      id = R.id.porgress;
      ProgressBar porgress = ViewBindings.findChildViewById(rootView, id);
      if (porgress == null) {
        break missingId;
      }

      id = R.id.select_button;
      ImageButton selectButton = ViewBindings.findChildViewById(rootView, id);
      if (selectButton == null) {
        break missingId;
      }

      id = R.id.share_button;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // rootView must be a FrameLayout, or this cast throws ClassCastException after all six
      // lookups succeed.
      return new HistoryFragmentLayoutBinding((FrameLayout) rootView, deleteButton, filesRecycleView, noFilesText, porgress, selectButton, shareButton);
    }
    // id still holds the failed lookup's id at this point; getResourceName turns it into the
    // package:id/entry form shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
