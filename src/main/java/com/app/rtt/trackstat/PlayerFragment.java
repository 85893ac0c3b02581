/*
 * Plays back a recorded track point by point on a timer and shows each point's speed, altitude,
 * azimuth, GSM level, battery, date/time and coordinates. Each point is also passed to
 * Activity_Main.playTrack. The points come from the fragment tagged "trackfragment" through
 * setAllParams. Play, pause, stop, the step buttons, the position seek bar and the timer task all
 * share currentTrackPoint, isPlay and isPause, and stop always rewinds to point 0. A speed seek
 * bar sets the timer period as 1000 - speedCount milliseconds, and a preference check can hide the
 * whole console behind a warning text.
 */
package com.app.rtt.trackstat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.GeoPoint;

public class PlayerFragment extends Fragment {
    private ImageView prevBtn;
    private ImageView nextBtn;
    private ImageView playBtn;
    private ImageView stopBtn;
    private ImageView repeatBtn;
    private ImageView resetBtn;
    private ImageView centerBtn;
    private SeekBar positionSeek;

    private TextView speedText;
    private TextView altText;
    private TextView azimuthText;
    private TextView batteryText;
    private TextView gsmText;
    private TextView coordsText;
    private TextView dateText;
    private TextView availableText;

    private SharedPreferences mPreferences;

    private LinearLayout consoleLayout;
    private RelativeLayout speedLayout;
    private RelativeLayout trackLayout;
    private View devider;
    private TextView speedBtn;
    private SeekBar speedSeek;
    private CardView speedCard;
    /**
     * Subtracted from 1000 to give the timer period in ms; the initial 900 gives one point every
     * 100 ms.
     */
    private int speedCount = 900;

    /**
     * Passed to every playTrack call; toggled only by the center button.
     */
    private boolean isCenter = true;
    private boolean isPlay = false;
    private boolean isRepeat = false;
    /**
     * Set when playback is paused rather than stopped, so the step buttons and position seek bar
     * still work while no timer runs.
     */
    private boolean isPause = false;
    /**
     * Index of the next point the timer task will show; stop resets it to 0, and pausing leaves it
     * where it is, so play resumes from there.
     */
    private int currentTrackPoint = 0;

    /**
     * Read from TrackStatFragment in setAllParams; stays null if that fragment isn't found.
     */
    private ArrayList<DeviceModel> points;

    /**
     * Null whenever playback is stopped or paused; a fresh Timer is created on each start because
     * a cancelled java.util.Timer cannot schedule again.
     */
    private Timer mTimer;

    private View mView;

