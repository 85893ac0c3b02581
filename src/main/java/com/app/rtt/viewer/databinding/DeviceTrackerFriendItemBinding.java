/*
 * Binds device_tracker_friend_item, whose root is a RelativeLayout. Unlike the other tracker item
 * bindings here, its MaterialCardView trackerRecycle is a descendant found by ID, not the root.
 * bind looks up ten views: an assign button, an icon, name, model, info and status texts, an SMS
 * status card with its text, a main RelativeLayout and the card. It constructs the binding only
 * when all of them are present. Both inflate methods load the layout and delegate to bind.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Instances come only from bind, after all ten lookups succeed, so no public field is null.
 */
public final class DeviceTrackerFriendItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView assignButton;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final TextView infoText;

  /**
   * Found by ID below the root, so it is a different object from rootView even though both are
   * RelativeLayouts.
   */
  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final TextView modelText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final MaterialCardView smsStatusLayout;

  @NonNull
  public final TextView statusSmsText;

  @NonNull
  public final TextView statusText;

  /**
   * Looked up as a child in bind, so this card sits inside the root RelativeLayout rather than
   * being the root.
   */
  @NonNull
  public final MaterialCardView trackerRecycle;

  private DeviceTrackerFriendItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView assignButton, @NonNull ImageView iconImage, @NonNull TextView infoText,
      @NonNull RelativeLayout mainLayout, @NonNull TextView modelText, @NonNull TextView nameText,
      @NonNull MaterialCardView smsStatusLayout, @NonNull TextView statusSmsText,
      @NonNull TextView statusText, @NonNull MaterialCardView trackerRecycle) {
    this.rootView = rootView;
    this.assignButton = assignButton;
    this.iconImage = iconImage;
    this.infoText = infoText;
    this.mainLayout = mainLayout;
    this.modelText = modelText;
    this.nameText = nameText;
    this.smsStatusLayout = smsStatusLayout;
    this.statusSmsText = statusSmsText;
    this.statusText = statusText;
    this.trackerRecycle = trackerRecycle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceTrackerFriendItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceTrackerFriendItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the returned view the item's root for bind; attaching, if
    // requested, happens next.
    View root = inflater.inflate(R.layout.device_tracker_friend_item, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceTrackerFriendItemBinding bind(@NonNull View rootView) {
    // id keeps the last attempted ID, so the error below names whichever lookup failed.
    int id;
    // Lookups run in this order, and only the first missing view is reported.
    missingId: {
      id = R.id.assign_button;
      ImageView assignButton = ViewBindings.findChildViewById(rootView, id);
      if (assignButton == null) {
        break missingId;
      }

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

      id = R.id.main_layout;
      RelativeLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.model_text;
      TextView modelText = ViewBindings.findChildViewById(rootView, id);
      if (modelText == null) {
        break missingId;
      }

      id = R.id.name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.sms_status_layout;
      MaterialCardView smsStatusLayout = ViewBindings.findChildViewById(rootView, id);
      if (smsStatusLayout == null) {
        break missingId;
      }

      id = R.id.status_sms_text;
      TextView statusSmsText = ViewBindings.findChildViewById(rootView, id);
      if (statusSmsText == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.tracker_recycle;
      MaterialCardView trackerRecycle = ViewBindings.findChildViewById(rootView, id);
      if (trackerRecycle == null) {
        break missingId;
      }

      // The only cast of the root happens here, after all lookups. A root that is not a
      // RelativeLayout is therefore reported as a ClassCastException only once every child is
      // present.
      return new DeviceTrackerFriendItemBinding((RelativeLayout) rootView, assignButton, iconImage,
          infoText, mainLayout, modelText, nameText, smsStatusLayout, statusSmsText, statusText,
          trackerRecycle);
    }
    // Example: if status_sms_text is missing, the seven earlier lookups pass, id stays
    // R.id.status_sms_text, and the message ends with that resource name; status_text and
    // tracker_recycle are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
