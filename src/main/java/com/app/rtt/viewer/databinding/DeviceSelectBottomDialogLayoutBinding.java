/*
 * Binds the views of device_select_bottom_dialog_layout, rooted at a CardView holding a header
 * with a title, a RecyclerView, a content RelativeLayout and a row with two MaterialButtons.
 * inflate loads the layout and hands the root to bind. bind finds seven children by ID, treats the
 * root itself as the bottom sheet card, and only then constructs the binding. Callers attach
 * getRoot() and work with the list, title and buttons through the public fields.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.button.MaterialButton;

/**
 * Only bind creates instances, and only after all seven lookups succeed, so no public field is
 * null.
 */
public final class DeviceSelectBottomDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton addDeviceBottomButton;

  @NonNull
  public final RecyclerView deviceSelectBottomRecyclerView;

  /**
   * The same object as the root card; bind takes it from the root instead of finding it by ID.
   */
  @NonNull
  public final CardView deviceSelectBottomSheet;

  @NonNull
  public final RelativeLayout deviceSelectBottomSheetContent;

  @NonNull
  public final LinearLayout deviceSelectButtonsLayout;

  @NonNull
  public final MaterialButton deviceSelectSaveBottomButton;

  @NonNull
  public final LinearLayout devicesSheetHeader;

  @NonNull
  public final TextView devicesSheetTitle;

  private DeviceSelectBottomDialogLayoutBinding(@NonNull CardView rootView,
      @NonNull MaterialButton addDeviceBottomButton,
      @NonNull RecyclerView deviceSelectBottomRecyclerView,
      @NonNull CardView deviceSelectBottomSheet,
      @NonNull RelativeLayout deviceSelectBottomSheetContent,
      @NonNull LinearLayout deviceSelectButtonsLayout,
      @NonNull MaterialButton deviceSelectSaveBottomButton,
      @NonNull LinearLayout devicesSheetHeader, @NonNull TextView devicesSheetTitle) {
    this.rootView = rootView;
    this.addDeviceBottomButton = addDeviceBottomButton;
    this.deviceSelectBottomRecyclerView = deviceSelectBottomRecyclerView;
    this.deviceSelectBottomSheet = deviceSelectBottomSheet;
    this.deviceSelectBottomSheetContent = deviceSelectBottomSheetContent;
    this.deviceSelectButtonsLayout = deviceSelectButtonsLayout;
    this.deviceSelectSaveBottomButton = deviceSelectSaveBottomButton;
    this.devicesSheetHeader = devicesSheetHeader;
    this.devicesSheetTitle = devicesSheetTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceSelectBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Behaves like the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceSelectBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passing false and attaching afterwards keeps bind working on the inflated root, while
    // parent still supplies layout params.
    View root = inflater.inflate(R.layout.device_select_bottom_dialog_layout, parent, false);
    // parent is dereferenced here, so it must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceSelectBottomDialogLayoutBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it names the view that was missing.
    int id;
    // The first failed lookup in this order ends the block; later views are not checked and not
    // reported.
    missingId: {
      id = R.id.add_device_bottom_button;
      MaterialButton addDeviceBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (addDeviceBottomButton == null) {
        break missingId;
      }

      id = R.id.device_select_bottom_recycler_view;
      RecyclerView deviceSelectBottomRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectBottomRecyclerView == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById only searches below the
      // root. The cast sits between lookups, so a root that is not a CardView passes the first two
      // lookups and then fails with ClassCastException.
      CardView deviceSelectBottomSheet = (CardView) rootView;

      id = R.id.device_select_bottom_sheet_content;
      RelativeLayout deviceSelectBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectBottomSheetContent == null) {
        break missingId;
      }

      id = R.id.device_select_buttons_layout;
      LinearLayout deviceSelectButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectButtonsLayout == null) {
        break missingId;
      }

      id = R.id.device_select_save_bottom_button;
      MaterialButton deviceSelectSaveBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectSaveBottomButton == null) {
        break missingId;
      }

      id = R.id.devices_sheet_header;
      LinearLayout devicesSheetHeader = ViewBindings.findChildViewById(rootView, id);
      if (devicesSheetHeader == null) {
        break missingId;
      }

      id = R.id.devices_sheet_title;
      TextView devicesSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (devicesSheetTitle == null) {
        break missingId;
      }

      // The root is cast again here, so rootView and deviceSelectBottomSheet end up as the same
      // CardView.
      return new DeviceSelectBottomDialogLayoutBinding((CardView) rootView, addDeviceBottomButton,
          deviceSelectBottomRecyclerView, deviceSelectBottomSheet, deviceSelectBottomSheetContent,
          deviceSelectButtonsLayout, deviceSelectSaveBottomButton, devicesSheetHeader,
          devicesSheetTitle);
    }
    // Example: if only devices_sheet_title is missing, all earlier lookups pass, id stays
    // R.id.devices_sheet_title, and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
