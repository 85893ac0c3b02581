/*
 * Binds the landscape_map_navigation layout, whose root is a NestedScrollView holding three
 * required LinearLayout children. One public field is the root itself rather than a looked-up
 * child, so bind needs only three id lookups before building the object. The object is reached
 * through inflate or a direct call to bind on an existing view.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

public final class LandscapeMapNavigationBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Refers to the same object as rootView, assigned from the cast in bind; getRoot and this field
   * return one view.
   */
  @NonNull
  public final NestedScrollView landscapeMapNavigation;

  @NonNull
  public final LinearLayout landscapeNavDevices;

  @NonNull
  public final LinearLayout landscapeNavGeozones;

  @NonNull
  public final LinearLayout landscapeNavHistory;

  private LandscapeMapNavigationBinding(@NonNull NestedScrollView rootView,
      @NonNull NestedScrollView landscapeMapNavigation,
      @NonNull LinearLayout landscapeNavDevices, @NonNull LinearLayout landscapeNavGeozones,
      @NonNull LinearLayout landscapeNavHistory) {
    this.rootView = rootView;
    this.landscapeMapNavigation = landscapeMapNavigation;
    this.landscapeNavDevices = landscapeNavDevices;
    this.landscapeNavGeozones = landscapeNavGeozones;
    this.landscapeNavHistory = landscapeNavHistory;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LandscapeMapNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, leaving the caller to place getRoot() in a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LandscapeMapNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the returned view is the scroll view itself, which bind casts.
    View root = inflater.inflate(R.layout.landscape_map_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LandscapeMapNavigationBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its resource name.
    int id;
    missingId: {
      // The root is taken by cast without an id lookup, so it cannot trigger the missing-view
      // path; a root of another type throws ClassCastException before any lookup.
      NestedScrollView landscapeMapNavigation = (NestedScrollView) rootView;

      id = R.id.landscape_nav_devices;
      LinearLayout landscapeNavDevices = ViewBindings.findChildViewById(rootView, id);
      if (landscapeNavDevices == null) {
        break missingId;
      }

      id = R.id.landscape_nav_geozones;
      LinearLayout landscapeNavGeozones = ViewBindings.findChildViewById(rootView, id);
      if (landscapeNavGeozones == null) {
        break missingId;
      }

      id = R.id.landscape_nav_history;
      LinearLayout landscapeNavHistory = ViewBindings.findChildViewById(rootView, id);
      if (landscapeNavHistory == null) {
        break missingId;
      }

      return new LandscapeMapNavigationBinding((NestedScrollView) rootView,
          landscapeMapNavigation, landscapeNavDevices, landscapeNavGeozones, landscapeNavHistory);
    }
    // id can only hold one of the three child ids here, since the root step never breaks out of
    // the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
