/*
 * Builds the zone dialog for four geofence zones held in the shared zone field and points the
 * shared map view at them. Each zone row's click handler may check a tariff lock and then the
 * zone's alarm flag. It then zooms the map to that zone's rectangle, pulled a tenth inward on
 * every side, and may hide the info card depending on alreadyPressed. Each row's more icon opens a
 * per-zone menu. Finally each row's name, enabled and alert texts are filled from the zone, or set
 * to a placeholder when the zone is absent or not available.
 */
package com.app.rtt.viewer;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.card.MaterialCardView;
import com.lib.customtools.CustomTools;
import org.osmdroid.tileprovider.IRegisterReceiver;

/**
 * Activity that hosts the map and the info card that the zone dialog works with.
 */
public class Activity_Main extends AppCompatActivity implements
        ThreadComplete,
        IRegisterReceiver,
        CheckLoginTaskComplete,
        TopParamsAdapter.OnItemClickListener {


    // Views
    private MaterialCardView infoDialog;
    /**
     * Map view that zone rows zoom. Zoom calls are always posted to it rather than made directly
     * from the click.
     */
    private org.osmdroid.views.MapView mMapView;
    // Objects and Variables

    private GeoZone zone;
    /**
     * When true, zone taps leave a visible info card in place. When false, a successful zone tap
     * hides it.
     */
    private boolean alreadyPressed;

    /**
     * Expects v to be the inflated dialog layout holding all four zone rows, more icons and text
     * views. Every findViewById result is used without a null check. The dialog argument is not
     * read here.
     */
    private void initZoneDialogLayout(View v, Dialog dialog) {

        RelativeLayout zone1_layout = v.findViewById(R.id.zone1_layout);
        RelativeLayout zone2_layout = v.findViewById(R.id.zone2_layout);
        RelativeLayout zone3_layout = v.findViewById(R.id.zone3_layout);
        RelativeLayout zone4_layout = v.findViewById(R.id.zone4_layout);

        // Listeners read the zone field when the row is tapped, not when they are set. They see
        // whatever GeoZone is assigned at that moment.
        zone1_layout.setOnClickListener(v1 -> {
            // A tariff-locked zone shows the restriction and stops, so neither the alarm flag nor
            // the map is touched.
            if (isZoneLockedByTariff(1)) {
                showZoneTariffRestriction();
                return;
            }
            // Only an alarm flag of exactly 1 counts as enabled. Any other value shows the
            // disabled-zone toast. An enabled zone whose rectangle is null does nothing at all.
            if (zone.getAlarmZoneOn1() == 1) {
                if (zone.getZone1() != null) {
                    // The margin is a tenth of the absolute span. For example, left 10 and right
                    // 20 give dx1 = 1, so the box uses 11 and 19. The values move inward only when
                    // left < right and bottom < top. Otherwise they move outward.
                    double dx1 = Math.abs(zone.getZone1().getLeft() - zone.getZone1().getRight()) * 0.1;
                    double dy1 = Math.abs(zone.getZone1().getTop() - zone.getZone1().getBottom()) * 0.1;
                    // The four shifted values are passed to the BoundingBox constructor in the
                    // order left, bottom, right, top.
                    org.osmdroid.util.BoundingBox box = new org.osmdroid.util.BoundingBox(
                            zone.getZone1().getLeft() + dx1, zone.getZone1().getBottom() + dy1,
                            zone.getZone1().getRight() - dx1, zone.getZone1().getTop() - dy1
                    );
                    // The zoom is queued on the map view's message queue. It therefore runs on the
                    // UI thread after this click handler returns.
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(box, true);
                        }
                    });
                    // The info card is hidden right away, while the zoom is still pending in the
                    // queue.
                    if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                        hideAnimationInfoDialog();
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }
        });

        // Same flow as zone 1, reading the zone 2 getters and tariff slot 2.
        zone2_layout.setOnClickListener(v1 -> {
            if (isZoneLockedByTariff(2)) {
                showZoneTariffRestriction();
                return;
            }
            if (zone.getAlarmZoneOn2() == 1) {
                if (zone.getZone2() != null) {
                    double dx1 = Math.abs(zone.getZone2().getLeft() - zone.getZone2().getRight()) * 0.1;
                    double dy1 = Math.abs(zone.getZone2().getTop() - zone.getZone2().getBottom()) * 0.1;
                    org.osmdroid.util.BoundingBox box = new org.osmdroid.util.BoundingBox(
                            zone.getZone2().getLeft() + dx1, zone.getZone2().getBottom() + dy1,
                            zone.getZone2().getRight() - dx1, zone.getZone2().getTop() - dy1
                    );
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(box, true);
                        }
                    });
                    if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                        hideAnimationInfoDialog();
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }
        });

        // Same flow as zone 1, reading the zone 3 getters and tariff slot 3.
        zone3_layout.setOnClickListener(v1 -> {
            if (isZoneLockedByTariff(3)) {
                showZoneTariffRestriction();
                return;
            }
            if (zone.getAlarmZoneOn3() == 1) {
                if (zone.getZone3() != null) {
                    double dx1 = Math.abs(zone.getZone3().getLeft() - zone.getZone3().getRight()) * 0.1;
                    double dy1 = Math.abs(zone.getZone3().getTop() - zone.getZone3().getBottom()) * 0.1;
                    org.osmdroid.util.BoundingBox box = new org.osmdroid.util.BoundingBox(
                            zone.getZone3().getLeft() + dx1, zone.getZone3().getBottom() + dy1,
                            zone.getZone3().getRight() - dx1, zone.getZone3().getTop() - dy1
                    );
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(box, true);
                        }
                    });
                    if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                        hideAnimationInfoDialog();
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }
        });
        // Unlike the first three rows, this handler goes straight to the alarm flag. Otherwise it
        // follows the zone 1 flow with the zone 4 getters.
        zone4_layout.setOnClickListener(v1 -> {
            if (zone.getAlarmZoneOn4() == 1) {
                if (zone.getZone4() != null) {
                    // Same tenth-of-span margin as the other rows. For example, top 50 and bottom
                    // 40 give dy1 = 1, so the box uses 41 and 49.
                    double dx1 = Math.abs(zone.getZone4().getLeft() - zone.getZone4().getRight()) * 0.1;
                    double dy1 = Math.abs(zone.getZone4().getTop() - zone.getZone4().getBottom()) * 0.1;
                    org.osmdroid.util.BoundingBox box = new org.osmdroid.util.BoundingBox(
                            zone.getZone4().getLeft() + dx1, zone.getZone4().getBottom() + dy1,
                            zone.getZone4().getRight() - dx1, zone.getZone4().getTop() - dy1
                    );
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(box, true);
                        }
                    });
                    if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                        hideAnimationInfoDialog();
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }
        });

        updateInfoZoneTariffState(v);

        TextView zone1_name = v.findViewById(R.id.zone_name_text);
        TextView zone2_name = v.findViewById(R.id.zone_name_text2);
        TextView zone3_name = v.findViewById(R.id.zone_name_text3);
        TextView zone4_name = v.findViewById(R.id.zone_name_text4);

        TextView zone1_enable = v.findViewById(R.id.zone_enable_text);
        TextView zone2_enable = v.findViewById(R.id.zone_enable_text2);
        TextView zone3_enable = v.findViewById(R.id.zone_enable_text3);
        TextView zone4_enable = v.findViewById(R.id.zone_enable_text4);

        TextView zone1_alert = v.findViewById(R.id.zone_alert_text);
        TextView zone2_alert = v.findViewById(R.id.zone_alert_text2);
        TextView zone3_alert = v.findViewById(R.id.zone_alert_text3);
        TextView zone4_alert = v.findViewById(R.id.zone_alert_text4);

        // These more icons are ImageViews. Each one passes its own zone number, 1 to 4, and the
        // tapped view to the menu.
        ImageView zone1_lay = v.findViewById(R.id.more_button);
        ImageView zone2_lay = v.findViewById(R.id.more_button2);
        ImageView zone3_lay = v.findViewById(R.id.more_button3);
        ImageView zone4_lay = v.findViewById(R.id.more_button4);

        zone1_lay.setOnClickListener(v1 -> showItemMenu(1, v1));
        zone2_lay.setOnClickListener(v1 -> showItemMenu(2, v1));
        zone3_lay.setOnClickListener(v1 -> showItemMenu(3, v1));
        zone4_lay.setOnClickListener(v1 -> showItemMenu(4, v1));

        // When zone is null, every row keeps whatever text the layout already holds. The click
        // handlers above would still dereference it on tap.
        if (zone != null) {
            // A row is shown as created only when its rectangle exists and isAvailabe reports
            // true. The click handler checks only that the rectangle is non-null, so an
            // unavailable rectangle can still be zoomed to.
            if (zone.getZone1() != null && zone.getZone1().isAvailabe()) {
                zone1_name.setText(zone.getZoneName1());
                // The enabled text uses the same rule as the click handler: flag 1 means enabled,
                // anything else means disabled.
                zone1_enable.setText(zone.getAlarmZoneOn1() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zone1_alert.setText(getAlarmType(zone.getAlarmZoneType1()));
            } else {
                // A missing or unavailable zone shows the not-created label, with dashes for its
                // state and alert type.
                zone1_name.setText(getString(R.string.zone_not_create));
                zone1_enable.setText("-");
                zone1_alert.setText("-");
            }
            // Zone 2 row, filled by the same rule as zone 1.
            if (zone.getZone2() != null && zone.getZone2().isAvailabe()) {
                zone2_name.setText(zone.getZoneName2());
                zone2_enable.setText(zone.getAlarmZoneOn2() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zone2_alert.setText(getAlarmType(zone.getAlarmZoneType2()));
            } else {
                zone2_name.setText(getString(R.string.zone_not_create));
                zone2_enable.setText("-");
                zone2_alert.setText("-");
            }
            // Zone 3 row, filled by the same rule as zone 1.
            if (zone.getZone3() != null && zone.getZone3().isAvailabe()) {
                zone3_name.setText(zone.getZoneName3());
                zone3_enable.setText(zone.getAlarmZoneOn3() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zone3_alert.setText(getAlarmType(zone.getAlarmZoneType3()));
            } else {
                zone3_name.setText(getString(R.string.zone_not_create));
                zone3_enable.setText("-");
                zone3_alert.setText("-");
            }
            // Zone 4 row, filled by the same rule as zone 1. Its texts do not depend on any tariff
            // lock.
            if (zone.getZone4() != null && zone.getZone4().isAvailabe()) {
                zone4_name.setText(zone.getZoneName4());
                zone4_enable.setText(zone.getAlarmZoneOn4() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                // The alert text comes from getAlarmType applied to this zone's alarm type value.
                zone4_alert.setText(getAlarmType(zone.getAlarmZoneType4()));
            } else {
                zone4_name.setText(getString(R.string.zone_not_create));
                zone4_enable.setText("-");
                zone4_alert.setText("-");
            }
        }
    }

}
