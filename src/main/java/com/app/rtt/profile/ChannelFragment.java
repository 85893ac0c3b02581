/*
 * Shows the user's notification channels (email, phone, telegram, viber, vk, max) and lets the
 * user set, change or clear each one through the activity-scoped ProfileViewModel. onCreateView
 * binds the views, fills the labels with setValues and wires the buttons; each save button goes
 * through setChannel, which checks the cached channelData before calling viewModel.setChannel with
 * an action string. onViewCreated observes three LiveData: progress, the channel list (cached in
 * channelData and redisplayed when its result is 1000), and the per-action result, which is
 * handled by action name and then reset to null. Bot buttons open external apps through
 * reauth_activityLauncher, whose callback reloads the channels when the user comes back, and
 * setInsets keeps the focused field above the keyboard.
 */
package com.app.rtt.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

public class ChannelFragment extends Fragment {

	/**
	 * Log tag, also passed to every haveNetworkConnection call.
	 */
	private final String Tag = "ChannelFragment";
	/**
	 * Obtained with the activity as owner, so this fragment shares the instance with anything else
	 * scoped to the same activity.
	 */
	private ProfileViewModel viewModel;

	private View mView;
	private NestedScrollView channels_nestedscrollview;
	private TextInputLayout mailLayout;
	private TextInputEditText mailEdit;
	private Button mailButton;
	private TextInputLayout phoneLayout;
	private TextInputEditText phoneEdit;
	private Button phoneButton;
	private TextInputLayout confirmPhoneLayout;
	private TextInputEditText confirmPhoneEdit;
	private Button confirmPhoneButton;
	private TextInputLayout telegramLayout;
	private TextInputEditText telegramEdit;
	private Button telegramButton;
	private TextInputLayout viberLayout;
	private TextInputEditText viberEdit;
	private Button viberButton;
	private TextInputLayout vkLayout;
	private TextInputEditText vkEdit;
	private Button vkButton;

	private TextInputLayout maxLayout;
	private TextInputEditText maxEdit;
	private Button maxButton;
	private TextView maxText;
	private TextView maxBotButton;
	private TextView maxHint;

	private TextView mailText;
	private TextView phoneText;
	private TextView telegramText;
	private TextView viberText;
	private TextView vkText;
	private TextView viberBotButton;
	private TextView telegramBotButton;
	private TextView vkBotButton;
	private TextView vkGroupButton;
	private ProgressBar progressBar;

	private LinearLayout confirmLayout;
	/**
	 * Last snapshot delivered by the channels observer, kept even when its result is an error
	 * code. It is null until the first delivery; while null, setValues shows placeholders and
	 * setChannel skips its duplicate check. A result of -1 marks a failed load and 1000 a
	 * successful one.
	 */
	private ProfileViewModel.Channels channelData = null;
	private static final int REQUEST_CHANNEL_REAUTH = 1000;
	/**
	 * Assigned at the end of onCreateView; the click lambdas read this field only when clicked, by
	 * which time it is set.
	 */
	private ActivityResultLauncher<Intent> reauth_activityLauncher;
	private SharedPreferences preferences;
	private TextView telegramHint;
	private TextView viberHint;
	private TextView vkHint;

	/**
	 * Scroll task posted by the insets listener, kept so a newer insets pass or onDestroyView can
	 * cancel it before it runs.
	 */
	private Runnable pendingScrollRunnable;


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		Commons.initLocale(requireContext());
		mView = inflater.inflate(R.layout.channel_fragment_layout, container, false);

		preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
		// Scoped to the activity rather than the fragment, so the channel data survives this
		// fragment's view being recreated.
		viewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);

		RelativeLayout rootView = mView.findViewById(R.id.channel_fragment_layout_root);
		channels_nestedscrollview = mView.findViewById(R.id.channels_nestedscrollview);
		// Must come after channels_nestedscrollview is assigned, since the listener is attached to
		// that view.
		setInsets();

		mailLayout = mView.findViewById(R.id.email_layout);
		mailEdit = mView.findViewById(R.id.email_edit);
		mailButton = mView.findViewById(R.id.email_button);
		phoneLayout = mView.findViewById(R.id.phone_layout);
		phoneEdit = mView.findViewById(R.id.phone_edit);
		phoneButton = mView.findViewById(R.id.phone_button);
		confirmPhoneLayout = mView.findViewById(R.id.code_layout);
		confirmPhoneEdit = mView.findViewById(R.id.code_edit);
		confirmPhoneButton = mView.findViewById(R.id.phone_code_button);
		telegramLayout = mView.findViewById(R.id.telegram_layout);
		telegramEdit = mView.findViewById(R.id.telegram_edit);
		telegramButton = mView.findViewById(R.id.telegram_button);
		viberLayout = mView.findViewById(R.id.viber_layout);
		viberEdit = mView.findViewById(R.id.viber_edit);
		viberButton = mView.findViewById(R.id.viber_button);
		vkLayout = mView.findViewById(R.id.vk_layout);
		vkEdit = mView.findViewById(R.id.vk_edit);
		vkButton = mView.findViewById(R.id.vk_button);
		maxLayout = mView.findViewById(R.id.max_layout);
		maxEdit = mView.findViewById(R.id.max_edit);
		maxButton = mView.findViewById(R.id.max_button);

		mailText = mView.findViewById(R.id.email_text);
		phoneText = mView.findViewById(R.id.phone_text);
		telegramText = mView.findViewById(R.id.telegram_text);
		viberText = mView.findViewById(R.id.viber_text);
		vkText = mView.findViewById(R.id.vk_text);
		maxText = mView.findViewById(R.id.max_text);

		viberBotButton = mView.findViewById(R.id.viber_bot_button);
		telegramBotButton = mView.findViewById(R.id.telegram_bot_button);
		vkBotButton = mView.findViewById(R.id.vk_bot_button);
		vkGroupButton = mView.findViewById(R.id.vk_group_button);
		maxBotButton = mView.findViewById(R.id.max_bot_button);

		// The progress bar id comes from the updater library's R class, not this app's.
		progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);
		confirmLayout = mView.findViewById(R.id.confirm_layout);
		telegramHint = mView.findViewById(R.id.telegram_hint);
		viberHint = mView.findViewById(R.id.viber_hint);
		vkHint = mView.findViewById(R.id.vk_hint);
		maxHint = mView.findViewById(R.id.max_hint);

		// On a fresh fragment channelData is still null, so this shows "not defined" labels and
		// "set" buttons; the channels observer calls it again once data arrives.
		setValues();

		// Any edit clears the error that the save button's validation may have put on the layout.
		mailEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mailLayout.setError("");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		mailButton.setOnClickListener(view -> {
			if (mailEdit.getText().toString().trim().length() == 0) {
				mailLayout.setError(getString(R.string.add_param_id_error));
				return;
			}
			if (mailEdit.getText().toString().contains("@") && mailEdit.getText().toString().contains(".")) {
				if(CustomTools.haveNetworkConnection(requireContext(), Tag))
					setChannel(mailEdit, "setemail");
				else
					CustomTools.ShowToast(requireContext(),getString(R.string.no_internet));
			}else
				mailLayout.setError(getString(R.string.incorrect_format_error));
		});

		phoneEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				phoneLayout.setError("");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Phone has no format check beyond being non-blank; focus is cleared first so the keyboard
		// does not stay on this field while the request runs.
		phoneButton.setOnClickListener(view -> {
			if (phoneEdit.getText().toString().trim().length() == 0) {
				phoneLayout.setError(getString(R.string.add_param_id_error));
				return;
			}
				if(CustomTools.haveNetworkConnection(requireContext(), Tag))
				{
					phoneEdit.clearFocus();
					setChannel(phoneEdit, "setphone");
				}
				else
					CustomTools.ShowToast(requireContext(),getString(R.string.no_internet));
		});

		// The SMS code goes straight to the view model with action "checkphone", bypassing
		// setChannel's failed-load, duplicate and empty checks; the reply is handled in the
		// "checkphone" branch of the result observer.
		confirmPhoneButton.setOnClickListener(view -> {
			if (confirmPhoneEdit.getText().toString().trim().length() == 0) {
				confirmPhoneLayout.setError(getString(R.string.add_param_id_error));
				return;
			}

			if(CustomTools.haveNetworkConnection(requireContext(), Tag))
			{
				progressBar.setVisibility(View.VISIBLE);
				confirmPhoneEdit.clearFocus();
				viewModel.setChannel(confirmPhoneEdit.getText().toString(), "checkphone");
			}
			else
				CustomTools.ShowToast(requireContext(),getString(R.string.no_internet));
		});

		telegramEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				telegramLayout.setError("");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// The telegram, max, viber and vk buttons do no local validation, so empty text reaches
		// setChannel, which then asks whether to clear the channel.
		telegramButton.setOnClickListener(view -> setChannel(telegramEdit, "settelegram"));

		maxEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				maxLayout.setError("");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		maxButton.setOnClickListener(view -> setChannel(maxEdit, "setmax"));

		viberEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				viberLayout.setError("");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		viberButton.setOnClickListener(view -> setChannel(viberEdit, "setviber"));

		vkEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				vkLayout.setError("");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		vkButton.setOnClickListener(view -> setChannel(vkEdit, "setvk"));

		// The Done key on every field only hides the keyboard and does not submit; returning true
		// marks the action as consumed.
		mailEdit.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId==EditorInfo.IME_ACTION_DONE){
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});

		confirmPhoneEdit.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId==EditorInfo.IME_ACTION_DONE){
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});

		telegramEdit.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId==EditorInfo.IME_ACTION_DONE){
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});

		maxEdit.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId==EditorInfo.IME_ACTION_DONE){
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});

		viberEdit.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId==EditorInfo.IME_ACTION_DONE){
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});

		vkEdit.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId==EditorInfo.IME_ACTION_DONE){
				Commons.hideKeyboard(requireActivity());
				return true;
			}
			return false;
		});

		// Tries the app-scheme link first; if launching throws, it retries with a web link, and
		// only if that also throws does it show the open-error toast. Going through
		// reauth_activityLauncher means the channels reload when the user returns.
		telegramBotButton.setOnClickListener(view -> {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=GPSMonitoring_bot"));
				reauth_activityLauncher.launch(i);
			} catch (Exception e) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.telegram.me/GPSMonitoring_bot"));
				try {
					reauth_activityLauncher.launch(i);
				} catch (Exception e1) {
					CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
				}
			}
		});

		// Same two-step pattern as the telegram button, both attempts going through the launcher
		// so returning reloads the channels.
		maxBotButton.setOnClickListener(view -> {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://max.ru/id7804522730_bot"));
				reauth_activityLauncher.launch(i);
			} catch (Exception e) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://max.ru/id7804522730_bot"));
				try {
					reauth_activityLauncher.launch(i);
				} catch (Exception e1) {
					CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
				}
			}
		});

		// Single attempt with no web fallback; a failure is printed and reported with a toast.
		viberBotButton.setOnClickListener(view -> {
			Intent viberIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("viber://pa?chatURI=livegpsbot"));
			try {
				reauth_activityLauncher.launch(viberIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
				CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
			}
		});

		vkBotButton.setOnClickListener(view -> {
			Intent vkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/im?media=&sel=-46855306"));

			try {
				reauth_activityLauncher.launch(vkIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
				CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
			}
		});

		// Uses startActivity rather than the launcher, so returning from this link does not
		// trigger a channel reload.
		vkGroupButton.setOnClickListener(view -> {
			try {
				Intent vkIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(WebApi.getSocialUrl(requireContext(), 0)));
				startActivity(vkIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
				CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
			}
		});

		reauth_activityLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Channels are reloaded whenever the launched app returns, whatever its result
					// code or data, and only when a network connection is present.
					Logger.v(Tag, "Reload channels on ReAuth", false);
					// Without a connection nothing reloads and the progress bar is left as it was.
					if (viewModel != null && CustomTools.haveNetworkConnection(requireContext(), Tag)) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
						viewModel.loadChannels();
					}
				}
		);
		return mView;
	}

	/**
	 * Guards run in this order and each one that fires ends the call: a failed last load (-1)
	 * offers a retry dialog that reloads the channels; a successful load whose stored value equals
	 * the typed text warns that the channel is already set or already empty; blank text for any
	 * channel other than email or phone asks to confirm clearing; otherwise the value is sent.
	 * Example: telegram stored as "", field left empty, result 1000, so "" equals "" and the
	 * "channel is empty" dialog shows, never reaching the clear prompt.
	 */
	private void setChannel(TextInputEditText channelEdit, String action) {
		Logger.i(Tag, "setChannel", false);
		if(channelData != null && channelData.getResult() == -1) {
			MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
			dialog.setTitle(R.string.error)
				.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
				.setMessage(R.string.load_channels_error1)
				.setPositiveButton(R.string.retry, (dialog1, which) -> {
					progressBar.setVisibility(View.VISIBLE);
					viewModel.loadChannels();
				})
				.setNegativeButton(R.string.close, null)
				.show();
			return;
		}
		// Stays "" when channelData is null or the action matches no case.
		String oldName = "";
		if(channelData != null) {
			switch(action) {
				case "setemail":
					oldName = channelData.getEmail();
					break;
				case "setphone":
					oldName = channelData.getPhone();
					break;
				case "settelegram":
					oldName = channelData.getTelegram();
					break;
				case "setviber":
					oldName = channelData.getViber();
					break;
				case "setvk":
					oldName = channelData.getVk();
					break;
				case "setmax":
					oldName = channelData.getMax();
					break;
			}
		}
		// Exact, untrimmed comparison: "abc " typed against stored "abc" does not count as a
		// duplicate.
		if(channelData != null && channelData.getResult() == 1000 && channelEdit.getText().toString().equals(oldName))
		{
			MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
			dialog.setTitle(com.lorvito.updater.R.string.warning_title)
				.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
				.setMessage(oldName.length() != 0 ? R.string.channel_alredy_enable : R.string.channel_is_empty)
				.setPositiveButton(R.string.close, (dialog1, which) -> {})
				.show();
			return;
		}
		// Blankness is tested on trimmed text, but the untrimmed text is what gets sent once the
		// user confirms.
		if (channelEdit.getText().toString().trim().length() == 0 && !action.equals("setemail") && !action.equals("setphone")) {
			MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
			dialog.setTitle(com.lorvito.updater.R.string.warning_title)
					.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
					.setMessage(R.string.clear_channel_message)
					.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog1, which) -> {
						// Connectivity is checked when the user confirms, not when the dialog
						// opens.
						if(CustomTools.haveNetworkConnection(requireContext(), Tag))
						{
							progressBar.setVisibility(View.VISIBLE);
							viewModel.setChannel(channelEdit.getText().toString(), action);
						}
						else
							CustomTools.ShowToast(requireContext(),getString(R.string.no_internet));
					})
					.setNegativeButton(R.string.no, null);
				dialog.show();
			return;
		}
		if(CustomTools.haveNetworkConnection(requireContext(), Tag))
		{
			// The progress bar shown here is hidden by the channel result observer when the reply
			// arrives.
			progressBar.setVisibility(View.VISIBLE);
			viewModel.setChannel(channelEdit.getText().toString(), action);
		}
		else
			CustomTools.ShowToast(requireContext(),getString(R.string.no_internet));
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Logger.i(Tag, "onViewCreated", false);

		// Only shows the bar; hiding is left to the channels and channel result observers.
		viewModel.getProgress().observe(getViewLifecycleOwner(), inProgress -> {
			if (inProgress) {
				progressBar.setVisibility(View.VISIBLE);
			}
		});

		// The snapshot is cached whatever its result. A -1 result shows nothing here and is
		// surfaced later by setChannel; 1000 refreshes the labels; any other code shows an error
		// built from getChannelError. The progress bar is hidden in every case, including a null
		// value.
		viewModel.getChannels().observe(getViewLifecycleOwner(), channels -> {
			if(channels != null) {
				channelData = channels;
				if (channels.getResult() != -1) {
					if (channels.getResult() == 1000) {
						setValues();
					} else {
						MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
						dialog.setTitle(R.string.error)
								.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
								.setMessage(getString(R.string.load_channels_error, ProfileViewModel.getChannelError(requireContext(), channels.getResult())))
								.setPositiveButton(R.string.close, null)
								.show();
					}
				}
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		});

		// Dispatches on the action string the request was sent with; each branch treats 1000 as
		// success. Actions not listed are ignored, but the value is still reset and the progress
		// bar hidden.
		viewModel.getChannelResult().observe(getViewLifecycleOwner(), result -> {
			if (result != null) {
				int state = result.getResult();
				Logger.v(Tag, "Get channel result excecuted.", false);
				switch (result.getAction()) {
					case "setemail":
						if (state == 1000) {
							Commons.hideKeyboard(requireActivity());
							mailEdit.setText("");
							mailEdit.clearFocus();
							MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
							dialog.setTitle(R.string.channel_title)
									.setIcon(com.lorvito.updater.R.drawable.ic_complete)
									.setMessage(R.string.email_change_success)
									.setPositiveButton(R.string.ok, null)
									.show();
						} else {
							MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
							dialog.setTitle(R.string.error)
									.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
									.setMessage(ProfileViewModel.getChannelError(requireContext(), state))
									.setPositiveButton(R.string.close, null)
									.show();
						}
						break;
					case "setphone":
						if (state == 1000) {
							// Success for "setphone" means a code was sent, so the confirmation
							// row is shown and focused for the "checkphone" step.
							confirmLayout.setVisibility(View.VISIBLE);
							confirmPhoneEdit.requestFocus();

							// A paid-SMS status of 1 shows the next-SMS notice and 2 shows the
							// SMS-payment notice; any other value shows neither.
							if(viewModel.getPaidSmsStatus() == 1) {
								MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
								dialog.setTitle(com.lorvito.updater.R.string.warning_title)
										.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
										.setMessage(R.string.next_sms_pay_text)
										.setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
										.show();
							}
							if(viewModel.getPaidSmsStatus() == 2) {
								MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
								dialog.setTitle(com.lorvito.updater.R.string.warning_title)
										.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
										.setMessage(R.string.sms_pay_text)
										.setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
										.show();
							}
						} else {
							MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
							dialog.setTitle(R.string.error)
									.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
									.setMessage(ProfileViewModel.getChannelError(requireContext(), state))
									.setPositiveButton(R.string.close, null)
									.show();
						}
						break;
					case "checkphone":
						if (state == 1000) {
							Commons.hideKeyboard(requireActivity());
							// After a confirmed code both phone fields are emptied and the
							// confirmation row is hidden again, returning the form to its first
							// step.
							phoneEdit.setText("");
							confirmPhoneEdit.setText("");
							confirmPhoneEdit.clearFocus();
							confirmLayout.setVisibility(View.GONE);
							MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
							dialog.setTitle(R.string.channel_title)
									.setIcon(com.lorvito.updater.R.drawable.ic_complete)
									.setMessage(R.string.telegram_change_success)
									.setPositiveButton(R.string.ok, null)
									.show();
						} else {
							MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
							dialog.setTitle(R.string.error)
									.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
									.setMessage(ProfileViewModel.getChannelError(requireContext(), state))
									.setPositiveButton(R.string.close, null)
									.show();
						}
						break;
					case "settelegram":
						if (state == 1000) {
							Commons.hideKeyboard(requireActivity());
							telegramEdit.setText("");
							telegramEdit.clearFocus();
							MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
							dialog.setTitle(R.string.channel_title)
									.setIcon(com.lorvito.updater.R.drawable.ic_complete)
									.setMessage(R.string.telegram_change_success)
									.setPositiveButton(R.string.ok, null)
									.show();
						} else {
							MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
							dialog.setTitle(R.string.error)
									.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
									.setMessage(ProfileViewModel.getChannelError(requireContext(), state))
									.setPositiveButton(R.string.close, null)
									.show();
						}
						break;
					case "setmax":
						if (state == 1000) {
							Commons.hideKeyboard(requireActivity());
							maxEdit.setText("");
							maxEdit.clearFocus();
							MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
							dialog.setTitle(R.string.channel_title)
									.setIcon(com.lorvito.updater.R.drawable.ic_complete)
									.setMessage(R.string.telegram_change_success)
									.setPositiveButton(R.string.ok, null)
									.show();
						} else {
							MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
							dialog.setTitle(R.string.error)
									.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
									.setMessage(ProfileViewModel.getChannelError(requireContext(), state))
									.setPositiveButton(R.string.close, null)
									.show();
						}
						break;
					// For viber and vk, success only clears and unfocuses the field; no dialog is
					// shown either on success or on failure.
					case "setviber":
						if (state == 1000) {
							Commons.hideKeyboard(requireActivity());
							viberEdit.setText("");
							viberEdit.clearFocus();
						}
						break;
					case "setvk":
						if (state == 1000) {
							Commons.hideKeyboard(requireActivity());
							vkEdit.setText("");
							vkEdit.clearFocus();
						}
						break;
				}
				// Resetting to null keeps a later subscriber, such as a recreated view, from
				// handling the same result again. The null value re-triggers this observer, which
				// then only hides the progress bar.
				viewModel.getChannelResult().setValue(null);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	private String getChannelValue(String value) {
		return " "+(value.trim().length() == 0 ? getString(R.string.channel_not_defined) : value);
	}

	/**
	 * A non-blank stored value labels the button as "change"; a blank one labels it as "set".
	 */
	private void setButtonText(String value, Button button) {
		if(value.trim().length() != 0)
			button.setText(R.string.change_button);
		else
			button.setText(R.string.set_channel_button);
	}

	/**
	 * Fills the six labels and buttons from channelData, or placeholders when it is null. Each bot
	 * hint has three states: stored value non-empty with status 0 shows the "enable" hint, empty
	 * value shows the base hint, and non-empty with any other status shows the "active" hint.
	 */
	private void setValues() {
		Logger.i(Tag, "setValues", false);
		if(channelData != null) {
			mailText.setText(getString(R.string.email_channel_label) + getChannelValue(channelData.getEmail()));
			phoneText.setText(getString(R.string.phone_channel_label) + getChannelValue(channelData.getPhone()));
			telegramText.setText(getString(R.string.telegram_channel_label) + getChannelValue(channelData.getTelegram()));
			viberText.setText(getString(R.string.viber_channel_label) + getChannelValue(channelData.getViber()));
			vkText.setText(getString(R.string.vk_channel_label) + getChannelValue(channelData.getVk()));
			maxText.setText(getString(R.string.max_channel_label) + getChannelValue(channelData.getMax()));

			setButtonText(channelData.getEmail(), mailButton);
			setButtonText(channelData.getPhone(), phoneButton);
			setButtonText(channelData.getTelegram(), telegramButton);
			setButtonText(channelData.getViber(), viberButton);
			setButtonText(channelData.getVk(), vkButton);
			setButtonText(channelData.getMax(), maxButton);

			// These hint checks use length without trimming, unlike getChannelValue, so a value of
			// spaces counts as set here while its label shows not-defined.
			if(channelData.getTelegram().length() != 0 && channelData.getTelegramStatus() == 0)
				telegramHint.setText(R.string.telegram_bot_hint_enable);
			else if(channelData.getTelegram().length() == 0)
				telegramHint.setText(R.string.telegram_bot_hint);
			else
				telegramHint.setText(R.string.telegram_bot_hint_active);

			if(channelData.getMax().length() != 0 && channelData.getMaxStatus() == 0)
				maxHint.setText(R.string.max_bot_hint_enable);
			else if(channelData.getMax().length() == 0)
				maxHint.setText(R.string.max_bot_hint);
			else
				maxHint.setText(R.string.max_bot_hint_active);

			if(channelData.getViber().length() != 0 && channelData.getViberStatus() == 0)
				viberHint.setText(R.string.viber_bot_hint_enable);
			else if(channelData.getViber().length() == 0)
				viberHint.setText(R.string.viber_bot_hint);
			else
				viberHint.setText(R.string.viber_bot_hint_active);

			// Made visible on every pass so the group button comes back if vk stops being active;
			// only the active branch hides it.
			vkGroupButton.setVisibility(View.VISIBLE);
			if(channelData.getVk().length() != 0 && channelData.getVkStatus() == 0)
				vkHint.setText(R.string.vk_bot_hint_enable);
			else if(channelData.getVk().length() == 0)
				vkHint.setText(R.string.vk_bot_hint);
			else {
				vkHint.setText(R.string.vk_bot_hint_active);
				vkGroupButton.setVisibility(View.GONE);
			}
		} else {
			// Passing "" makes each label show the not-defined text.
			mailText.setText(getString(R.string.email_channel_label) + getChannelValue(""));
			phoneText.setText(getString(R.string.phone_channel_label) + getChannelValue(""));
			telegramText.setText(getString(R.string.telegram_channel_label) + getChannelValue(""));
			viberText.setText(getString(R.string.viber_channel_label) + getChannelValue(""));
			vkText.setText(getString(R.string.vk_channel_label) + getChannelValue(""));
			maxText.setText(getString(R.string.max_channel_label) + getChannelValue(""));

			mailButton.setText(R.string.set_channel_button);
			phoneButton.setText(R.string.set_channel_button);
			telegramButton.setText(R.string.set_channel_button);
			viberButton.setText(R.string.set_channel_button);
			vkButton.setText(R.string.set_channel_button);
			maxButton.setText(R.string.set_channel_button);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.i(Tag, "onPause", false);

		// Hide keyboard
		Activity activity = requireActivity();
		if (activity != null) {
			Commons.hideKeyboard(activity);
			// Clear focus from all fields
			View focusedView = activity.getCurrentFocus();
			if (focusedView != null) {
				focusedView.clearFocus();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels a scroll still queued on the old view so it cannot run after that view is
		// destroyed.
		if (channels_nestedscrollview != null && pendingScrollRunnable != null)
			channels_nestedscrollview.removeCallbacks(pendingScrollRunnable);
		pendingScrollRunnable = null;
		super.onDestroyView();
	}

	/**
	 * Sets the scroll view's bottom padding to the keyboard height so content can scroll above it;
	 * when the keyboard hides, the inset is 0 and the padding is restored to 0. Any queued scroll
	 * is cancelled first, so only the latest insets pass can scroll, and the insets are returned
	 * unconsumed.
	 */
	private void setInsets() {
		ViewCompat.setOnApplyWindowInsetsListener(channels_nestedscrollview, (v, insets) -> {
			Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
			int imeHeight = imeInsets.bottom;
			Logger.i(Tag, "setInsets imeHeight = " + imeHeight, false);
			v.setPadding(
					v.getPaddingLeft(),
					v.getPaddingTop(),
					v.getPaddingRight(),
					imeInsets.bottom
			);

			// Скролл только когда видна клавиатура.
			Logger.i(Tag, "focus on " + v.findFocus(), false);
			if (pendingScrollRunnable != null) {
				v.removeCallbacks(pendingScrollRunnable);
				pendingScrollRunnable = null;
			}

			boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

			if (imeVisible && imeHeight > 0) {
				Logger.i(Tag, "if imeHeight > 0", false);
				// The task clears its own reference first, then rechecks attachment because the
				// view or the focused field may detach between post and run.
				pendingScrollRunnable = () -> {
					pendingScrollRunnable = null;
					if (!ViewCompat.isAttachedToWindow(v)) return;
					View focusedView = v.findFocus();
					if (focusedView == null || !ViewCompat.isAttachedToWindow(focusedView)) return;
					scrollToField((NestedScrollView) v, focusedView, imeHeight);
				};
				// Posted rather than run directly so it runs on a later pass of the message queue,
				// after this insets call returns.
				v.post(pendingScrollRunnable);
			}

			return insets;
		});
	}

	/**
	 * Scrolls only downward: it compares the focused field's bottom on screen with the root height
	 * minus the keyboard height. Example: root 2000 px, keyboard 800 px gives 1200 visible; a
	 * field bottom at 1300 with density 2.75 gives 44 px padding, so dy = 1300 - 1200 + 44 = 144.
	 * A field already above 1200 leaves dy at 0 and nothing scrolls.
	 */
	private void scrollToField(NestedScrollView scrollView, View focusedView, int imeHeight) {
		if (scrollView == null || focusedView == null) return;
		if (!ViewCompat.isAttachedToWindow(scrollView) || !ViewCompat.isAttachedToWindow(focusedView)) return;
		Logger.i(Tag, "scrollToField", false);
		int[] location = new int[2];
		focusedView.getLocationOnScreen(location);
		int focusedViewBottom = location[1] + focusedView.getHeight();
		
		View rootView = scrollView.getRootView();
		int displayHeight = rootView.getHeight();
		int visibleHeight = displayHeight - imeHeight;
		float density = scrollView.getResources().getDisplayMetrics().density;
		// 16 dp converted to pixels with the fraction truncated, leaving a gap between the field
		// and the keyboard top.
		int paddingPx = (int) (16 * density);

		int dy = 0;
		if (focusedViewBottom > visibleHeight) {
			dy = focusedViewBottom - visibleHeight + paddingPx;
		} else {
			int focusedViewHeight = focusedView.getHeight();
		}
		Logger.i(Tag, "dy = " + dy, false);
		if (dy != 0) {
			scrollView.smoothScrollBy(0, dy);
		}
	}
}
