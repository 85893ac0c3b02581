/*
 * Shows a card on the map explaining why a tracker has no drawable position, and keeps that card
 * placed clear of the map controls. update picks a status string from the device model, fills the
 * card and recomputes the geometry. Layout-change listeners rerun updateGeometry or positionCard,
 * so placement follows every relayout. updateGeometry stores topGap and bottomReserved, and
 * positionCard reads them to place the card vertically inside the host.
 */
package com.app.rtt.maps.controls;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.rtt.deivcefragments.TrackerCardCoordinates;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.R;

public final class TrackerPositionNotice {
  private final Activity activity;
  private final View root;
  private final View host;
  private final View card;
  private final ImageView icon;
  private final TextView name;
  private final TextView status;
  private final TextView explanation;
  private final View phone;
  private final View zoomGroup;
  private final View sideNavigation;
  private final View map;
  private final MarkerFactory markers;
  /**
   * Both are written by updateGeometry and read by positionCard, so they stay zero until the first
   * geometry pass.
   */
  private int topGap;
  private int bottomReserved;

  public TrackerPositionNotice(Activity host, MarkerFactory markers) {
    this.activity = host;
    this.markers = markers;
    root = host.findViewById(R.id.constraint_root);
    this.host = host.findViewById(R.id.map_position_notice_root);
    card = host.findViewById(R.id.map_position_notice_card);
    icon = host.findViewById(R.id.map_position_notice_icon);
    name = host.findViewById(R.id.map_position_notice_name);
    status = host.findViewById(R.id.map_position_notice_status);
    explanation = host.findViewById(R.id.map_position_notice_explanation);
    phone = host.findViewById(R.id.btn_find_me);
    zoomGroup = host.findViewById(R.id.zoom_layout);
    sideNavigation = host.findViewById(R.id.landscape_map_navigation);
    map = host.findViewById(R.id.viewer_mapview);
    // Changes to the root, the find-me button or the zoom group can move the host's margins.
    // Changes to the host or card only need the card re-centred.
    root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> updateGeometry());
    phone.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> updateGeometry());
    zoomGroup.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> updateGeometry());
    this.host.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> positionCard());
    card.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> positionCard());
  }

  /**
   * Shows a position-state explanation or hides the notice.
   */
  public void update(DeviceModel model, boolean hasRawCoordinate,
                     int iconId, String title, String packetReceivedAt) {
    // A zero status means no notice applies, so the card is hidden and the other views keep their
    // old text.
    @StringRes int statusRes = statusResource(model, hasRawCoordinate);
    if (statusRes == 0) {
      card.setVisibility(View.GONE);
      return;
    }
    name.setText(title);
    status.setText(statusRes);
    // Only the no-packets status tries the age warning, using packetReceivedAt as the added date.
    // When there is no warning, the unavailable status gets the waiting-position text and every
    // other status gets the waiting-coordinates text.
    String warning = statusRes == R.string.tracker_manage_no_packets
        ? TrackerAddedAge.warning(activity.getResources(), packetReceivedAt, System.currentTimeMillis())
        : null;
    explanation.setText(warning != null ? warning
        : activity.getString(statusRes == R.string.map_position_unavailable
        ? R.string.map_position_waiting_position : R.string.map_position_waiting_coordinates));
    // The card always shows the grey variant of the tracker's icon.
    icon.setImageResource(markers.getIconById(iconId, MarkerFactory.TYPE_ICON_GREY));
    card.setVisibility(View.VISIBLE);
    updateGeometry();
  }

  /**
   * Checks run in order: a raw coordinate, a null model or a nonzero result code gives 0. After
   * that, "S" means no packets, "P" with act 1 means ping, and placeholder coordinates mean
   * unavailable. Because of this order, an "S" model with placeholder coordinates still reports no
   * packets.
   */
  static @StringRes int statusResource(DeviceModel model, boolean hasRawCoordinate) {
    if (hasRawCoordinate || model == null || model.getResultCode() != 0) return 0;
    if ("S".equalsIgnoreCase(model.getGpslbs())) {
      return R.string.tracker_manage_no_packets;
    }
    if ("P".equalsIgnoreCase(model.getGpslbs()) && model.hasAct() && model.getAct() == 1) {
      return R.string.tracker_manage_ping;
    }
    if (TrackerCardCoordinates.isPlaceholder(model.getLatitude(), model.getLongitude())) {
      return R.string.map_position_unavailable;
    }
    return 0;
  }

  public void clear() {
    card.setVisibility(View.GONE);
  }

  public boolean isShown() {
    return card.getVisibility() == View.VISIBLE;
  }

  /**
   * Sizes are given in dp and scaled by density, so at density 2 the side margin is 44 px and
   * topGap is 24 px. In landscape, the start margin is at least the phone button's start margin
   * and the end margin adds the side navigation width. The bottom is anchored to the parent in
   * landscape and to the top of bottom_navigation in portrait.
   */
  public void updateGeometry() {
    boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    float density = activity.getResources().getDisplayMetrics().density;
    int side = Math.round(22 * density);
    topGap = Math.round(12 * density);
    ConstraintLayout.LayoutParams phoneParams = (ConstraintLayout.LayoutParams) phone.getLayoutParams();
    ConstraintLayout.LayoutParams zoomParams = (ConstraintLayout.LayoutParams) zoomGroup.getLayoutParams();
    ConstraintLayout.LayoutParams mapParams = (ConstraintLayout.LayoutParams) map.getLayoutParams();
    int start = landscape ? Math.max(side, phoneParams.getMarginStart()) : side;
    int end = side + (landscape ? Math.max(0, sideNavigation.getLayoutParams().width) : 0);
    // Adds any downward map translation so the notice starts below a shifted map; upward shifts
    // are ignored.
    int topMap = mapParams.topMargin + Math.max(0, Math.round(map.getTranslationY()));
    int top = topMap + topGap;
    bottomReserved = Math.max(0, zoomParams.height) + zoomParams.bottomMargin + topGap;
    int endAnchor = landscape ? ConstraintLayout.LayoutParams.UNSET : R.id.bottom_navigation;
    int bottom = landscape ? ConstraintLayout.LayoutParams.PARENT_ID : ConstraintLayout.LayoutParams.UNSET;
    ConstraintLayout.LayoutParams old = (ConstraintLayout.LayoutParams) host.getLayoutParams();
    // Params are replaced only when a value differs. This avoids requesting a new layout, and so
    // refiring the listeners, on every layout callback.
    if (old.getMarginStart() != start || old.getMarginEnd() != end || old.topMargin != top
        || old.bottomMargin != bottomReserved
        || old.bottomToTop != endAnchor || old.bottomToBottom != bottom) {
      ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(old);
      params.setMarginStart(start); params.setMarginEnd(end); params.topMargin = top;
      params.bottomMargin = bottomReserved; params.bottomToTop = endAnchor;
      params.bottomToBottom = bottom; host.setLayoutParams(params);
    }
    positionCard();
  }

  private void positionCard() {
    // Does nothing until the card is visible and both views have been measured.
    if (!isShown() || host.getHeight() <= 0 || card.getHeight() <= 0) return;
    int available = topGap + host.getHeight() + bottomReserved;
    // Puts the card's centre at 57% of the span from the map top to above the zoom group, measured
    // from the host top. For example, topGap 24, host 1000 and bottomReserved 200 give 1224·0.57 −
    // 24 − 100 ≈ 574 for a 200 px card.
    int target = Math.round(available * 0.57f - topGap - card.getHeight() / 2f);
    // Clamps the result so the card stays inside the host: 0 to 800 in the example.
    target = Math.max(0, Math.min(target, host.getHeight() - card.getHeight()));
    if (card.getTranslationY() != target) card.setTranslationY(target);
  }
}
