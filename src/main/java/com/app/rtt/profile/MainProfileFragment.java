/*
 * Reads the activity-scoped ProfileViewModel, whose getAccount starts loading the first time it is
 * called. The progress bar shows at creation and whenever getProgress emits true. Each account
 * emission hides it and fills the four lines, with "-" in place of every value unless the answer
 * is loaded.
 */
package com.app.rtt.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.lib.constants.Connection;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * The profile's first page: the account's tariff, its monthly cost, the balance and the country,
 * from the account answer.
 */
public class MainProfileFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Commons.initLocale(requireContext());
        View view = inflater.inflate(R.layout.main_profile_fragment_layout, container, false);
        ProfileViewModel viewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);
        TextView tarifText = view.findViewById(R.id.tarif_text);
        TextView costText = view.findViewById(R.id.cost_text);
        TextView balanceText = view.findViewById(R.id.balance_text);
        TextView countryText = view.findViewById(R.id.country_text);
        TextView errorText = view.findViewById(R.id.nodata_text);
        ProgressBar progressBar = view.findViewById(com.lorvito.updater.R.id.progress);

        progressBar.setVisibility(View.VISIBLE);
        // Only true is acted on. Hiding is left to the account observer.
        viewModel.getProgress().observe(getViewLifecycleOwner(), inProgress -> {
            if (inProgress)
                progressBar.setVisibility(View.VISIBLE);
        });
        viewModel.getAccount().observe(getViewLifecycleOwner(), account -> {
            progressBar.setVisibility(View.GONE);
            // Loaded means non-null with result 1000. A null account (signed out) shows dashes
            // with no error text. A non-null failure also shows its code translated by
            // Connection.TranslateConfirmLoginCode.
            boolean loaded = account != null && account.getResult() == 1000;
            errorText.setVisibility(account != null && !loaded ? View.VISIBLE : View.GONE);
            if (account != null && !loaded)
                errorText.setText(Connection.TranslateConfirmLoginCode(requireContext(), String.valueOf(account.getResult())));
            tarifText.setText(getString(R.string.nav_account_tarif) + " " + (loaded ? account.getTarname() : "-"));
            costText.setText(getString(R.string.profile_tarif_cost) + " " + (loaded ? money(account.getTarcost(), account.getVlt()) : "-"));
            balanceText.setText(getString(R.string.nav_account_balance) + " " + (loaded ? money(account.getBalance(), account.getVlt()) : "-"));
            // Locale.ROOT keeps the upper-casing of the code independent of the device language.
            countryText.setText(getString(R.string.lang_country_select) + ": " + (loaded ? account.getCountry().toUpperCase(Locale.ROOT) : "-"));
        });
        return view;
    }

    /** An amount in minor units, as the account answer gives it: 1050 → "10.5 RUB". */
    private static String money(double minorUnits, String vlt) {
        // "#.##" keeps at most two decimals and drops trailing zeros, and FLOOR rounds down
        // instead of to the nearest value: 125 → "1.25", 250 → "2.5".
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.FLOOR);
        return df.format(minorUnits / 100f) + " " + vlt;
    }
}
