/*
 * Holds typed references to the views of the app_bar layout. Its root is an AppBarLayout
 * containing a toolbar, a toolbar ProgressBar, three TextViews, two ConstraintLayout containers,
 * an info-track ImageView inside a FrameLayout with a CircularProgressIndicator, and an
 * ImageButton. Both inflate methods load R.layout.app_bar and pass its root to bind. bind finds
 * each child by ID and builds the instance through the private constructor. Callers place
 * getRoot() on screen and use the public fields to update views or attach listeners; the binding
 * keeps no other state.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * Instances exist only after every required view was found, so each public field is non-null and
 * can be used without checks.
 */
public final class AppBarBinding implements ViewBinding {
  @NonNull
  private final AppBarLayout rootView;

  /**
   * Refers to the same AppBarLayout object as rootView, because bind passes the cast root for both
   * arguments.
   */
  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final ConstraintLayout geozoneInfoContainer;

  @NonNull
  public final TextView geozoneName;

  @NonNull
  public final ConstraintLayout geozoneRow;

  @NonNull
  public final TextView geozoneSize;

  @NonNull
  public final ImageView infoTrackButton;

  @NonNull
  public final FrameLayout infoTrackButtonContainer;

  @NonNull
  public final CircularProgressIndicator infoTrackButtonProgress;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ProgressBar toolbarProgress;

  @NonNull
  public final ImageButton zoneHelpButton;

  /**
   * Private, so bind is the only way to obtain an instance.
   */
  private AppBarBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull TextView deviceName, @NonNull ConstraintLayout geozoneInfoContainer,
      @NonNull TextView geozoneName, @NonNull ConstraintLayout geozoneRow,
      @NonNull TextView geozoneSize, @NonNull ImageView infoTrackButton,
      @NonNull FrameLayout infoTrackButtonContainer,
      @NonNull CircularProgressIndicator infoTrackButtonProgress, @NonNull MaterialToolbar toolbar,
      @NonNull ProgressBar toolbarProgress, @NonNull ImageButton zoneHelpButton) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.deviceName = deviceName;
    this.geozoneInfoContainer = geozoneInfoContainer;
    this.geozoneName = geozoneName;
    this.geozoneRow = geozoneRow;
    this.geozoneSize = geozoneSize;
    this.infoTrackButton = infoTrackButton;
    this.infoTrackButtonContainer = infoTrackButtonContainer;
    this.infoTrackButtonProgress = infoTrackButtonProgress;
    this.toolbar = toolbar;
    this.toolbarProgress = toolbarProgress;
    this.zoneHelpButton = zoneHelpButton;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the caller must add getRoot() to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with parent but always with false lets the inflater build layout params from
    // parent without attaching. Attaching is done separately below, so bind always receives the
    // layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.app_bar, parent, false);
    // When attachToParent is true, parent is dereferenced, so it must be non-null in that case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppBarBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a root that is not an AppBarLayout fails with
    // ClassCastException rather than the missing-ID message.
    AppBarLayout appbar = (AppBarLayout) rootView;

    // id always holds the ID of the latest lookup, so after a break it still names the view that
    // was not found.
    int id;
    // Lookups run in a fixed order, and the first null jumps past the return. Only that first
    // missing view is reported, even if later ones are also absent.
    missingId: {
      id = R.id.device_name;
      // findChildViewById searches below the root and yields null when no view carries the ID. The
      // result is cast to the declared type, so a view of another class fails at runtime.
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.geozone_info_container;
      ConstraintLayout geozoneInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (geozoneInfoContainer == null) {
        break missingId;
      }

      id = R.id.geozone_name;
      TextView geozoneName = ViewBindings.findChildViewById(rootView, id);
      if (geozoneName == null) {
        break missingId;
      }

      id = R.id.geozone_row;
      ConstraintLayout geozoneRow = ViewBindings.findChildViewById(rootView, id);
      if (geozoneRow == null) {
        break missingId;
      }

      id = R.id.geozone_size;
      TextView geozoneSize = ViewBindings.findChildViewById(rootView, id);
      if (geozoneSize == null) {
        break missingId;
      }

      id = R.id.info_track_button;
      ImageView infoTrackButton = ViewBindings.findChildViewById(rootView, id);
      if (infoTrackButton == null) {
        break missingId;
      }

      id = R.id.info_track_button_container;
      FrameLayout infoTrackButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoTrackButtonContainer == null) {
        break missingId;
      }

      id = R.id.info_track_button_progress;
      CircularProgressIndicator infoTrackButtonProgress = ViewBindings.findChildViewById(rootView, id);
      if (infoTrackButtonProgress == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_progress;
      ProgressBar toolbarProgress = ViewBindings.findChildViewById(rootView, id);
      if (toolbarProgress == null) {
        break missingId;
      }

      id = R.id.zone_help_button;
      ImageButton zoneHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (zoneHelpButton == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded.
      return new AppBarBinding((AppBarLayout) rootView, appbar, deviceName, geozoneInfoContainer,
          geozoneName, geozoneRow, geozoneSize, infoTrackButton, infoTrackButtonContainer,
          infoTrackButtonProgress, toolbar, toolbarProgress, zoneHelpButton);
    }
    // Example: if geozone_name is absent, the break leaves id = R.id.geozone_name, getResourceName
    // returns its full name in package:id/geozone_name form, and the exception message ends with
    // that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