    /**
     * Top of the speed seek range 0..99, which maps speedCount to 0..990 and the period to
     * 1000..10 ms.
     */
    private static final int MAX_SPEED = 99;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.player_pager_layout, container, false);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        speedBtn = mView.findViewById(R.id.speed_button);

        speedText = mView.findViewById(R.id.speed_text);
        altText = mView.findViewById(R.id.alt_text);
        azimuthText = mView.findViewById(R.id.azimuth_text);
        coordsText = mView.findViewById(R.id.coords_text);
        dateText = mView.findViewById(R.id.date_text);
        batteryText = mView.findViewById(R.id.battery_text);
        gsmText = mView.findViewById(R.id.gsm_text);
        devider = mView.findViewById(R.id.devider);

        speedCard = mView.findViewById(R.id.speed_card);

        prevBtn = mView.findViewById(R.id.prev_btn);
        nextBtn = mView.findViewById(R.id.next_btn);

        playBtn = mView.findViewById(R.id.play_btn);
        stopBtn = mView.findViewById(R.id.stop_btn);

        repeatBtn = mView.findViewById(R.id.repeat_btn);

        centerBtn = mView.findViewById(R.id.center_btn);

        availableText = mView.findViewById(R.id.warning_text);

        resetBtn = mView.findViewById(R.id.reset_btn);

        trackLayout = mView.findViewById(R.id.data_layout);
        speedLayout = mView.findViewById(R.id.speed_layout_button);
        consoleLayout = mView.findViewById(R.id.play_layout);

        speedSeek = mView.findViewById(R.id.speed_seek);
        positionSeek = mView.findViewById(R.id.position_seek);

        // Tapping the speed button area shows or hides the card holding the speed seek bar.
        speedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (speedCard.getVisibility() != View.VISIBLE) {
                    speedCard.setVisibility(View.VISIBLE);
                } else {
                    speedCard.setVisibility(View.GONE);
                }
            }
        });

        speedSeek.setMax(MAX_SPEED);
        // Integer division first: 900 / 10 = 90, so the bar starts at progress 89, which the
        // listener would label (89 + 1) * 10 = 900. The listener isn't attached yet, so this
        // setProgress leaves speedCount alone.
        int step = Math.round(speedCount / 10);
        speedSeek.setProgress(step - 1);
        speedBtn.setText("" + speedCount);
        speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows (progress + 1) * 10 while speedCount gets progress * 10. For
                // example, progress 49 shows "500" and gives a period of 1000 - 490 = 510 ms.
                speedBtn.setText("" + ((progress + 1) * 10));
                speedCount = (progress) * 10;
                // While paused or stopped only speedCount changes; the next play tap picks it up
                // when it builds its timer.
                if (isPlay) {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    // Reschedule playback with the new tick interval
                    mTimer = new Timer();
                    mTimer.schedule(new PlayerTask(), 0L, Math.round(1000 - speedCount));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Switches the icon and flips isCenter; the new value takes effect on the next point
        // shown.
        centerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCenter) {
                    centerBtn.setImageResource(R.drawable.pan_grey);
                } else {
                    centerBtn.setImageResource(R.drawable.pan);
                }
                isCenter = !isCenter;
            }
        });

        // With repeat on, running past either end of the track wraps to point 0 instead of
        // stopping.
        repeatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRepeat) {
                    repeatBtn.setImageResource(R.drawable.ic_reverse_grey);
                } else {
                    repeatBtn.setImageResource(R.drawable.ic_reverse_blue);
                }
                isRepeat = !isRepeat;
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting schedules PlayerTask with no initial delay, so the point at
                // currentTrackPoint is shown at once and the index then advances once per period.
                if (!isPlay) {
                    isPause = false;
                    playBtn.setImageResource(R.drawable.ic_pause_blue);
                    prevBtn.setImageResource(R.drawable.ic_prev_blue);
                    nextBtn.setImageResource(R.drawable.ic_next_blue);
                    stopBtn.setImageResource(R.drawable.ic_stop_blue);
                    mTimer = new Timer();
                    mTimer.schedule(new PlayerTask(), 0L, Math.round(1000 - speedCount));
                    trackLayout.setVisibility(View.VISIBLE);
                } else {
                    playBtn.setImageResource(R.drawable.ic_play_blue);
                    isPause = true;
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
                isPlay = !isPlay;
            }
        });

        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flags are cleared before positionSeek.setProgress below, so the position
                // listener only stores 0 and returns without drawing a point.
                isPlay = false;
                isPause = false;
                playBtn.setImageResource(R.drawable.ic_play_blue);
                prevBtn.setImageResource(R.drawable.ic_prev_grey);
                nextBtn.setImageResource(R.drawable.ic_next_grey);
                stopBtn.setImageResource(R.drawable.ic_stop_grey);
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                currentTrackPoint = 0;
                trackLayout.setVisibility(View.GONE);
                speedText.setText("0");
                altText.setText("0");
                azimuthText.setText("0");
                gsmText.setText("0");
                batteryText.setText("0");
                dateText.setText("-");
                coordsText.setText("-");
                // This rewinds the position bar; its listener also sets currentTrackPoint, which
                // is already 0.
                positionSeek.setProgress(currentTrackPoint);

                // Also reached from the step buttons, the seek bar, PlayerTask and stopPlay, so
                // every stop path clears the drawn track in the activity.
                if (getActivity() != null) {
                    ((Activity_Main) getActivity()).clearPlayTrack();
                }
            }
        });

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When fully stopped there is no current point to step from, so the tap is
                // ignored.
                if (!isPlay && !isPause) {
                    return;
                }

                // Jumps 10 points back and clamps at the start, for example 7 - 10 = -3 becomes 0.
                currentTrackPoint = currentTrackPoint - 10;
                if (currentTrackPoint < 0) {
                    currentTrackPoint = 0;
                }
                // After clamping the index is at least 0, so this test fails only when points is
                // null, empty or shorter than the index.
                if (points != null && currentTrackPoint < points.size()) {
                    GeoPoint geoPoint = new GeoPoint(points.get(currentTrackPoint).getLatitude(), points.get(currentTrackPoint).getLongitude());
                    ((Activity_Main) getActivity()).playTrack(geoPoint, points.get(currentTrackPoint), isCenter);
                    speedText.setText(String.valueOf(points.get(currentTrackPoint).getSpeed()));
                    altText.setText(String.valueOf(points.get(currentTrackPoint).getAltitude()));
                    azimuthText.setText(String.valueOf(points.get(currentTrackPoint).getAzimuth()));
                    gsmText.setText(String.valueOf(points.get(currentTrackPoint).getGsmlevel()));
                    batteryText.setText(String.valueOf(points.get(currentTrackPoint).getBattery()));
                    dateText.setText(points.get(currentTrackPoint).getDate() + " " + points.get(currentTrackPoint).getTime());
                    coordsText.setText(String.valueOf(points.get(currentTrackPoint).getLatitude()) + "," + String.valueOf(points.get(currentTrackPoint).getLongitude()));
                    // This programmatic change also runs the position listener, which shows the
                    // same point again; its own setProgress with an unchanged value doesn't
                    // re-fire.
                    positionSeek.setProgress(currentTrackPoint);
                    return;
                }

                // With no usable point, playback stops, or with repeat it rewinds to 0 and waits
                // for the next tick or tap.
                if (!isRepeat) {
                    stopBtn.callOnClick();
                } else {
                    currentTrackPoint = 0;
                    positionSeek.setProgress(currentTrackPoint);
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isPlay && !isPause) {
                    return;
                }

                // Jumps 10 points ahead; with 25 points, stepping from 20 gives 30, which fails
                // the size check and stops or wraps.
                currentTrackPoint = currentTrackPoint + 10;
                if (points != null && currentTrackPoint < points.size()) {
                    GeoPoint geoPoint = new GeoPoint(points.get(currentTrackPoint).getLatitude(), points.get(currentTrackPoint).getLongitude());
                    ((Activity_Main) getActivity()).playTrack(geoPoint, points.get(currentTrackPoint), isCenter);
                    speedText.setText(String.valueOf(points.get(currentTrackPoint).getSpeed()));
                    altText.setText(String.valueOf(points.get(currentTrackPoint).getAltitude()));
                    azimuthText.setText(String.valueOf(points.get(currentTrackPoint).getAzimuth()));
                    gsmText.setText(String.valueOf(points.get(currentTrackPoint).getGsmlevel()));
                    batteryText.setText(String.valueOf(points.get(currentTrackPoint).getBattery()));
                    dateText.setText(points.get(currentTrackPoint).getDate() + " " + points.get(currentTrackPoint).getTime());
                    coordsText.setText(String.valueOf(points.get(currentTrackPoint).getLatitude()) + "," + String.valueOf(points.get(currentTrackPoint).getLongitude()));
                    positionSeek.setProgress(currentTrackPoint);
                    return;
                }

                if (!isRepeat) {
                    stopBtn.callOnClick();
                } else {
                    currentTrackPoint = 0;
                    positionSeek.setProgress(currentTrackPoint);
                }
            }
        });

        positionSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stored even when stopped, so a drag while idle sets the point that the next play
                // starts from.
                currentTrackPoint = progress;
                if (!isPlay && !isPause) {
                    return;
                }
                // Runs for user drags and for the setProgress calls made by PlayerTask and the
                // step buttons, so it shows the point the bar now marks.
                if (points != null && currentTrackPoint < points.size()) {
                    GeoPoint geoPoint = new GeoPoint(points.get(currentTrackPoint).getLatitude(), points.get(currentTrackPoint).getLongitude());
                    ((Activity_Main) getActivity()).playTrack(geoPoint, points.get(currentTrackPoint), isCenter);
                    speedText.setText(String.valueOf(points.get(currentTrackPoint).getSpeed()));
                    altText.setText(String.valueOf(points.get(currentTrackPoint).getAltitude()));
                    azimuthText.setText(String.valueOf(points.get(currentTrackPoint).getAzimuth()));
                    gsmText.setText(String.valueOf(points.get(currentTrackPoint).getGsmlevel()));
                    batteryText.setText(String.valueOf(points.get(currentTrackPoint).getBattery()));
                    dateText.setText(points.get(currentTrackPoint).getDate() + " " + points.get(currentTrackPoint).getTime());
                    coordsText.setText(String.valueOf(points.get(currentTrackPoint).getLatitude()) + "," + String.valueOf(points.get(currentTrackPoint).getLongitude()));
                    positionSeek.setProgress(currentTrackPoint);

                    return;
                }

                if (!isRepeat) {
                    stopBtn.callOnClick();
                } else {
                    currentTrackPoint = 0;
                    positionSeek.setProgress(currentTrackPoint);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the initial progress (89). speedCount is set afterwards because the
                // listener sets it to 890 if the progress changed.
                speedSeek.setProgress(900 / 10 - 1);
                speedCount = 900;
            }
        });

        // Loads the points and sets the position bar's range before the controls are shown.
        setAllParams();

        // Unless the stored tarif_type is 3 or no pref_lgt_login is stored, the playback console,
        // speed control, center and reset buttons are hidden and only the warning text is shown.
        if (mPreferences.getInt("tarif_type", 4) != 3 && !mPreferences.getString("pref_lgt_login", "").equals("")) {
            availableText.setVisibility(View.VISIBLE);
            consoleLayout.setVisibility(View.GONE);
            centerBtn.setVisibility(View.GONE);
            speedBtn.setVisibility(View.GONE);
            devider.setVisibility(View.GONE);
            resetBtn.setVisibility(View.GONE);
            speedLayout.setVisibility(View.GONE);
        } else {
            availableText.setVisibility(View.GONE);
            consoleLayout.setVisibility(View.VISIBLE);
            centerBtn.setVisibility(View.VISIBLE);
            speedBtn.setVisibility(View.VISIBLE);
            devider.setVisibility(View.VISIBLE);
            resetBtn.setVisibility(View.VISIBLE);
            speedLayout.setVisibility(View.VISIBLE);
        }

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends any active playback so the timer doesn't keep posting to a
        // fragment that is not visible.
        stopPlay();
    }

    /**
     * Acts only while playing; a paused player keeps its state, and its timer is already null.
     */
    public void stopPlay() {
        if (isPlay) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            // The stop handler resets flags, icons, texts and the index and clears the track in
            // the activity, so a cancel here and the following clearPlayTrack repeat work it has
            // already done.
            stopBtn.callOnClick();

            if (getActivity() != null) {
                ((Activity_Main) getActivity()).clearPlayTrack();
            }
        }
    }

    public void setAllParams() {
        // Any running playback is stopped first so the timer never indexes a list that is being
        // replaced.
        if (isPlay) {
            stopBtn.callOnClick();
        }

        if (getActivity() != null) {
            // The cast assumes whatever is registered under this tag is a TrackStatFragment.
            TrackStatFragment fragment = (TrackStatFragment) getActivity().getSupportFragmentManager().findFragmentByTag("trackfragment");
            if (fragment != null) {
                points = fragment.getPoints();
                // The bar's range is 0..size - 1 so every position maps to a valid index; with no
                // points the previous maximum is left as it was.
                if (points != null && points.size() != 0) {
                    positionSeek.setMax(points.size() - 1);
                }
            }
        }
    }

    /**
     * Timer ticks run on the timer thread, so all view and state changes are posted to the UI
     * thread, where the button handlers also run and no locking of the shared fields is needed.
     */
    private class PlayerTask extends TimerTask {
        @Override
        public void run() {
            if (getActivity() != null) {
                // Once the fragment is detached getActivity returns null and ticks do nothing.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick posted just before pause or stop can still run after the timer
                        // was cancelled; this check keeps it from showing a point or advancing the
                        // index.
                        if (!isPlay) {
                            return;
                        }
                        if (points != null && points.size() != 0) {
                            if (currentTrackPoint < points.size()) {
                                GeoPoint geoPoint = new GeoPoint(points.get(currentTrackPoint).getLatitude(), points.get(currentTrackPoint).getLongitude());
                                ((Activity_Main) getActivity()).playTrack(geoPoint, points.get(currentTrackPoint), isCenter);
                                speedText.setText(String.valueOf(points.get(currentTrackPoint).getSpeed()));
                                altText.setText(String.valueOf(points.get(currentTrackPoint).getAltitude()));
                                azimuthText.setText(String.valueOf(points.get(currentTrackPoint).getAzimuth()));
                                gsmText.setText(String.valueOf(points.get(currentTrackPoint).getGsmlevel()));
                                batteryText.setText(String.valueOf(points.get(currentTrackPoint).getBattery()));
                                dateText.setText(points.get(currentTrackPoint).getDate() + " " + points.get(currentTrackPoint).getTime());
                                coordsText.setText(String.valueOf(points.get(currentTrackPoint).getLatitude()) + "," + String.valueOf(points.get(currentTrackPoint).getLongitude()));
                                positionSeek.setProgress(currentTrackPoint);

                                // Advancing after display means that with 3 points the ticks show
                                // 0, 1 and 2, and the fourth tick stops or wraps.
                                currentTrackPoint++;
                            } else {
                                // The wrapping tick shows nothing, so with repeat on, point 0
                                // appears one period after the last point.
                                if (!isRepeat) {
                                    stopBtn.callOnClick();
                                } else {
                                    currentTrackPoint = 0;
                                }
                            }

                        }
                    }
                });
            }
        }
    }
}
