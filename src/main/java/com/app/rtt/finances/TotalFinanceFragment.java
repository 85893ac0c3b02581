/*
 * Shows one month's finance summary: credit totals from payments, debit totals from refillings
 * (each summed per currency), the account balance, and links to history, document and payment
 * screens. A FinanceViewModel scoped to the activity holds the selected period as a "year-month"
 * string and the LiveData lists. onCreateView registers observers on that LiveData, then triggers
 * a load for the stored or current month. loadData checks the network before asking the ViewModel
 * to reload, and each arriving list rewrites the month title and its card text. The month picker
 * changes the period and reloads; the period is saved on pause and before every navigation.
 */
package com.app.rtt.finances;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.payments.PaymentActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.FinanceTotalFragmentLayoutBinding;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lib.customtools.CustomTools;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TotalFinanceFragment extends Fragment {

	private final String Tag = this.getClass().getName();
	private boolean isCreated = true;

	private FinanceViewModel viewModel;

	private View mView;
	private FinanceTotalFragmentLayoutBinding binding;
	private CardView bottomCreditCard;
	private BottomSheetBehavior<CardView> creditBottomSheet;

	private TarifParams tarifParams;

	/**
	 * Last measured card heights, written by the global layout listeners and zero until the first
	 * layout pass; setCardHeight reads only the credit and debit values.
	 */
	private int creditCardH;
	private int debitCardH;
	private int balanceCardH;
	private int certCardH;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		binding = FinanceTotalFragmentLayoutBinding.inflate(inflater, container, false);
		mView = binding.getRoot();

		// Scoped to the activity, so the instance and its period survive while this fragment is
		// replaced and later rebuilt from the back stack.
		viewModel = new ViewModelProvider(requireActivity()).get(FinanceViewModel.class);

		tarifParams = new TarifParams(requireContext());

		// Observers are tied to the view lifecycle, so they stop when the view is destroyed.
		// setMonthTitle runs first so the title matches the period, and it fills in the current
		// month if the period is empty.
		viewModel.getPaymentsData().observe(getViewLifecycleOwner(), listPaymentsLiveData -> {
			setMonthTitle();
			setPaymentsData(listPaymentsLiveData);
		});

		viewModel.getRefillingsData().observe(getViewLifecycleOwner(), listRefillingLiveData -> {
			setMonthTitle();
			setRefillingData(listRefillingLiveData);
		});

		if (tarifParams != null) {
			// Balance and currency are concatenated with no separator between them.
			binding.balanceText.setText(getString(R.string.my_account_balance, tarifParams.getBalance() + tarifParams.getCurrency()));
		} else {
			binding.balanceText.setText(getString(R.string.my_account_balance, getString(R.string.no_loaded)));
		}

		bottomCreditCard = mView.findViewById(R.id.total_info_card);
		creditBottomSheet = BottomSheetBehavior.from(bottomCreditCard);
		// The bottom sheet starts hidden and nothing in this class opens it.
		creditBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

		// Credit and debit cards are kept at the same height once both are measured
		binding.creditCard.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			creditCardH = binding.creditCard.getHeight();
			setCardHeight();
		});

		binding.debitCard.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			debitCardH = binding.debitCard.getHeight();
			setCardHeight();
		});

		// Balance and certificate heights are recorded here, but setCardHeight only equalises the
		// credit and debit cards.
		binding.balanceCard.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			balanceCardH = binding.balanceCard.getHeight();
			setCardHeight();
		});

		binding.certCard.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			certCardH = binding.certCard.getHeight();
			setCardHeight();
		});

		// Opens DocFragment in mode 2 for the current period. Using replace with addToBackStack
		// means Back returns here, and onCreateView runs again on return.
		binding.certCard.setOnClickListener(view -> {
			viewModel.savePeriod();
			Fragment fragment = new DocFragment();
			Bundle args = new Bundle();
			args.putString("month", viewModel.getFinancePeriod());
			args.putInt("mode", 2);
			fragment.setArguments(args);
			FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frame_layout, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
		});

		// The returned UTC calendar is fixed at view creation; the reload listener captures it and
		// uses it as the fallback month when the period is empty.
		Calendar calendar = setMonthTitle();

		// Credit history and debit history both open CreditFragment, told apart only by mode 0 or
		// 1.
		binding.creditHistoryCard.setOnClickListener(view -> {
			viewModel.savePeriod();
			Fragment fragment = new CreditFragment();
			Bundle args = new Bundle();
			args.putString("month", viewModel.getFinancePeriod());
			args.putInt("mode", 0);
			fragment.setArguments(args);
			FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frame_layout, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
		});

		binding.debitHistoryCard.setOnClickListener(view -> {
			viewModel.savePeriod();
			Fragment fragment = new CreditFragment();
			Bundle args = new Bundle();
			args.putString("month", viewModel.getFinancePeriod());
			args.putInt("mode", 1);
			fragment.setArguments(args);
			FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frame_layout, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
		});


		binding.debitCreditButton.setOnClickListener(view -> {

			Calendar defaultCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(requireActivity(),
				(selectedMonth, selectedYear) -> {
					// The picker's month is zero-based, so 1 is added and the result is
					// zero-padded: selectedMonth 0 gives "01" and 10 gives "11".
					String month = (selectedMonth + 1) < 10 ? "0" + (selectedMonth + 1) : String.valueOf(selectedMonth + 1);

					viewModel.setFinancePeriod(selectedYear + "-" + month);

					// The period is written before setSelectedDate reads it back, so the title and
					// the load both use the new month.
					setSelectedDate();

					binding.progress.setVisibility(View.VISIBLE);
					loadData(viewModel.getFinancePeriod());
				}, defaultCal.get(Calendar.YEAR), defaultCal.get(Calendar.MONTH));

			int year = defaultCal.get(Calendar.YEAR);
			int month = defaultCal.get(Calendar.MONTH);

			// Year and month are parsed separately, so a bad part keeps its current-calendar
			// default without losing the other. The parsed month is 1-based, hence month - 1
			// below.
			try {
				year = Integer.parseInt(viewModel.getFinancePeriod().split("-")[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				month = Integer.parseInt(viewModel.getFinancePeriod().split("-")[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only years from twenty years back through the current UTC year can be chosen.
			builder.setActivatedMonth(month - 1)
				.setMinYear(defaultCal.get(Calendar.YEAR) - 20)
				.setActivatedYear(year)
				.setMaxYear(defaultCal.get(Calendar.YEAR))
				.setTitle(getString(R.string.select_month))
				.setMonthRange(Calendar.JANUARY, Calendar.DECEMBER);

			builder.build().show();
		});

		// Checks run in order and the first match wins: both login and password empty gives a
		// toast, a login containing "*" or a nonzero "apppass" shows a not-available dialog, and
		// only otherwise does PaymentActivity open.
		binding.balanceCard.setOnClickListener(view -> {
			SharedPreferences sharedPref = App_Application.getInstance().getSettings();

			if (sharedPref.getString("pref_lgt_login", "").equals("") &&
				sharedPref.getString("pref_lgt_passwd", "").equals("")) {
				CustomTools.ShowToast(requireContext(), getString(R.string.adddevice_answ_1003));
			} else if (!sharedPref.getString("pref_lgt_login", "").equals("") &&
				sharedPref.getString("pref_lgt_login", "").contains("*")) {
				Commons.showAlertDialog(requireActivity(), getString(R.string.option_not_available));
			} else if (sharedPref.getInt("apppass", 0) != 0) {
				Commons.showAlertDialog(requireActivity(), getString(R.string.option_not_available1));
			} else {
				startActivity(new Intent(requireContext(), PaymentActivity.class));
			}
		});

		// Initial load: the stored period if present, otherwise the captured calendar's month,
		// zero-padded the same way as in the picker.
		if (viewModel.getFinancePeriod().isEmpty()) {
			loadData(calendar.get(Calendar.YEAR) + "-" + ((calendar.get(Calendar.MONTH) + 1 < 10) ? ("0" + (calendar.get(Calendar.MONTH) + 1)) : (calendar.get(Calendar.MONTH) + 1)));
		} else {
			loadData(viewModel.getFinancePeriod());
		}

		binding.reloadButton.setOnClickListener(view -> {
			if (viewModel.getFinancePeriod().isEmpty()) {
				loadData(calendar.get(Calendar.YEAR) + "-" + ((calendar.get(Calendar.MONTH) + 1 < 10) ? ("0" + (calendar.get(Calendar.MONTH) + 1)) : (calendar.get(Calendar.MONTH) + 1)));
			} else {
				loadData(viewModel.getFinancePeriod());
			}
		});

		// Tapping the card behaves exactly like tapping the picker button.
		binding.debitCreditCard.setOnClickListener(view -> binding.debitCreditButton.callOnClick());

		return mView;
	}

	/**
	 * If the period is non-numeric, the NumberFormatException is caught and setDefaultDate
	 * overwrites the period with the current month. Only that exception type is handled here.
	 */
	private Calendar setMonthTitle() {
		Calendar defaultCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (viewModel.getFinancePeriod().isEmpty()) {
			setDefaultDate(defaultCal);
		} else {
			try {
				setSelectedDate();
			} catch (NumberFormatException nfe) {
				setDefaultDate(defaultCal);
			}
		}

		return defaultCal;
	}

	/**
	 * A null list leaves the progress bar visible. Totals come from viewModel.getTotalCost rather
	 * than the list itself, so a non-empty list with an empty map leaves the previous text. With
	 * one currency it is a single line at size 20, for example 12.5 under "EUR" gives "12.50 EUR".
	 * With several currencies each gets its own line at size 16, in HashMap order. The decimal
	 * separator follows the default locale.
	 */
	private void setPaymentsData(ArrayList<Payment> payments) {
		if (payments == null) return;
		StringBuilder text = null;
		if (payments.size() == 0) {
			binding.creditText.setText(R.string.no_credit);
			binding.creditText.setTextSize(16);
		} else {
			HashMap<String, Float> totalCost = viewModel.getTotalCost();
			if (totalCost.size() > 1) {
				text = new StringBuilder();
				for (Map.Entry<String, Float> item : totalCost.entrySet()) {
					text.append(String.format("%.2f", item.getValue())).append(" ").append(item.getKey()).append("\n");
				}
				binding.creditText.setTextSize(16);
			} else if (totalCost.size() == 1) {
				text = new StringBuilder();
				for (Map.Entry<String, Float> item : totalCost.entrySet()) {
					text.append(String.format("%.2f", item.getValue())).append(" ").append(item.getKey());
				}
				binding.creditText.setTextSize(20);
			}
			if (text != null) {
				binding.creditText.setText(text.toString());
				setCardHeight();
			}
		}

		binding.progress.setVisibility(View.GONE);

		setCardHeight();
	}

	/**
	 * Mirrors setPaymentsData for the debit card, using viewModel.getTotalRefillings and the
	 * no_debit text.
	 */
	private void setRefillingData(ArrayList<Refilling> payments) {
		if (payments == null) return;
		StringBuilder text = null;
		if (payments.size() == 0) {
			binding.debitText.setText(R.string.no_debit);
			binding.debitText.setTextSize(16);
		} else {
			HashMap<String, Float> totalRefillings = viewModel.getTotalRefillings();
			if (totalRefillings.size() > 1) {
				text = new StringBuilder();
				for (Map.Entry<String, Float> item : totalRefillings.entrySet()) {
					text.append(String.format("%.2f", item.getValue())).append(" ").append(item.getKey()).append("\n");
				}
				binding.debitText.setTextSize(16);
			} else if (totalRefillings.size() == 1) {
				text = new StringBuilder();
				for (Map.Entry<String, Float> item : totalRefillings.entrySet()) {
					text.append(String.format("%.2f", item.getValue())).append(" ").append(item.getKey());
				}
				binding.debitText.setTextSize(20);
			}
			if (text != null) {
				binding.debitText.setText(text.toString());
				setCardHeight();
			}
		}

		binding.progress.setVisibility(View.GONE);

		setCardHeight();
	}

	/**
	 * Expects the period as "year-month" with a 1-based month, so the month names array is indexed
	 * at month - 1. Non-numeric parts throw NumberFormatException to the caller.
	 */
	private void setSelectedDate() {
		int month = Integer.parseInt(viewModel.getFinancePeriod().split("-")[1]);
		int year = Integer.parseInt(viewModel.getFinancePeriod().split("-")[0]);

		String[] months = getResources().getStringArray(R.array.material_calendar_months_array);

		binding.debitCreditTitle.setText(getString(R.string.debit_credit_title, months[month - 1] + " " + year));
	}

	/**
	 * Calendar.MONTH is zero-based, so it indexes the names array directly but adds 1 for the
	 * stored period: MONTH 8 becomes "-09".
	 */
	private void setDefaultDate(Calendar defaultCal) {
		int month = defaultCal.get(Calendar.MONTH);
		String[] months = getResources().getStringArray(R.array.material_calendar_months_array);

		binding.debitCreditTitle.setText(getString(R.string.debit_credit_title, months[month] + " " + defaultCal.get(Calendar.YEAR)));

		viewModel.setFinancePeriod(defaultCal.get(Calendar.YEAR) + "-" + ((defaultCal.get(Calendar.MONTH) + 1 < 10) ? ("0" + (defaultCal.get(Calendar.MONTH) + 1)) : (defaultCal.get(Calendar.MONTH) + 1)));
	}

	/**
	 * When offline, the scroll content is swapped for the no-load layout. When online, progress
	 * stays visible until setPaymentsData or setRefillingData hides it.
	 */
	private void loadData(String month) {
		if (CustomTools.haveNetworkConnection(requireActivity(), Tag)) {
			binding.progress.setVisibility(View.VISIBLE);
			binding.mainScroll.setVisibility(View.VISIBLE);
			binding.noLoadLayout.setVisibility(View.GONE);
			viewModel.reload(month);
		} else {
			binding.progress.setVisibility(View.GONE);
			binding.mainScroll.setVisibility(View.GONE);
			binding.noLoadLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This runs on every layout pass but does nothing until both cards have a nonzero measured
	 * height. Both cards then get the taller height as their minimum, once per new height, since
	 * setting it asks for another layout pass.
	 */
	private void setCardHeight() {
		// Example: credit 300 and debit 240 set both minimums to 300. On the next pass both
		// measure 300, the maximum equals the credit minimum, and nothing is set again.
		if (creditCardH != 0 && debitCardH != 0 && Math.max(creditCardH, debitCardH) != binding.creditCard.getMinimumHeight()) {
			int max = Math.max(creditCardH, debitCardH);
			binding.creditCard.setMinimumHeight(max);
			binding.debitCard.setMinimumHeight(max);
		}
	}

	/**
	 * Calls savePeriod whenever the fragment leaves the foreground, as the navigation handlers do
	 * before replacing it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		viewModel.savePeriod();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
