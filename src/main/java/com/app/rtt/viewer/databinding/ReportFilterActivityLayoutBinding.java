/*
 * Gives typed, non-null access to the views of the report_filter_activity_layout layout. Either
 * inflate call inflates the layout and hands its root to bind, which looks up each required child
 * by id and passes them all to the private constructor, so an instance either holds every
 * reference or is never created. The trackers entry is a nested FreeTrackersLayoutBinding built
 * from the child found under R.id.trackers. All fields are final and assigned once, so a binding
 * keeps the views it found when it was bound.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding of report_filter_activity_layout, the filter of the report files.
 */
public final class ReportFilterActivityLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView endDeleteButton;

  @NonNull
  public final TextInputEditText endReportEdit;

  @NonNull
  public final TextInputEditText nameReportEdit;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final ImageView startDeleteButton;

  @NonNull
  public final TextInputEditText startReportEdit;

  /**
   * Unlike the other fields, this is a nested binding rather than a view; its own views are
   * reached through it.
   */
  @NonNull
  public final FreeTrackersLayoutBinding trackers;

  @NonNull
  public final TextInputLayout trackersLayout;

  @NonNull
  public final TextInputEditText trackersReportEdit;

  @NonNull
  public final AppCompatSpinner typeReportSpinner;

  /**
   * Private, so bind is the only way to create an instance; it receives views that were already
   * checked and does no lookups of its own.
   */
  private ReportFilterActivityLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView
      endDeleteButton, @NonNull TextInputEditText endReportEdit, @NonNull TextInputEditText
      nameReportEdit, @NonNull Button saveButton, @NonNull ImageView startDeleteButton, @NonNull
      TextInputEditText startReportEdit, @NonNull FreeTrackersLayoutBinding trackers, @NonNull
      TextInputLayout trackersLayout, @NonNull TextInputEditText trackersReportEdit, @NonNull
      AppCompatSpinner typeReportSpinner) {
    this.rootView = rootView;
    this.endDeleteButton = endDeleteButton;
    this.endReportEdit = endReportEdit;
    this.nameReportEdit = nameReportEdit;
    this.saveButton = saveButton;
    this.startDeleteButton = startDeleteButton;
    this.startReportEdit = startReportEdit;
    this.trackers = trackers;
    this.trackersLayout = trackersLayout;
    this.trackersReportEdit = trackersReportEdit;
    this.typeReportSpinner = typeReportSpinner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a parent.
   */
  @NonNull
  public static ReportFilterActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReportFilterActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here; a given parent only supplies layout params. Attaching is
    // done by the addView below, so that bind gets the inflated root and not the parent.
    View root = inflater.inflate(R.layout.report_filter_activity_layout, parent, false);
    // A true flag requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing view is reported by its resource name.
   */
  @NonNull
  public static ReportFilterActivityLayoutBinding bind(@NonNull View rootView) {
    // Holds the id last looked up, so after a break it names the view that was missing.
    int id;
    // Leaving this labeled block by break is the failure path, and the return inside it is the
    // only success path. Views are checked in the order written and only the first missing one is
    // reported: if end_delete_button and save_button are both absent, the message names
    // end_delete_button.
    missingId: {
      id = R.id.end_delete_button;
      ImageView endDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (endDeleteButton == null) {
        break missingId;
      }

      id = R.id.end_report_edit;
      TextInputEditText endReportEdit = ViewBindings.findChildViewById(rootView, id);
      if (endReportEdit == null) {
        break missingId;
      }

      id = R.id.name_report_edit;
      TextInputEditText nameReportEdit = ViewBindings.findChildViewById(rootView, id);
      if (nameReportEdit == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.start_delete_button;
      ImageView startDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (startDeleteButton == null) {
        break missingId;
      }

      id = R.id.start_report_edit;
      TextInputEditText startReportEdit = ViewBindings.findChildViewById(rootView, id);
      if (startReportEdit == null) {
        break missingId;
      }

      id = R.id.trackers;
      // Looked up as a plain View because it is passed to FreeTrackersLayoutBinding.bind rather
      // than stored directly.
      View trackersView = ViewBindings.findChildViewById(rootView, id);
      if (trackersView == null) {
        break missingId;
      }
      // This nested bind runs before trackers_layout and the later ids are checked, so any failure
      // it raises surfaces first.
      FreeTrackersLayoutBinding trackers = FreeTrackersLayoutBinding.bind(trackersView);

      id = R.id.trackers_layout;
      TextInputLayout trackersLayout = ViewBindings.findChildViewById(rootView, id);
      if (trackersLayout == null) {
        break missingId;
      }

      id = R.id.trackers_report_edit;
      TextInputEditText trackersReportEdit = ViewBindings.findChildViewById(rootView, id);
      if (trackersReportEdit == null) {
        break missingId;
      }

      id = R.id.type_report_spinner;
      AppCompatSpinner typeReportSpinner = ViewBindings.findChildViewById(rootView, id);
      if (typeReportSpinner == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; any other root type throws
      // ClassCastException here, after all lookups have succeeded.
      return new ReportFilterActivityLayoutBinding((RelativeLayout) rootView, endDeleteButton,
          endReportEdit, nameReportEdit, saveButton, startDeleteButton, startReportEdit, trackers,
          trackersLayout, trackersReportEdit, typeReportSpinner);
    }
    // Turns the numeric id into a readable name of the form package:id/entry for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
