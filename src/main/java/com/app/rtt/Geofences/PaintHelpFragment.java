package com.app.rtt.Geofences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.rtt.viewer.R;

/**
 * Tells how a geofence is drawn on the map; shown over the hidden painting surface. Its close
 * button hands back to the caller's listener, which removes the fragment.
 */
public class PaintHelpFragment extends Fragment {

    public interface OnCloseListener {
        void onClose();
    }

    private OnCloseListener onCloseListener;

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paint_help_fragment, container, false);
        view.findViewById(R.id.paint_help_close).setOnClickListener(v -> {
            if (onCloseListener != null) onCloseListener.onClose();
        });
        return view;
    }
}
