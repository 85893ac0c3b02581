package com.app.rtt.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.rtt.finances.TotalFinanceFragment;
import com.app.rtt.viewer.R;

/**
 * The profile's finance page: the finance screen's summary (TotalFinanceFragment) in the page's
 * frame_layout, where the summary also opens its history and document screens.
 */
public class FinanceFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.finance_fragment_layout, container, false);
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction().replace(R.id.frame_layout, new TotalFinanceFragment()).commit();
        return view;
    }
}
