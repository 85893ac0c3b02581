/*
 * Binds the three required children of the devices_sheet_empty layout, whose root is a
 * LinearLayout, into final public fields. inflate builds the tree and forwards it to bind, which
 * looks up each id in turn and either returns a complete binding or throws, so no field is left
 * null.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.button.MaterialButton;

public final class DevicesSheetEmptyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceSelectDemoText;

  @NonNull
  public final TextView deviceSelectNoDevices;

  /**
   * bind requires this view to be a MaterialButton; a view of another class under this id fails
   * with ClassCastException on assignment.
   */
  @NonNull
  public final MaterialButton devicesSheetEmptyManage;

  private DevicesSheetEmptyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView deviceSelectDemoText, @NonNull TextView deviceSelectNoDevices,
      @NonNull MaterialButton devicesSheetEmptyManage) {
    this.rootView = rootView;
    this.deviceSelectDemoText = deviceSelectDemoText;
    this.deviceSelectNoDevices = deviceSelectNoDevices;
    this.devicesSheetEmptyManage = devicesSheetEmptyManage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DevicesSheetEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree: parent is null and nothing is attached, so the caller must add
    // getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DevicesSheetEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the inflater return the layout's own root rather than the
    // parent, which is what bind needs.
    View root = inflater.inflate(R.layout.devices_sheet_empty, parent, false);
    if (attachToParent) {
      // Reached only when the caller asks to attach; parent must be non-null here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DevicesSheetEmptyBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.device_select_demo_text;
      TextView deviceSelectDemoText = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectDemoText == null) {
        break missingId;
      }

      id = R.id.device_select_no_devices;
      TextView deviceSelectNoDevices = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectNoDevices == null) {
        break missingId;
      }

      id = R.id.devices_sheet_empty_manage;
      MaterialButton devicesSheetEmptyManage = ViewBindings.findChildViewById(rootView, id);
      if (devicesSheetEmptyManage == null) {
        break missingId;
      }

      // The root is cast unchecked; if the layout's root is not a LinearLayout this throws
      // ClassCastException.
      return new DevicesSheetEmptyBinding((LinearLayout) rootView, deviceSelectDemoText,
          deviceSelectNoDevices, devicesSheetEmptyManage);
    }
    // Reached only through a break, so id is the first of the three ids whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
