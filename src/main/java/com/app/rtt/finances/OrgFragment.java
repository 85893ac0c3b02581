/*
 * Shows an organization's billing and contact details in a form, lets the user edit and save them,
 * and offers a request for electronic document flow. onCreateView wires everything: the company
 * LiveData of an activity-scoped FinanceViewModel fills the fields through setCompanyData, and
 * Save copies the fields back into that same Company object through setNewCompanyData before
 * handing it to saveCompanyInfo. The save-result observer either reports an error or, when
 * document flow is chosen and not yet requested, opens a bottom sheet that composes an email;
 * sendToLauncher sets the view model's send flag when the mail app returns. Invoice and act
 * buttons open DocFragment for the current period, and a network check gates every load and save.
 */
package com.app.rtt.finances;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.OrgFragmentLayoutBinding;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;

public class OrgFragment extends Fragment {
    private View mView;
    private SharedPreferences preferences;
    private OrgFragmentLayoutBinding binding;
    private FinanceViewModel viewModel;
    private final String Tag = getClass().getName();
    /**
     * Labels for the delivery dropdown. A label's position in this array is the numeric send type
     * stored in Company as a string, so the order must match the stored values: choosing the label
     * at index 1 saves "1".
     */
    private String[] sendTypes;
    /**
     * Registered in a field initializer so registration happens before the fragment is created, as
     * registerForActivityResult requires. The callback ignores the result code, so returning from
     * the mail app in any way sets the send flag, and the save observer stops offering the request
     * again.
     */
    private final ActivityResultLauncher<Intent> sendToLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->{
                viewModel.setSendFlag(true);
                new MaterialAlertDialogBuilder(requireActivity())
                .setMessage(getString(R.string.edo_sent_message))
                        .setPositiveButton(com.lorvito.updater.R.string.i_agree_button,null).show();
            });
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = OrgFragmentLayoutBinding.inflate(inflater,container,false);
        mView = binding.getRoot();
        // Scoped to the activity, so the loaded Company and the send flag outlive this view when
        // it is replaced by DocFragment and later recreated.
        viewModel = new ViewModelProvider(requireActivity()).get(FinanceViewModel.class);
        // The string holds markup; LinkMovementMethod makes its links in the checkbox text
        // clickable.
        binding.agreeCheck.setText(Html.fromHtml(getString(R.string.uriki_check_text)));
        binding.agreeCheck.setMovementMethod(new LinkMovementMethod());
        sendTypes = getResources().getStringArray(com.app.rtt.viewer.R.array.send_doc_types);
        binding.sendType.setSimpleItems(sendTypes);
        // Passing false skips filtering, so the dropdown still lists every type; index 0 stays
        // selected until company data arrives.
        binding.sendType.setText(sendTypes[0],false);
        viewModel.getCompanyInfo().observe(getViewLifecycleOwner(), company -> {
            if(company != null)
                setCompanyData(company);
            binding.progress.setVisibility(View.GONE);
        });
        // Send type at index 1 is electronic document flow, which needs the extra EDO block
        binding.sendType.setOnItemClickListener((parent, view, position, id) -> {
            if(position == 1){
                binding.edfLayout.setVisibility(View.VISIBLE);
                // Posted so the scroll runs after the layout pass that gives the newly visible
                // block its height; scrolling at once would stop short of it.
                binding.dataLayout.post(() -> binding.dataLayout.fullScroll(View.FOCUS_DOWN));
            } else
                binding.edfLayout.setVisibility(View.GONE);
        });
        // Without a connection no load is started and the form is swapped for the panel with the
        // repeat button.
        if(CustomTools.haveNetworkConnection(requireContext(),Tag)){
            binding.progress.setVisibility(View.VISIBLE);
            viewModel.loadCompanyInfo();
        } else {
            binding.progress.setVisibility(View.GONE);
            binding.dataLayout.setVisibility(View.GONE);
            binding.noDataLayout.setVisibility(View.VISIBLE);
        }
        // Restores the form before reloading so the observer fills visible fields; failing again
        // just keeps the no-data panel.
        binding.repeatButton.setOnClickListener(view -> {
            if(CustomTools.haveNetworkConnection(requireContext(),Tag)){
                binding.progress.setVisibility(View.VISIBLE);
                binding.noDataLayout.setVisibility(View.GONE);
                binding.dataLayout.setVisibility(View.VISIBLE);
                viewModel.loadCompanyInfo();
            } else {
                binding.dataLayout.setVisibility(View.GONE);
                binding.noDataLayout.setVisibility(View.VISIBLE);
            }
        });
        // The Save button tracks the agreement checkbox. The listener fires only on changes, so
        // the check below sets the starting state, for example when the box is already ticked
        // after state restore.
        binding.agreeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                binding.saveButton.setEnabled(true);
            else
                binding.saveButton.setEnabled(false);
        });
        if(binding.agreeCheck.isChecked())
            binding.saveButton.setEnabled(true);
        else
            binding.saveButton.setEnabled(false);
        // Steps run in order: validate, copy the edits into the Company currently held by the
        // LiveData, hide the keyboard and clear focus, then save. With no Company loaded yet
        // nothing happens. Without a network only a toast appears, but the edits already sit in
        // the Company object.
        binding.saveButton.setOnClickListener(view -> {
           if(checkCorrectData()) {
               if(viewModel.getCompanyInfo().getValue() != null) {
                   setNewCompanyData(viewModel.getCompanyInfo().getValue());
                   Commons.hideKeyboard(requireActivity());
                   View v = requireActivity().getCurrentFocus();
                   if(v != null)
                       v.clearFocus();
                   if(CustomTools.haveNetworkConnection(requireContext(),Tag)){
                       binding.progress.setVisibility(View.VISIBLE);
                       viewModel.saveCompanyInfo(viewModel.getCompanyInfo().getValue());
                   } else
                       CustomTools.ShowToast(requireContext(),getString(R.string.no_internet));
               }
           }
        });
        // Each watcher clears its field's error once the text is not blank; errors are only set by
        // checkFieldCorrectInput.
        setTextWatcher(binding.orgNameEdit,binding.orgNameLayout);
        setTextWatcher(binding.directorNameEdit,binding.directorNameLayout);
        setTextWatcher(binding.jobTitleEdit,binding.jobTitleLayout);
        setTextWatcher(binding.innEdit,binding.innLayout);
        setTextWatcher(binding.emailEdit,binding.emailLayout);
        setTextWatcher(binding.indexEdit,binding.indexLayout);
        setTextWatcher(binding.cityEdit,binding.cityLayout);
        setTextWatcher(binding.streetEdit,binding.streetLayout);
        setTextWatcher(binding.houseEdit,binding.houseLayout);
        setTextWatcher(binding.bankEdit,binding.bankLayout);
        setTextWatcher(binding.rsEdit,binding.rsLayout);
        setTextWatcher(binding.bikEdit,binding.bikLayout);
        // Owned by the view, so this observer goes away with it, and a result already held when
        // the view is created is not shown again. The progress bar is hidden for every emitted
        // value, including null.
        final Object staleResult = viewModel.getSaveCompanyData().getValue();
        viewModel.getSaveCompanyData().observe(getViewLifecycleOwner(), result -> {
            // Result codes: -1 is shown as a network error, 1000 as success, and any other value
            // is turned into a message by Commons.parseFinanceError. The identity check against
            // staleResult skips a result saved before this view existed.
            if(result != null && result != staleResult){
                if(result.result == -1)
                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.error_title)
                            .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(getString(R.string.save_company_error,getString(R.string.no_internet)))
                            .setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null).show();
                else if(result.result == 1000) {
                    // Recovers the chosen index from the dropdown text; if the text matches no
                    // label, type stays 0.
                    int type = 0;
                    if(sendTypes != null){
                        for (int i = 0; i < sendTypes.length; i++) {
                            if(binding.sendType.getText().toString().equals(sendTypes[i])) {
                                type = i;
                                break;
                            }
                        }
                    }
                    // Offer to request electronic document flow if it was chosen and not requested yet
                    if(type == 1 && viewModel.getCompanyInfo().getValue() != null &&
                            viewModel.getCompanyInfo().getValue().getSendOriginalStatus().equals("0") && !viewModel.isSendFlag()) {
                        // Shown only when type 1 is chosen, a Company is loaded, its send status
                        // is "0" and the send flag is not set; in every other success case a toast
                        // appears instead.
                        new MaterialAlertDialogBuilder(requireActivity())
                                .setTitle(R.string.send_eod_title)
                                .setMessage(getString(R.string.edo_hint) + "\n\n" + getString(R.string.edo_hint_dialog))
                                .setPositiveButton(R.string.begin_button, (dialogInterface, i) -> {
                                    // A new sheet is built each time. Skipping the collapsed state
                                    // with an expanded start means the sheet opens fully and
                                    // dismisses straight from there.
                                    BottomSheetDialog dialog = new BottomSheetDialog(requireActivity());
                                    dialog.setContentView(R.layout.edo_dialog_layout);
                                    BottomSheetBehavior<?> sheetBehavior = dialog.getBehavior();
                                    sheetBehavior.setSkipCollapsed(true);
                                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    // These views come from edo_dialog_layout after
                                    // setContentView, so each id used here must exist in that
                                    // layout.
                                    Button sendButton = dialog.findViewById(R.id.send_button);
                                    TextInputEditText edoNameEdit = dialog.findViewById(R.id.edo_name_edit);
                                    TextInputEditText edoEdit = dialog.findViewById(R.id.edo_edit);
                                    TextInputLayout edoNameLayout = dialog.findViewById(R.id.edo_name_layout);
                                    TextInputLayout edoLayout = dialog.findViewById(R.id.edo_layout);
                                    edoNameEdit.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            // Clears the name error as soon as some non-blank text
                                            // is typed; erasing the text again does not bring the
                                            // error back.
                                            if(!edoNameEdit.getText().toString().trim().isEmpty()) {
                                                edoNameLayout.setErrorEnabled(false);
                                                edoNameLayout.setError("");
                                            }
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {

                                        }
                                    });
                                    edoEdit.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            // Same rule as the name field: the error only clears
                                            // here and is set again only by the send button.
                                            if(!edoEdit.getText().toString().trim().isEmpty()) {
                                                edoLayout.setErrorEnabled(false);
                                                edoLayout.setError("");
                                            }
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {

                                        }
                                    });
                                    sendButton.setOnClickListener(view12 -> {
                                        // Both fields are checked without stopping early, so both
                                        // errors can show at once; the sheet stays open while
                                        // either field is blank.
                                        boolean err = false;
                                        if(edoNameEdit.getText().toString().trim().isEmpty()){
                                            edoNameLayout.setError(getString(R.string.field_required));
                                            edoNameLayout.setErrorEnabled(true);
                                            err = true;
                                        }
                                        if(edoEdit.getText().toString().trim().isEmpty()){
                                            edoLayout.setError(getString(R.string.field_required));
                                            edoLayout.setErrorEnabled(true);
                                            err = true;
                                        }
                                        if(!err){
                                            dialog.dismiss();
                                            // ACTION_SENDTO with a bare mailto: URI limits the
                                            // choice to email apps. The body is filled from the
                                            // format string with the organization name, INN, the
                                            // document flow ID and then the name from the sheet,
                                            // in that order.
                                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                            emailIntent.setData(Uri.parse("mailto:"));
                                            String[] recipients = {"accounting@vendor.example"};
                                            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.edo_title));
                                            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.edo_mail_message,
                                                    binding.orgNameEdit.getText().toString(),
                                                    binding.innEdit.getText().toString(),
                                                    edoEdit.getText().toString(),
                                                    edoNameEdit.getText().toString()));
                                            // Launching through sendToLauncher is what ties the
                                            // return from the mail app to the send flag and the
                                            // confirmation message.
                                            Intent chooser = Intent.createChooser(emailIntent, "");
                                            sendToLauncher.launch(chooser);
                                        }
                                    });
                                    dialog.show();
                                }).setNegativeButton(com.lorvito.updater.R.string.cancel, null).show();
                    } else
                        CustomTools.ShowToast(requireContext(), getString(R.string.ready_button));
                }
                else
                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.error)
                            .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(getString(R.string.save_company_error,Commons.parseFinanceError(requireContext(),result.result)))
                            .setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null).show();
            }
            binding.progress.setVisibility(View.GONE);
        });
        // Mode 1 opens the invoice view. savePeriod runs before getFinancePeriod is read, so the
        // argument carries the current period. Replace plus addToBackStack lets Back return here,
        // and the recreated view loads company info again.
        binding.invoiceButton.setOnClickListener(view -> {
            viewModel.savePeriod();
            DocFragment docFragment = new DocFragment();
            Bundle bundle = new Bundle();
            bundle.putString("month",viewModel.getFinancePeriod());
            bundle.putInt("mode",1);
            docFragment.setArguments(bundle);
            FragmentManager manager = requireActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.frame_layout,docFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        });
        // Same as the invoice button but with mode 0 for the act.
        binding.actButton.setOnClickListener(view -> {
            viewModel.savePeriod();
            DocFragment docFragment = new DocFragment();
            Bundle bundle = new Bundle();
            bundle.putString("month",viewModel.getFinancePeriod());
            bundle.putInt("mode",0);
            docFragment.setArguments(bundle);
            FragmentManager manager = requireActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.frame_layout,docFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        });
        // The last account response is cached as JSON under a key built from the login, for
        // example "last_req_abc" for login "abc". An empty cache keeps every field visible. For
        // any country other than "ru", the OKPO and OGRN fields are hidden.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        String login = preferences.getString("pref_lgt_login","");
        String data = preferences.getString("last_req_" + login,"");
        if(!data.isEmpty()) {
            Gson gson = new Gson();
            Connection.Account account = gson.fromJson(data, Connection.Account.class);
            if(account != null && !account.getCountry().equals("ru")) {
                binding.okpoLayout.setVisibility(View.GONE);
                binding.ogrnLayout.setVisibility(View.GONE);
            }
        }
        return mView;
    }

    // Stops at the first empty required field
    private boolean checkCorrectData(){
        // Only these eleven fields are required; KPP, OGRN, OKPO, phone, region, office,
        // correspondent account and BIK may be left blank. The first blank field gets the error
        // and the focus.
        return checkFieldCorrectInput(binding.orgNameEdit,binding.orgNameLayout)
                && checkFieldCorrectInput(binding.directorNameEdit,binding.directorNameLayout)
                && checkFieldCorrectInput(binding.jobTitleEdit,binding.jobTitleLayout)
                && checkFieldCorrectInput(binding.innEdit,binding.innLayout)
                && checkFieldCorrectInput(binding.emailEdit,binding.emailLayout)
                && checkFieldCorrectInput(binding.indexEdit,binding.indexLayout)
                && checkFieldCorrectInput(binding.cityEdit,binding.cityLayout)
                && checkFieldCorrectInput(binding.streetEdit,binding.streetLayout)
                && checkFieldCorrectInput(binding.houseEdit,binding.houseLayout)
                && checkFieldCorrectInput(binding.bankEdit,binding.bankLayout)
                && checkFieldCorrectInput(binding.rsEdit,binding.rsLayout);
    }

    /**
     * Attaches a watcher that turns off the layout's error display once the field holds non-blank
     * text.
     */
    private void setTextWatcher(TextInputEditText edit, TextInputLayout layout){
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!edit.getText().toString().trim().isEmpty()) {
                    layout.setErrorEnabled(false);
                    layout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Trimming makes whitespace-only input count as empty. On failure the field shows the required
     * message and takes focus, so the user sees where to type.
     */
    private boolean checkFieldCorrectInput(TextInputEditText edit, TextInputLayout layout){
        if(edit.getText().toString().trim().isEmpty()){
            layout.setError(getString(com.app.rtt.viewer.R.string.field_required));
            layout.setErrorEnabled(true);
            edit.requestFocus();
            return false;
        } else
            return true;
    }

    /**
     * Changes the passed Company in place rather than building a new one. Since the caller passes
     * the LiveData's current value, the loaded Company holds the edits before saving, without
     * notifying observers. Text is stored untrimmed, and the send type is stored as its index, for
     * example "1".
     */
    private void setNewCompanyData(Company company){
        if(company!= null){
            company.setCompanyName(binding.orgNameEdit.getText().toString());
            company.setDirectorName(binding.directorNameEdit.getText().toString());
            company.setJobTitle(binding.jobTitleEdit.getText().toString());
            company.setInn(binding.innEdit.getText().toString());
            company.setKpp(binding.kppEdit.getText().toString());
            company.setOgrn(binding.ogrnEdit.getText().toString());
            company.setOkpo(binding.okpoEdit.getText().toString());
            company.setPhone(binding.phoneEdit.getText().toString());
            company.setEmail(binding.emailEdit.getText().toString());
            company.setZip(binding.indexEdit.getText().toString());
            company.setRegion(binding.regionEdit.getText().toString());
            company.setCity(binding.cityEdit.getText().toString());
            company.setStreet(binding.streetEdit.getText().toString());
            company.setHouse(binding.houseEdit.getText().toString());
            company.setOffice(binding.officeEdit.getText().toString());
            company.setBank(binding.bankEdit.getText().toString());
            company.setBankAccount(binding.rsEdit.getText().toString());
            company.setCorrAccount(binding.ksEdit.getText().toString());
            company.setBik(binding.bikEdit.getText().toString());
            int type = 0;
            if(sendTypes != null){
                for (int i = 0; i < sendTypes.length; i++) {
                    if(binding.sendType.getText().toString().equals(sendTypes[i])) {
                        type = i;
                        break;
                    }
                }
            }
            company.setSendOriginal(String.valueOf(type));
        }
    }

    /**
     * Reverses setNewCompanyData: every field is set from the Company, and the stored send type
     * chooses the dropdown label.
     */
    private void setCompanyData(Company company){
        if(company != null){
            binding.orgNameEdit.setText(company.getCompanyName());
            binding.directorNameEdit.setText(company.getDirectorName());
            binding.jobTitleEdit.setText(company.getJobTitle());
            binding.innEdit.setText(company.getInn());
            binding.kppEdit.setText(company.getKpp());
            binding.ogrnEdit.setText(company.getOgrn());
            binding.okpoEdit.setText(company.getOkpo());
            binding.phoneEdit.setText(company.getPhone());
            binding.emailEdit.setText(company.getEmail());
            binding.indexEdit.setText(company.getZip());
            binding.regionEdit.setText(company.getRegion());
            binding.cityEdit.setText(company.getCity());
            binding.streetEdit.setText(company.getStreet());
            binding.houseEdit.setText(company.getHouse());
            binding.officeEdit.setText(company.getOffice());
            binding.bankEdit.setText(company.getBank());
            binding.rsEdit.setText(company.getBankAccount());
            binding.ksEdit.setText(company.getCorrAccount());
            binding.bikEdit.setText(company.getBik());
            int type = 0;
            if(sendTypes != null){
                try {
                    // An empty or non-numeric value falls back to type 0, so "abc" shows the first
                    // label and only logs the exception.
                    if(!company.getSendOriginal().isEmpty())
                        type = Integer.parseInt(company.getSendOriginal());
                    else
                        type = 0;
                } catch (NumberFormatException e){
                    e.printStackTrace();
                    type = 0;
                }
                binding.sendType.setText(sendTypes[type],false);
                // Type 1 shows the document flow block with status text: "1" shows the sent
                // message, "0" the hint, and any other status leaves the text as it was. Here the
                // block is only shown, never hidden.
                if(type == 1) {
                    binding.edfLayout.setVisibility(View.VISIBLE);
                    if (company.getSendOriginalStatus().equals("1"))
                        binding.statusEdoText.setText(getString(R.string.edo_sended));
                    else if (company.getSendOriginalStatus().equals("0"))
                        binding.statusEdoText.setText(getString(R.string.edo_hint));
                }
            }
        }
    }
}
