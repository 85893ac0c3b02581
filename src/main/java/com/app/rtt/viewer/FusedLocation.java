package com.app.rtt.viewer;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lib.logger.Logger;

/**
 * Wraps the Google Play services fused location provider and hands each usable fix to one
 * registered listener. start checks permissions, obtains the client, delivers the last known
 * location at once and then requests high-accuracy updates. Both sources funnel through
 * onLocationAvailable, which caches the fix for getLocation and notifies the listener. stop clears
 * the started flag, which removes the updates and makes any late callback be ignored.
 */
public class FusedLocation {

	private SharedPreferences.Editor settings_editor;
	private Context context;
	private boolean isStarted=false;
	private FusedLocationProviderClient fusedLocationProviderClient;
	private LocationCallback locationCallback;

	private Location loc;
	private boolean isGPSEnabled, isLBSEnabled;

	/**
	 * Only one listener is kept, and adding another replaces it; registering it before start lets
	 * it also receive the cached last location.
	 */
	private OnFusedLocationListener fusedListener;

	// Constants
	private static final long UPDATE_INTERVAL = 2000;  // 2 seconds
	/**
	 * The provider may deliver fixes this often, even though the requested interval is twice as
	 * long.
	 */
	private static final long FASTEST_INTERVAL = 1000; // 1 second

	public interface OnFusedLocationListener {
		void OnChangeLocation(Location loc);
	}

	public FusedLocation(Context context) {
		this.context = context;
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult == null) return;
				onLocationAvailable(locationResult.getLastLocation());
			}
		};
	}

	public void start() {
		isStarted = true;
		Logger.i("LocationService", "Start location", true);

		// If neither fine nor coarse permission is granted, the flag is reset and no client is
		// created, so a later stop has nothing to remove.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			isStarted = false;
			return;
		}

		// Initialize FusedLocationProviderClient
		fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

		// Last location (immediate)
		fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				onLocationAvailable(location);
			}
		});

		// Start updates
		startLocationUpdates();
	}

	private void onLocationAvailable(Location location) {
		// Drops null fixes, which the last-location task returns when no fix is cached, as well as
		// any result arriving after stop.
		if (!isStarted || location == null) return;
		loc = location;
		if (fusedListener != null) {
			fusedListener.OnChangeLocation(loc);
		}
	}

	public Location getLocation() {
		return loc;
	}

	public void stop() {
		if (isStarted) {
			isStarted = false;
			if (fusedLocationProviderClient != null) {
				fusedLocationProviderClient.removeLocationUpdates(locationCallback);
			}
		}
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * True only for ConnectionResult.SUCCESS; any other availability status, such as services
	 * missing or needing an update, gives false.
	 */
	public static boolean checkPlayServices(Context context) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
		return resultCode == ConnectionResult.SUCCESS;
	}

	private void startLocationUpdates() {
		if (!isStarted) return;

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(UPDATE_INTERVAL);
		locationRequest.setFastestInterval(FASTEST_INTERVAL);

		// The permission is checked again right before the request, so updates are requested only
		// while a location permission is held.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
		}
	}

	public void addFusedLocationListener(OnFusedLocationListener listener) {
		fusedListener = listener;
	}
}
