/*
 * Binds the map_quick_actions layout: a FrameLayout root, an inner FrameLayout and four
 * LinearLayout children. inflate builds or attaches the tree and hands it to bind, which resolves
 * the five children by id in order, throwing on the first absent one, and the constructor stores
 * them with the root. mapQuickActionsRoot is not looked up; it is the root itself.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

public final class MapQuickActionsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout mapQuickAccount;

  @NonNull
  public final FrameLayout mapQuickActionsContent;

  /**
   * Duplicate reference to rootView; getRoot returns the same object.
   */
  @NonNull
  public final FrameLayout mapQuickActionsRoot;

  @NonNull
  public final LinearLayout mapQuickActionsRow;

  @NonNull
  public final LinearLayout mapQuickObjects;

  @NonNull
  public final LinearLayout mapQuickSettings;

  private MapQuickActionsBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout mapQuickAccount, @NonNull FrameLayout mapQuickActionsContent,
      @NonNull FrameLayout mapQuickActionsRoot, @NonNull LinearLayout mapQuickActionsRow,
      @NonNull LinearLayout mapQuickObjects, @NonNull LinearLayout mapQuickSettings) {
    this.rootView = rootView;
    this.mapQuickAccount = mapQuickAccount;
    this.mapQuickActionsContent = mapQuickActionsContent;
    this.mapQuickActionsRoot = mapQuickActionsRoot;
    this.mapQuickActionsRow = mapQuickActionsRow;
    this.mapQuickObjects = mapQuickObjects;
    this.mapQuickSettings = mapQuickSettings;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapQuickActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapQuickActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the layout root itself, which bind casts to
    // FrameLayout.
    View root = inflater.inflate(R.layout.map_quick_actions, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapQuickActionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.map_quick_account;
      LinearLayout mapQuickAccount = ViewBindings.findChildViewById(rootView, id);
      if (mapQuickAccount == null) {
        break missingId;
      }

      id = R.id.map_quick_actions_content;
      FrameLayout mapQuickActionsContent = ViewBindings.findChildViewById(rootView, id);
      if (mapQuickActionsContent == null) {
        break missingId;
      }

      // The cast runs only after map_quick_account and map_quick_actions_content are found; a root
      // of another type then throws ClassCastException and the three remaining lookups do not run.
      FrameLayout mapQuickActionsRoot = (FrameLayout) rootView;

      id = R.id.map_quick_actions_row;
      LinearLayout mapQuickActionsRow = ViewBindings.findChildViewById(rootView, id);
      if (mapQuickActionsRow == null) {
        break missingId;
      }

      id = R.id.map_quick_objects;
      LinearLayout mapQuickObjects = ViewBindings.findChildViewById(rootView, id);
      if (mapQuickObjects == null) {
        break missingId;
      }

      id = R.id.map_quick_settings;
      LinearLayout mapQuickSettings = ViewBindings.findChildViewById(rootView, id);
      if (mapQuickSettings == null) {
        break missingId;
      }

      return new MapQuickActionsBinding((FrameLayout) rootView, mapQuickAccount,
          mapQuickActionsContent, mapQuickActionsRoot, mapQuickActionsRow, mapQuickObjects,
          mapQuickSettings);
    }
    // Example: if map_quick_objects is absent, the checks for account, content and row pass, id is
    // R.id.map_quick_objects at the break, and map_quick_settings is not searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
