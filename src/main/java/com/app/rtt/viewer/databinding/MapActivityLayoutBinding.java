/*
 * Gives typed access to the seven views of map_activity_layout beneath a RelativeLayout root,
 * among them an osmdroid MapView and a ZoomControls. inflate inflates the layout and passes the
 * root to bind. bind looks up each view by ID in a fixed order and either builds the binding
 * through the private constructor or throws a NullPointerException that names the first absent ID.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.app.rtt.viewer.R;
import org.osmdroid.views.MapView;

/**
 * Binding for map_activity_layout, the point picker of statobjects/MapActivity.
 */
public final class MapActivityLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button applyButton;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final ImageButton centerButton;

  @NonNull
  public final TextView helperText;

  /**
   * Typed as org.osmdroid.views.MapView; the view under map_view must be of that class or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final EditText searchEdit;

  @NonNull
  public final ZoomControls zoomControl;

  /**
   * Private; back and centerButton are both ImageButton, so their positions in the call from bind
   * must match this list.
   */
  private MapActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull Button applyButton,
      @NonNull ImageButton back,
      @NonNull ImageButton centerButton,
      @NonNull TextView helperText,
      @NonNull MapView mapView,
      @NonNull EditText searchEdit,
      @NonNull ZoomControls zoomControl) {
    this.rootView = rootView;
    this.applyButton = applyButton;
    this.back = back;
    this.centerButton = centerButton;
    this.helperText = helperText;
    this.mapView = mapView;
    this.searchEdit = searchEdit;
    this.zoomControl = zoomControl;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root unattached, with no layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; attachToParent true then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.map_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing view is reported by its resource name.
   */
  @NonNull
  public static MapActivityLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The first null lookup breaks out with id still set to that ID, so later IDs are not
      // checked.
      id = R.id.apply_button;
      Button applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.center_button;
      ImageButton centerButton = ViewBindings.findChildViewById(rootView, id);
      if (centerButton == null) {
        break missingId;
      }

      id = R.id.helper_text;
      TextView helperText = ViewBindings.findChildViewById(rootView, id);
      if (helperText == null) {
        break missingId;
      }

      id = R.id.map_view;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.search_edit;
      EditText searchEdit = ViewBindings.findChildViewById(rootView, id);
      if (searchEdit == null) {
        break missingId;
      }

      id = R.id.zoom_control;
      ZoomControls zoomControl = ViewBindings.findChildViewById(rootView, id);
      if (zoomControl == null) {
        break missingId;
      }

      // The RelativeLayout cast happens only once all seven lookups have succeeded.
      return new MapActivityLayoutBinding((RelativeLayout) rootView,
          applyButton, back, centerButton, helperText, mapView, searchEdit, zoomControl);
    }
    // Formats as package:id/entry, so an absent search_edit yields a message ending in
    // :id/search_edit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
