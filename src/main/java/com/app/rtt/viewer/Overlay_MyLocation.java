/*
 * Extends osmdroid's my-location overlay. With each accepted location it either broadcasts the
 * bearing or, when rotation and follow mode are on, turns the map to match that bearing.
 * enableMyLocation works only after setLocationEnabled(true). enableFollowLocation asks
 * FusedLocation once for a location when none is known yet, and disableMyLocation cancels that
 * pending request before the base overlay stops.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.lib.logger.Logger;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class Overlay_MyLocation extends MyLocationNewOverlay {

    private final static String Tag = "RTTViewer_Overlay_MyLocation";

    private boolean is_path;// broadcast locations instead of rotating the map
    private boolean is_rotation;
    private boolean is_location_enabled;

    private int type;// send type for path


    private MapView mapView;
    private Context context;
    /**
     * Pending one-shot request started by enableFollowLocation; null when none is running.
     */
    private FusedLocation fusedLocation;

 
    public Overlay_MyLocation(Context pContext, MapView pMapView, GpsMyLocationProvider imlp) {
        super(imlp, pMapView);

        is_path = false;
        is_rotation = false;
        is_location_enabled = false;

        context = pContext;
        this.mapView = pMapView;

        // set direction bmp
        BitmapDrawable absIcon = (BitmapDrawable) mapView.getContext().getResources().getDrawable(R.drawable.person);
        Bitmap absBitmap = absIcon.getBitmap();
        Bitmap absDirection = getBitmap(R.drawable.ic_navigation_black_48dp);

        setDirectionArrow(absBitmap, absDirection);

    }

    @Override
    protected void setLocation(Location whereIAm) {

        // Locations are accepted only while my-location is enabled, and null ones are dropped
        // before the base overlay sees them.
        if ((whereIAm != null) && isMyLocationEnabled()) {

            super.setLocation(whereIAm);

            if (is_path) {
                // The broadcast is limited to this app's package and carries type and the bearing
                // in degrees.
                Intent intent = new Intent("update_location").setPackage(context.getPackageName());
                intent.putExtra("type", type);// path
                intent.putExtra("bearing", whereIAm.getBearing());
                context.sendBroadcast(intent);
            } else {
                if (is_rotation) {
                    if (isFollowLocationEnabled()) {
                        // Rotating the map by 360 minus the bearing puts the direction of travel
                        // at the top; a bearing of 90 gives 270.
                        float angle = 360 - whereIAm.getBearing();
                        mapView.setMapOrientation(angle);
                    }
                }
            }

        }
    }

    private Bitmap getBitmap(@DrawableRes int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);

        if (drawable == null) {
            return null;
        }

        Canvas canvas = new Canvas();
        // Renders the drawable into an ARGB_8888 bitmap of its intrinsic size; the method returns
        // null when the resource cannot be loaded.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    @Override
    @SuppressWarnings("deprecation")
    public void enableFollowLocation() {
        super.enableFollowLocation();

        // Requests a location only when the base overlay has no last location and no request is
        // already pending.
        if ((getLastFix() == null) && (fusedLocation == null)) {
            FusedLocation location = new FusedLocation(context);
            fusedLocation = location;

            location.addFusedLocationListener(newLocation -> {
                // ignore a request that was replaced or cancelled
                if (fusedLocation != location) {
                    return;
                }

                if (isMyLocationEnabled() && (newLocation != null)) {
                    setLocation(newLocation);
                }

                if (mMapView != null) {
                    mMapView.postInvalidate();
                }

                // One result is enough, so the request stops and clears the field, letting a later
                // call start a new one.
                location.stop();
                fusedLocation = null;
            });

            location.start();

        }
    }

    @Override
    public void disableMyLocation() {
        if (fusedLocation != null) {
            fusedLocation.stop();
            fusedLocation = null;
        }

        super.disableMyLocation();
    }

    @Override
    public boolean enableMyLocation() {
        // Unless setLocationEnabled(true) was called first, location updates are never started and
        // false is returned.
        if (is_location_enabled) {
            return super.enableMyLocation();
        }

        Logger.d(Tag, "enableMyLocation is disabled", false);
        return false;
    }

    public void SetPath(boolean value) {
        is_path = value;
    }

    public void SetType(int value) {
        type = value;
    }
    public int GetType() {
        return type;
    }

    public void setRotation(boolean value) {
        is_rotation = value;
    }

    public void setLocationEnabled(boolean value) {
        is_location_enabled = value;
    }

}
