/*
 * Binds the map_position_notice layout: a FrameLayout root plus a card, an icon and three text
 * views that must all be present. inflate creates the tree and bind gathers the five children by
 * id, checking each for null before moving on, then stores them with the root in final fields. One
 * field, mapPositionNoticeRoot, is the root view itself, so it needs no lookup and is set between
 * the name and status lookups.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;

public final class MapPositionNoticeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView mapPositionNoticeCard;

  @NonNull
  public final TextView mapPositionNoticeExplanation;

  @NonNull
  public final ImageView mapPositionNoticeIcon;

  @NonNull
  public final TextView mapPositionNoticeName;

  /**
   * Same object as rootView; changes made through either reference affect one view.
   */
  @NonNull
  public final FrameLayout mapPositionNoticeRoot;

  @NonNull
  public final TextView mapPositionNoticeStatus;

  private MapPositionNoticeBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView mapPositionNoticeCard,
      @NonNull TextView mapPositionNoticeExplanation, @NonNull ImageView mapPositionNoticeIcon,
      @NonNull TextView mapPositionNoticeName, @NonNull FrameLayout mapPositionNoticeRoot,
      @NonNull TextView mapPositionNoticeStatus) {
    this.rootView = rootView;
    this.mapPositionNoticeCard = mapPositionNoticeCard;
    this.mapPositionNoticeExplanation = mapPositionNoticeExplanation;
    this.mapPositionNoticeIcon = mapPositionNoticeIcon;
    this.mapPositionNoticeName = mapPositionNoticeName;
    this.mapPositionNoticeRoot = mapPositionNoticeRoot;
    this.mapPositionNoticeStatus = mapPositionNoticeStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapPositionNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapPositionNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns the FrameLayout root that bind expects, not the
    // parent.
    View root = inflater.inflate(R.layout.map_position_notice, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapPositionNoticeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its resource name.
    int id;
    missingId: {
      // The card is looked up from the root like the others; bind does not check that the text
      // views or icon sit inside it.
      id = R.id.map_position_notice_card;
      MaterialCardView mapPositionNoticeCard = ViewBindings.findChildViewById(rootView, id);
      if (mapPositionNoticeCard == null) {
        break missingId;
      }

      id = R.id.map_position_notice_explanation;
      TextView mapPositionNoticeExplanation = ViewBindings.findChildViewById(rootView, id);
      if (mapPositionNoticeExplanation == null) {
        break missingId;
      }

      id = R.id.map_position_notice_icon;
      // A view of another class under this id fails with ClassCastException on this assignment.
      ImageView mapPositionNoticeIcon = ViewBindings.findChildViewById(rootView, id);
      if (mapPositionNoticeIcon == null) {
        break missingId;
      }

      id = R.id.map_position_notice_name;
      TextView mapPositionNoticeName = ViewBindings.findChildViewById(rootView, id);
      if (mapPositionNoticeName == null) {
        break missingId;
      }

      // This cast runs only after four lookups succeed, so a missing earlier view is reported
      // before a wrong root type would throw ClassCastException.
      FrameLayout mapPositionNoticeRoot = (FrameLayout) rootView;

      id = R.id.map_position_notice_status;
      TextView mapPositionNoticeStatus = ViewBindings.findChildViewById(rootView, id);
      if (mapPositionNoticeStatus == null) {
        break missingId;
      }

      return new MapPositionNoticeBinding((FrameLayout) rootView, mapPositionNoticeCard,
          mapPositionNoticeExplanation, mapPositionNoticeIcon, mapPositionNoticeName,
          mapPositionNoticeRoot, mapPositionNoticeStatus);
    }
    // Example: if map_position_notice_status is absent, the first four lookups and the root cast
    // pass, and id is R.id.map_position_notice_status when the message is built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
