/*
 * Holds references to a MaterialCardView root and eight children of the item_zone_preset layout:
 * two TextInputEditText fields, two TextInputLayout views, three TextViews and a FrameLayout.
 * inflate produces the card, optionally adds it to a parent, and bind collects every child by id
 * before calling the constructor. No listeners or state beyond the view references live here, so
 * any reading of the inputs or showing of the error views is done by the code holding the binding.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ItemZonePresetBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * inputHeight and layoutHeight are found by their own ids; bind does not check how they are
   * nested, only that both exist under the root.
   */
  @NonNull
  public final TextInputEditText inputHeight;

  @NonNull
  public final TextInputEditText inputWidth;

  @NonNull
  public final TextInputLayout layoutHeight;

  @NonNull
  public final TextInputLayout layoutWidth;

  @NonNull
  public final TextView presetSize;

  @NonNull
  public final TextView presetTitle;

  @NonNull
  public final TextView validationError;

  @NonNull
  public final FrameLayout validationErrorContainer;

  private ItemZonePresetBinding(@NonNull MaterialCardView rootView,
      @NonNull TextInputEditText inputHeight, @NonNull TextInputEditText inputWidth,
      @NonNull TextInputLayout layoutHeight, @NonNull TextInputLayout layoutWidth,
      @NonNull TextView presetSize, @NonNull TextView presetTitle,
      @NonNull TextView validationError, @NonNull FrameLayout validationErrorContainer) {
    this.rootView = rootView;
    this.inputHeight = inputHeight;
    this.inputWidth = inputWidth;
    this.layoutHeight = layoutHeight;
    this.layoutWidth = layoutWidth;
    this.presetSize = presetSize;
    this.presetTitle = presetTitle;
    this.validationError = validationError;
    this.validationErrorContainer = validationErrorContainer;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemZonePresetBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with no parent, so the card is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemZonePresetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent even when not attaching lets the inflater build layout parameters for the
    // card from that parent's type.
    View root = inflater.inflate(R.layout.item_zone_preset, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemZonePresetBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.inputHeight;
      TextInputEditText inputHeight = ViewBindings.findChildViewById(rootView, id);
      if (inputHeight == null) {
        break missingId;
      }

      id = R.id.inputWidth;
      TextInputEditText inputWidth = ViewBindings.findChildViewById(rootView, id);
      if (inputWidth == null) {
        break missingId;
      }

      id = R.id.layoutHeight;
      TextInputLayout layoutHeight = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeight == null) {
        break missingId;
      }

      id = R.id.layoutWidth;
      TextInputLayout layoutWidth = ViewBindings.findChildViewById(rootView, id);
      if (layoutWidth == null) {
        break missingId;
      }

      id = R.id.presetSize;
      TextView presetSize = ViewBindings.findChildViewById(rootView, id);
      if (presetSize == null) {
        break missingId;
      }

      id = R.id.presetTitle;
      TextView presetTitle = ViewBindings.findChildViewById(rootView, id);
      if (presetTitle == null) {
        break missingId;
      }

      id = R.id.validationError;
      TextView validationError = ViewBindings.findChildViewById(rootView, id);
      if (validationError == null) {
        break missingId;
      }

      id = R.id.validationErrorContainer;
      // Looked up independently of validationError; both must be present for bind to succeed.
      FrameLayout validationErrorContainer = ViewBindings.findChildViewById(rootView, id);
      if (validationErrorContainer == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView; a layout with another root type throws
      // ClassCastException here.
      return new ItemZonePresetBinding((MaterialCardView) rootView, inputHeight, inputWidth,
          layoutHeight, layoutWidth, presetSize, presetTitle, validationError,
          validationErrorContainer);
    }
    // Example: a layout lacking validationErrorContainer passes seven checks, then breaks with id
    // set to R.id.validationErrorContainer, so the message ends in that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
