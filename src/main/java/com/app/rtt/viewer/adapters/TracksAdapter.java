/*
 * Each row reads one JSONObject with opt getters, so missing keys give empty strings or the
 * fallback colour instead of exceptions. The lastColor field does two jobs: it is the fallback
 * colour for a track with no "color" key, and it marks which rows are bold. A track without a
 * colour is therefore always drawn bold. setTracks and setLastColor each redraw every row. The
 * click listener is optional and may be set after rows are bound, because each row's handler reads
 * the field when it is tapped.
 */
package com.app.rtt.viewer.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The loaded tracks of the track sheet: each row shows the track's colour, the tracker's name, model
 * and owner ("color", "dev_name", "dev_model", "dev_user" of the track's object). The row in the
 * last chosen colour is the shown track and is written in bold.
 */
public class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.TrackViewHolder> {
    private final Context context;
    /**
     * May be null, and getItemCount then reports zero rows.
     */
    private ArrayList<JSONObject> tracks;
    private int lastColor;
    private OnTrackClickListener listener;

    public interface OnTrackClickListener {
        /**
         * selectedTrack is the row's adapter position at the time of the tap, which can be
         * NO_POSITION if the row is being removed.
         */
        void onClick(JSONObject object, int selectedTrack);
    }

    public TracksAdapter(Context context, ArrayList<JSONObject> tracks, int lastColor) {
        this.context = context;
        this.tracks = tracks;
        this.lastColor = lastColor;
    }

    public void setTracks(ArrayList<JSONObject> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    public void setLastColor(int lastColor) {
        this.lastColor = lastColor;
        notifyDataSetChanged();
    }

    public void setListener(OnTrackClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.track_select_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TrackViewHolder holder, int position) {
        JSONObject track = tracks.get(position);
        // With lastColor blue, a track whose "color" is blue and a track with no "color" key are
        // both drawn blue and in bold.
        int color = track.optInt("color", lastColor);
        holder.colorImage.setColorFilter(color);
        holder.nameText.setText(track.optString("dev_name"));
        holder.nameText.setTypeface(null, color == lastColor ? Typeface.BOLD : Typeface.NORMAL);
        // A model "M1" and a user "Ann" give "M1, Ann". When both keys are missing, the text is
        // just ", ".
        holder.infoText.setText(track.optString("dev_model") + ", " + track.optString("dev_user"));
        // The track object is captured when the row is bound, while the position is read when the
        // row is tapped.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(track, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return tracks == null ? 0 : tracks.size();
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final ImageView colorImage;
        final TextView nameText;
        final TextView infoText;

        TrackViewHolder(View view) {
            super(view);
            colorImage = view.findViewById(R.id.track_color_image);
            nameText = view.findViewById(R.id.track_name_text);
            infoText = view.findViewById(R.id.track_info_text);
        }
    }
}
