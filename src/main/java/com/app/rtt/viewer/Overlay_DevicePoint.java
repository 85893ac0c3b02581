/*
 * Shows device and object markers on an osmdroid map, each an OverlayItem_Marker held in
 * overlayItemList, which backs the overlay through createItem and size. Every add, remove or clear
 * calls populate() so the base overlay rebuilds its item set from that list. A single tap is
 * hit-tested against the projected marker positions, and the first hit goes to onTap. onTap packs
 * that marker's data into a Bundle and sends it to the supplied Handler. draw paints each title
 * below its marker, plus a rounded box under items of type 2, before the base class paints the
 * marker icons on top.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.util.ArrayList;

import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class Overlay_DevicePoint extends ItemizedOverlay<OverlayItem_Marker> {
	private static final String Tag = "Overlay_DevicePoint";

	/**
	 * Backing list read by createItem and size; its order decides which marker wins a tap when hit
	 * boxes overlap.
	 */
	private ArrayList<OverlayItem_Marker> overlayItemList;

	private Context context;
	/**
	 * Set through SetTag; onTap passes it to Commons.GetDeviceData and uses the values 0 and 1 to
	 * choose where the device key comes from.
	 */
	private int type;
	/**
	 * Guards onTap so one tap sends at most one message; onSingleTapUp clears it before each hit
	 * test.
	 */
	private boolean tapped;
	private int textSize;
	private int textColor;

	// receives the selection from onTap
	private Handler handler;

	public Overlay_DevicePoint(Drawable pDefaultMarker, Context pContext, Handler h) {
		super(pDefaultMarker);
		overlayItemList = new ArrayList<>();
		type = -1;
		tapped = false;
		textSize = 12;
		// 0 means no color was set, and draw then uses semi-transparent black.
		textColor = 0;
		context = pContext;
		handler = h;

	}

	public void addItem(GeoPoint p, String title, String snippet, int item_type, String hide_code) {
		OverlayItem_Marker oi = new OverlayItem_Marker(title, snippet, p, item_type, hide_code);

		overlayItemList.add(oi);

		// The base overlay only sees list changes after populate(), which re-reads size and
		// createItem.
		populate();
	}

	public void addOverlayItem(OverlayItem_Marker item) {
		overlayItemList.add(item);
		populate();
	}

	public void setTextSize(int value) {
		textSize = value;
	}

	public void setTextColor(int value) {
		textColor = value;
	}

	@Override
	protected OverlayItem_Marker createItem(int index) {

		return overlayItemList.get(index);

	}

	@Override
	public int size() {
		return overlayItemList.size();

	}

	public void Clear() {
		overlayItemList.clear();
		populate();
	}

	public void remove_item(int index) {
		overlayItemList.remove(index);
		populate();
	}

	public void SetTag(int value) {
		type = value;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent event, MapView mapView) {
		Logger.i(Tag, "onSingleTapUp",false);
		tapped = false;
		Projection prj = mapView.getProjection();
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();

		/* These objects are created to avoid construct new one every cycle. */
		Point itemPoint = new Point(); // put this before loop
		final Point curScreenCoords = new Point();

		int i = 0;
		// The hit box is the marker size padded by 15 px, measured on each axis from the marker's
		// projected point to the tap; e.g. a 40x40 marker accepts taps up to 55 px away
		// horizontally and vertically.
		int hit_box_width = mDefaultMarker.getIntrinsicWidth() + 15;
		int hit_box_heigth = mDefaultMarker.getMinimumHeight() + 15;

		for (i = 0; i < size(); i++) {

			OverlayItem item = overlayItemList.get(i);
			IGeoPoint itemPos = item.getPoint();
			prj = mapView.getProjection();

			// Projects the geo position to current screen pixels, so the test follows pan, zoom
			// and rotation.
			prj.toPixels(itemPos, curScreenCoords);
			itemPoint = curScreenCoords;

			int tl_x = Math.abs(itemPoint.x - eventX);
			int tl_y = Math.abs(itemPoint.y - eventY);

			if ((tl_x <= hit_box_width) && (tl_y <= hit_box_heigth)) {
				// The first item in list order that lies within the box takes the tap, and later
				// items are not checked.
				return onTap(i);
			}
		}

		// No marker was near, so the tap goes to the base overlay's own handling.
		return super.onSingleTapUp(event, mapView);
	}

	@Override
	public boolean onTap(int index) {
		Logger.i(Tag, "tap",false);
		// Without a handler the tap is not consumed, so other overlays may still handle it.
		if (handler == null) {
			return false;
		}

		// A repeated call before the next onSingleTapUp still reports the tap as consumed but
		// sends nothing.
		if (!tapped) {
			tapped = true;
			// send the parent data and index to select
			OverlayItem_Marker marker = overlayItemList.get(index);

			int item_type = marker.GetItemType();

			// get main window handler and send the message on the selection
			Bundle b = new Bundle();

			// For type 1 the bundle carries the device list JSON from preferences, the device data
			// and a key; if GetDeviceData returns null, only item_type is sent.
			if (item_type == 1) {// device info direct get the data
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

				JSONObject dev_data = Commons.GetDeviceData(context, type, marker.GetHideCode());

				if (dev_data != null) {
					String key = "";

					String jstring = preferences.getString("pref_devices_list", "");

					// Type 0 uses the stored current-device key, type 1 uses the marker's hide
					// code, and any other type leaves the key empty.
					if (type == 0) {// current dev
						key = preferences.getString("pref_current_devices", "");
					} else if (type == 1) {// select dev
						key = marker.GetHideCode();
					}

					b.putString("jstring", jstring);
					b.putString("dev", dev_data.toString());
					b.putString("code", key);
				}

			} else if (item_type == 2) {
				// Type 2 items send only their hide code, as obj_id.
				b.putString("obj_id", marker.GetHideCode());

			}

			Message msg = new Message();
			// item_type is always added, so the receiver can branch on it even when no other data
			// was put.
			b.putInt("item_type", item_type);
			msg.setData(b);
			handler.sendMessage(msg);

		}
		return true;
	}

	// paint the item titles and the boxes of type 2 items
	@Override
	public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return; // no need to paint shadows
		OverlayItem_Marker marker;
		int item_type;

		for (int i = 0; i < overlayItemList.size(); i++) {
			marker = overlayItemList.get(i);
			item_type = marker.GetItemType();
			float offset_x = 2;
			float offset_y = 0;

			GeoPoint pos = (GeoPoint) marker.getPoint();

			Point pt = new Point();
			mapView.getProjection().toPixels(pos, pt);

			float angle = mapView.getMapOrientation();

			// Offsets are chosen per screen size bucket and item type; in a bucket not listed
			// here, offset_x stays 2 and offset_y stays 0, so the title sits just below the
			// marker.
			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				if (item_type == 1)
					offset_y = 36;
				else if (item_type == 2) {
					offset_x = 27;
					offset_y = 47;

				} else
					offset_x = 2;

			} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				if (item_type == 1)
					offset_y = 18;
				else if (item_type == 2) {
					offset_x = 13.2f;
					offset_y = 28.2f;

				} else
					offset_x = 2;

			} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				if (item_type == 1)
					offset_y = 40;
				else if (item_type == 2) {
					offset_x = 30;
					offset_y = 50;
				} else
					offset_x = 2;

			} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				if (item_type == 1)
					offset_y = 44;
				else if (item_type == 2) {
					offset_x = 33;
					offset_y = 53;
				} else
					offset_x = 2;

			}


			Paint adn_paint = new Paint();
			adn_paint.setTextAlign(Paint.Align.CENTER);
			adn_paint.setTextSize(this.textSize);

			if (this.textColor == 0)
				adn_paint.setARGB(200, 0, 0, 0);
			else
				adn_paint.setColor(this.textColor);
			
			

			// Paint the marker
			if (mapView.getMapOrientation() != 0) {
				canvas.save();
				canvas.rotate(-angle, pt.x, pt.y);
			}
			
			try {
				// Text is centred horizontally on the point, and its baseline lies half of
				// getHeight plus offset_y plus 20 px below it; e.g. 20 + 47 + 20 = 87 px for a
				// height of 40 on a type 2 item on a normal screen.
				canvas.drawText(marker.getTitle(),pt.x,  
						   pt.y + marker.getHeight() / 2 + offset_y+20, adn_paint);
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}  

			if (item_type == 2) {
				// A square with half-side offset_x centred on the point, e.g. 54 px wide for type
				// 2 on a normal screen, filled pale yellow and then outlined in grey.
				RectF rf = new RectF(pt.x - offset_x, pt.y - offset_x, pt.x + offset_x, pt.y + offset_x);
				Paint tpFill = new Paint();
				Paint tp = new Paint();

				tpFill.setStyle(Paint.Style.FILL);
						
				tpFill.setARGB(200, 255, 253, 179);

				tp.setStyle(Paint.Style.STROKE);
				tp.setStrokeWidth(2);
				tp.setARGB(255, 141, 142, 127);

				canvas.drawRoundRect(rf, 10, 10, tpFill);
				canvas.drawRoundRect(rf, 10, 10, tp);

			}
				
			if (mapView.getMapOrientation() != 0) {
				canvas.restore();
			}

		}
		if ((canvas != null) && (mapView != null)) {
			try {
				// Called after the loop, so the marker icons are painted over the titles and
				// boxes.
				super.draw(canvas, mapView, shadow);
			} catch (NullPointerException ex) {
				Logger.w(Tag,ex,false);				
			}
		}
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		// Returning false means this overlay never offers a snap target.
		return false;
	}
}
