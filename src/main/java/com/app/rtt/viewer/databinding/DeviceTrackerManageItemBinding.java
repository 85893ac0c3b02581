/*
 * Binds device_tracker_manage_item, a MaterialCardView holding an icon ImageView and name, IMEI,
 * info and status TextViews. bind finds those five children by ID, reuses the root card as
 * trackerRecycle, and builds the binding; both inflate methods load the layout and end in bind.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Only bind constructs instances, after all five lookups succeed, so every public field is
 * non-null.
 */
public final class DeviceTrackerManageItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final TextView imeiText;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView statusText;

  /**
   * The same object as the root; bind takes it from the root by cast.
   */
  @NonNull
  public final MaterialCardView trackerRecycle;

  private DeviceTrackerManageItemBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView iconImage, @NonNull TextView imeiText, @NonNull TextView infoText,
      @NonNull TextView nameText, @NonNull TextView statusText,
      @NonNull MaterialCardView trackerRecycle) {
    this.rootView = rootView;
    this.iconImage = iconImage;
    this.imeiText = imeiText;
    this.infoText = infoText;
    this.nameText = nameText;
    this.statusText = statusText;
    this.trackerRecycle = trackerRecycle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceTrackerManageItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceTrackerManageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with false so bind receives the item's root; parent, if any, only supplies
    // layout params here.
    View root = inflater.inflate(R.layout.device_tracker_manage_item, parent, false);
    // parent is dereferenced when attachToParent is true, so it must be non-null then.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceTrackerManageItemBinding bind(@NonNull View rootView) {
    // Holds the ID of the latest lookup for the error message after a break.
    int id;
    // The first null in this order ends the block; later lookups are skipped.
    missingId: {
      id = R.id.icon_image;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.imei_text;
      TextView imeiText = ViewBindings.findChildViewById(rootView, id);
      if (imeiText == null) {
        break missingId;
      }

      id = R.id.info_text;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Cast after the lookups, so a root that is not a MaterialCardView fails with
      // ClassCastException only after all five children were found.
      MaterialCardView trackerRecycle = (MaterialCardView) rootView;

      return new DeviceTrackerManageItemBinding((MaterialCardView) rootView, iconImage, imeiText,
          infoText, nameText, statusText, trackerRecycle);
    }
    // Example: if imei_text is missing, icon_image has already been found, the break leaves id =
    // R.id.imei_text, and the message ends with that resource's name; the later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
