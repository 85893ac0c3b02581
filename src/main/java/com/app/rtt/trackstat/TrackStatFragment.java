/*
 * Shows the track that the activity has chosen, in three tabbed pages: statistics with a speed
 * chart, a player, and a tappable list of points. loadPoints reads the cached answer for the
 * activity's track parameters and device code, then parses it into the points list. From that list
 * it fills the title, the summary text, the chart and the list adapter. It runs when the view is
 * made and again through the activity's device-change listener, which also refreshes the player.
 * The listener is removed in onDestroyView.
 */
package com.app.rtt.trackstat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.TrackPath;
import com.google.android.material.tabs.TabLayout;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The panel of the chosen track under the map (tag "trackfragment"): its statistics with a speed
 * chart, the player (PlayerFragment) and its points. The points are the cached answer of the track
 * that the activity has chosen, read again whenever the choice changes.
 */
public class TrackStatFragment extends Fragment {
    /**
     * loadPoints replaces this list wholesale. Row n of pointsAdapter is filled from element n in
     * the same loop, so a list position indexes it directly.
     */
    private ArrayList<DeviceModel> points = new ArrayList<>();
    private TextView titleText;
    private TextView statText;
    private SpeedChart chart;
    private ArrayAdapter<String> pointsAdapter;

    /**
     * Returns the live list, which the next loadPoints swaps for a new one.
     */
    public ArrayList<DeviceModel> getPoints() {
        return points;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.track_stat_layout, container, false);
        // The cast ties this fragment to Activity_Main; any other host throws ClassCastException
        // here.
        Activity_Main activity = (Activity_Main) requireActivity();
        titleText = view.findViewById(R.id.track_stat_title);
        statText = view.findViewById(R.id.track_stat_text);
        chart = new SpeedChart(requireContext());
        ((FrameLayout) view.findViewById(R.id.track_chart_layout)).addView(chart);
        ListView pointsList = view.findViewById(R.id.track_points_list);
        pointsAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        pointsList.setAdapter(pointsAdapter);
        // Uses the click position as an index into points, which holds only while the adapter rows
        // were added in points order.
        pointsList.setOnItemClickListener((parent, item, position, id) -> activity.moveToMapPosition(
                new GeoPoint(points.get(position).getLatitude(), points.get(position).getLongitude()), points.get(position)));
        view.findViewById(R.id.track_stat_close).setOnClickListener(v -> {
            activity.hideInfoFragment();
            activity.restoreParams();
        });

        // Page order must match the order of the tabs added below. onTabSelected shows the page
        // whose array index equals the tab position: 0 stats, 1 player, 2 points.
        View[] pages = {view.findViewById(R.id.track_stat_page), view.findViewById(R.id.player_layout), pointsList};
        TabLayout tabs = view.findViewById(R.id.track_stat_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.track_stat_tab));
        tabs.addTab(tabs.newTab().setText(R.string.track_player_tab));
        tabs.addTab(tabs.newTab().setText(R.string.track_points_tab));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                for (int i = 0; i < pages.length; i++)
                    pages[i].setVisibility(i == tab.getPosition() ? View.VISIBLE : View.GONE);
                // the player's marker is easier to follow without the point markers
                activity.showTrackDetail(tab.getPosition() != 1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving the player tab (position 1) stops playback; the player is found by the
                // tag it was added with.
                PlayerFragment player = (PlayerFragment) getChildFragmentManager().findFragmentByTag("player");
                if (tab.getPosition() == 1 && player != null) player.stopPlay();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        loadPoints();
        // The tag check keeps a second player from being added when the view is recreated but the
        // child fragment manager still holds the first.
        if (getChildFragmentManager().findFragmentByTag("player") == null)
            getChildFragmentManager().beginTransaction().add(R.id.player_layout, new PlayerFragment(), "player").commit();
        activity.setOnDeviceChangeListener(() -> {
            loadPoints();
            PlayerFragment player = (PlayerFragment) getChildFragmentManager().findFragmentByTag("player");
            // The player is refreshed only once its view exists, since setAllParams runs against
            // that view.
            if (player != null && player.getView() != null) player.setAllParams();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        ((Activity_Main) requireActivity()).setOnDeviceChangeListener(null);
        super.onDestroyView();
    }

    /** Reads the chosen track from the cache and shows its statistics, chart and points. */
    private void loadPoints() {
        Activity_Main activity = (Activity_Main) requireActivity();
        TrackPath.TrackParams params = activity.getLoadTraksParams();
        // With no parameters there is no cache read, and fromJson gets "" instead of null.
        String answer = params == null ? null : TrackPath.readCache(requireContext(), params, activity.getTrackParams().getCode());
        points = DeviceModel.fromJson(requireContext(), answer == null ? "" : answer);
        titleText.setText(params == null ? "" : params.getDateToInterval());
        chart.setPoints(points);
        pointsAdapter.clear();
        // Distance sums osmdroid's metre distances between consecutive points and is divided by
        // 1000 for the text. For example, hops of 400 m and 600 m give 1000 m, shown as 1.0.
        double distance = 0;
        double top = 0;
        for (int i = 0; i < points.size(); i++) {
            DeviceModel point = points.get(i);
            if (i > 0)
                distance += new GeoPoint(points.get(i - 1).getLatitude(), points.get(i - 1).getLongitude())
                        .distanceToAsDouble(new GeoPoint(point.getLatitude(), point.getLongitude()));
            top = Math.max(top, point.getSpeed());
            pointsAdapter.add(point.getDate() + " " + point.getTime() + "   " + point.getSpeed() + " "
                    + getString(R.string.device_info_spd));
        }
        // Format arguments in order: point count, first date and time, last date and time,
        // kilometres, top speed.
        statText.setText(points.isEmpty() ? getString(R.string.track_not_exist)
                : String.format(Locale.getDefault(), getString(R.string.track_stat_text), points.size(),
                points.get(0).getDate() + " " + points.get(0).getTime(),
                points.get(points.size() - 1).getDate() + " " + points.get(points.size() - 1).getTime(),
                distance / 1000, top));
    }

    /** The speed at each point of the track, from the first (left) to the last (right). */
    static class SpeedChart extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private List<DeviceModel> points = new ArrayList<>();

        SpeedChart(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(ContextCompat.getColor(context, R.color.colorButtonTint));
        }

        void setPoints(List<DeviceModel> points) {
            // Stores the caller's list itself rather than a copy, and invalidates so onDraw reruns
            // with it.
            this.points = points;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Starting at 1 keeps the division below finite when every speed is 0; such a track
            // draws along the bottom edge. With speeds 0, 30 and 60, top is 60 and the 30 point
            // sits at half height.
            double top = 1;
            for (DeviceModel point : points) top = Math.max(top, point.getSpeed());
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                // Points are spaced evenly by index, not by time. For example, 5 points on a 400
                // px width give x = 0, 100, 200, 300, 400. A single point is placed at x 0, since
                // the divisor would be 0.
                float x = points.size() == 1 ? 0 : getWidth() * i / (float) (points.size() - 1);
                float y = (float) (getHeight() * (1 - points.get(i).getSpeed() / top));
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
    }
}
