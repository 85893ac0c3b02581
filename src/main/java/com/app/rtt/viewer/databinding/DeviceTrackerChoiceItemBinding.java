/*
 * Binds device_tracker_choice_item, a MaterialCardView containing an icon ImageView, name and info
 * TextViews, and an AppCompatImageView named trackerChoiceSelected. bind finds the four children
 * by ID, uses the root card as trackerRecycle, and builds the binding; both inflate methods end in
 * bind.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Only bind constructs instances, after all four lookups succeed, so every public field is
 * non-null.
 */
public final class DeviceTrackerChoiceItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final AppCompatImageView trackerChoiceSelected;

  /**
   * The same object as the root; bind casts the root instead of looking it up.
   */
  @NonNull
  public final MaterialCardView trackerRecycle;

  private DeviceTrackerChoiceItemBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView iconImage, @NonNull TextView infoText, @NonNull TextView nameText,
      @NonNull AppCompatImageView trackerChoiceSelected,
      @NonNull MaterialCardView trackerRecycle) {
    this.rootView = rootView;
    this.iconImage = iconImage;
    this.infoText = infoText;
    this.nameText = nameText;
    this.trackerChoiceSelected = trackerChoiceSelected;
    this.trackerRecycle = trackerRecycle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceTrackerChoiceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceTrackerChoiceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with false so bind gets the item's root; parent only contributes layout
    // params unless it is attached below.
    View root = inflater.inflate(R.layout.device_tracker_choice_item, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceTrackerChoiceItemBinding bind(@NonNull View rootView) {
    // Holds the ID of the latest lookup, which the error message uses after a break.
    int id;
    missingId: {
      id = R.id.icon_image;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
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

      id = R.id.tracker_choice_selected;
      AppCompatImageView trackerChoiceSelected = ViewBindings.findChildViewById(rootView, id);
      if (trackerChoiceSelected == null) {
        break missingId;
      }

      // The cast comes after the lookups, so a root that is not a MaterialCardView is detected
      // only once all four children were found.
      MaterialCardView trackerRecycle = (MaterialCardView) rootView;

      return new DeviceTrackerChoiceItemBinding((MaterialCardView) rootView, iconImage, infoText,
          nameText, trackerChoiceSelected, trackerRecycle);
    }
    // Example: if tracker_choice_selected is missing, the three earlier views are found, id stays
    // R.id.tracker_choice_selected, and the thrown message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
