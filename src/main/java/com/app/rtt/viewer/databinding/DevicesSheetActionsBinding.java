/*
 * Holds typed references to the views of the devices_sheet_actions layout so callers reach them
 * without their own lookups. Either inflate overload builds the view tree and hands it to bind,
 * which finds each required child by id and passes them all to the private constructor. bind can
 * also be called directly on a view inflated elsewhere. The root must be a LinearLayout and all
 * eight children must exist, otherwise bind throws instead of returning a partly filled object.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

public final class DevicesSheetActionsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView devicesSheetCount;

  @NonNull
  public final TextView devicesSheetSelected;

  @NonNull
  public final LinearLayout goTrackerLayout;

  @NonNull
  public final TextView goTrackerTitle;

  @NonNull
  public final LinearLayout journalLayout;

  @NonNull
  public final LinearLayout manageTrackersLayout;

  @NonNull
  public final LinearLayout reportLayout;

  /**
   * bind assigns the generic lookup result to this type, so a view of another class under this id
   * throws ClassCastException there.
   */
  @NonNull
  public final AppCompatTextView showTrackersLayout;

  private DevicesSheetActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView devicesSheetCount, @NonNull TextView devicesSheetSelected,
      @NonNull LinearLayout goTrackerLayout, @NonNull TextView goTrackerTitle,
      @NonNull LinearLayout journalLayout, @NonNull LinearLayout manageTrackersLayout,
      @NonNull LinearLayout reportLayout, @NonNull AppCompatTextView showTrackersLayout) {
    this.rootView = rootView;
    this.devicesSheetCount = devicesSheetCount;
    this.devicesSheetSelected = devicesSheetSelected;
    this.goTrackerLayout = goTrackerLayout;
    this.goTrackerTitle = goTrackerTitle;
    this.journalLayout = journalLayout;
    this.manageTrackersLayout = manageTrackersLayout;
    this.reportLayout = reportLayout;
    this.showTrackersLayout = showTrackersLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DevicesSheetActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DevicesSheetActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater only uses parent to build layout parameters; attaching is done
    // by hand below so both paths end in bind with the inflated view itself.
    View root = inflater.inflate(R.layout.devices_sheet_actions, parent, false);
    // With attachToParent true, parent must not be null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DevicesSheetActionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its resource name.
    int id;
    // Lookups run in a fixed order and the first absent view stops the chain, so id holds exactly
    // the one that is reported.
    missingId: {
      id = R.id.devices_sheet_count;
      TextView devicesSheetCount = ViewBindings.findChildViewById(rootView, id);
      if (devicesSheetCount == null) {
        break missingId;
      }

      id = R.id.devices_sheet_selected;
      TextView devicesSheetSelected = ViewBindings.findChildViewById(rootView, id);
      if (devicesSheetSelected == null) {
        break missingId;
      }

      id = R.id.go_tracker_layout;
      LinearLayout goTrackerLayout = ViewBindings.findChildViewById(rootView, id);
      if (goTrackerLayout == null) {
        break missingId;
      }

      id = R.id.go_tracker_title;
      TextView goTrackerTitle = ViewBindings.findChildViewById(rootView, id);
      if (goTrackerTitle == null) {
        break missingId;
      }

      id = R.id.journal_layout;
      LinearLayout journalLayout = ViewBindings.findChildViewById(rootView, id);
      if (journalLayout == null) {
        break missingId;
      }

      id = R.id.manage_trackers_layout;
      LinearLayout manageTrackersLayout = ViewBindings.findChildViewById(rootView, id);
      if (manageTrackersLayout == null) {
        break missingId;
      }

      id = R.id.report_layout;
      LinearLayout reportLayout = ViewBindings.findChildViewById(rootView, id);
      if (reportLayout == null) {
        break missingId;
      }

      id = R.id.show_trackers_layout;
      AppCompatTextView showTrackersLayout = ViewBindings.findChildViewById(rootView, id);
      if (showTrackersLayout == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; another root type throws
      // ClassCastException here rather than the missing-view error.
      return new DevicesSheetActionsBinding((LinearLayout) rootView, devicesSheetCount,
          devicesSheetSelected, goTrackerLayout, goTrackerTitle, journalLayout,
          manageTrackersLayout, reportLayout, showTrackersLayout);
    }
    // Example: if devices_sheet_count is found but devices_sheet_selected is not, id still holds
    // R.id.devices_sheet_selected, so the message names that entry in the package:type/entry form
    // returned by getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
