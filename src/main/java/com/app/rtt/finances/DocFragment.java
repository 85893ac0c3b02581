/*
 * Shows one month of finance documents in a list: acts, invoices or certificates, picked by the
 * "mode" argument. The data is loaded through an activity-scoped FinanceViewModel. onCreateView
 * chooses the period, wires the buttons, the month picker, the paging scroll listener and the one
 * LiveData observer for the mode, then starts the first load. The period is kept in the view
 * model, so each upload method reads it from there and the picker writes it there before loading.
 * The scroll listener sets the view model's isLoading flag and the mode's observer clears it. When
 * the adapter builds a PDF it can start a storage permission or folder-picking flow through a
 * single result launcher.
 */
package com.app.rtt.finances;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.CreditFragmentLayoutBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DocFragment extends Fragment {

    /**
     * Mode values read from the "mode" argument. onCreateView treats 0 as acts, 1 as invoices, and
     * any other value, not only 2, as certificates.
     */
    public static final int ACT_MODE = 0;
    public static final int INVOICE_MODE = 1;
    public static final int CERTIFICATE_MODE = 2;

    /**
     * Log tag holding the full class name, also passed to the network check.
     */
    private final String Tag = this.getClass().getName();
    private  CreditFragmentLayoutBinding binding;
    private FinanceViewModel viewModel;
    private View mView;
    private InvoiceAdapter adapter;
    /**
     * Stays acts when no arguments are given, because getInt is only called when the bundle
     * exists.
     */
    private int mode = ACT_MODE;
    private String month = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because the upload methods and the observers change its views after this
        // method returns.
        binding = CreditFragmentLayoutBinding.inflate(inflater, container, false);
        mView = binding.getRoot();
        // Scoped to the activity, so the period and the loaded data are shared with other
        // fragments of that activity and outlive this fragment's view.
        viewModel = new ViewModelProvider(requireActivity()).get(FinanceViewModel.class);
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when the key is missing, which selects acts.
            mode = args.getInt("mode");
            month = args.getString("month");
        }
        binding.paymentsRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // Registered with the view lifecycle owner, so the callback is removed with the view; back
        // pops the fragment back stack.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Logger.i(Tag, "handleOnBackPressed", false);
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Period priority: a period already in the view model wins, then the "month" argument,
        // then the current UTC month.
        if(!viewModel.getFinancePeriod().isEmpty()) {
            binding.dateButton.setText(viewModel.getFinancePeriod());
        }else if(args != null && args.containsKey("month")){
            try {
                binding.dateButton.setText(args.getString("month"));
            }catch(Exception e){
            }
        }else{
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Calendar.MONTH counts from zero, so one is added and values below 10 get a leading
            // zero: index 2 becomes "03" and index 11 becomes "12", after the year and a dash.
            binding.dateButton.setText((calendar.get(Calendar.YEAR) + "-" + ((calendar.get(Calendar.MONTH) + 1) < 10 ? "0" + (calendar.get(Calendar.MONTH) + 1) : (calendar.get(Calendar.MONTH) + 1))));
        }
        // Written back because every upload method reads the period from the view model, not from
        // the button text.
        viewModel.setFinancePeriod(binding.dateButton.getText().toString());
        // The update button passes true as the update flag; the picker, the reload button and the
        // first load pass false.
        binding.updateButton.setOnClickListener(v -> {
            if (mode == ACT_MODE) {
                uploadActs(true);
            } else if (mode == INVOICE_MODE) {
                uploadInvoces(true);
            } else {
                uploadCertificates(true);
            }
        });
        // INVISIBLE rather than GONE keeps the space these buttons take in the layout.
        binding.saveButton.setVisibility(View.INVISIBLE);
        binding.filterButton.setVisibility(View.INVISIBLE);


        // On the code 1000 a toast is shown and invoices are reloaded with the update flag set.
        // Any other code is turned into text by Commons.parseFinanceError and shown in a dialog.
        viewModel.getDeleteInvoiceResult().observe(getViewLifecycleOwner(), result -> {
            if (result == 1000) {
                CustomTools.ShowToast(requireActivity(), getString(R.string.delete_invoice_complete));
                uploadInvoces(true);
            } else {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.error)
                        .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(getString(R.string.delete_invoice_error, Commons.parseFinanceError(requireContext(), result)))
                        .setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
                        .show();
            }
        });
        binding.dateButton.setOnClickListener(v -> {

            // The calendar gives the picker its defaults and its year range, from twenty years
            // back up to the current UTC year.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(requireActivity(),
                    (selectedMonth, selectedYear) -> {
                        // The picker reports a month that counts from zero and it is padded as
                        // above, so 8 becomes "09". The period is stored before the upload so the
                        // load reads the new value.
                        viewModel.setFinancePeriod(selectedYear + "-" + ((selectedMonth + 1) < 10 ? "0" + (selectedMonth + 1) : (selectedMonth + 1)));
                        binding.dateButton.setText(viewModel.getFinancePeriod());
                        if (mode == ACT_MODE) {
                            uploadActs(false);
                        } else if (mode == INVOICE_MODE) {
                            uploadInvoces(false);
                        } else {
                            uploadCertificates(false);
                        }
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH));
            int year = calendar.get(Calendar.YEAR);
            // This local shadows the month field.
            int month = calendar.get(Calendar.MONTH);

            // The button text is split on "-": part 0 is the year and part 1 the shown month,
            // counting from one. If a part is missing or not a number, the current UTC value set
            // above is kept.
            try {
                year = Integer.parseInt(binding.dateButton.getText().toString().split("-")[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                month = Integer.parseInt(binding.dateButton.getText().toString().split("-")[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A shown month of "09" parses to 9 and is passed as 8, because the picker counts
            // months from zero.
            builder.setActivatedMonth(month-1)
                    .setMinYear(calendar.get(Calendar.YEAR) - 20)
                    .setActivatedYear(year)
                    .setMaxYear(calendar.get(Calendar.YEAR))
                    .setTitle(getString(R.string.select_month))
                    .setMonthRange(Calendar.JANUARY, Calendar.DECEMBER);
            builder.build().show();
        });
        // Paging: once the last invoice row is fully visible, the first invoice does not report
        // its month as loaded, and the last invoice's page is below its page count, the next page
        // is requested. isLoading blocks repeat requests while scrolling continues. Only invoices
        // come in pages; acts and certificates come whole for the month, so only the invoice
        // list asks for more.
        binding.paymentsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast relies on the LinearLayoutManager set near the top of onCreateView.
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The flag is cleared by the mode's observer when its next result is delivered, so
                // paging resumes only after a load finishes.
                if (viewModel.getPaymentsData().getValue() != null && !viewModel.isLoading) {
                    if (mode == INVOICE_MODE && viewModel.getInvoicesData().getValue() != null && (viewModel.getInvoicesData().getValue()).invoices.size() != 0) {
                        // findLastCompletelyVisibleItemPosition returns -1 when no row is fully
                        // visible, which cannot match here because the list was checked to be
                        // non-empty.
                        if (manager != null && manager.findLastCompletelyVisibleItemPosition() == (viewModel.getInvoicesData().getValue()).invoices.size() - 1) {
                            ArrayList<Invoice> invoices = viewModel.getInvoicesData().getValue().invoices;
                            // The paging state comes from the items themselves: the first item's
                            // month flag, and the last item's page and page count. Page 2 of 5
                            // asks for more; page 5 of 5 does not.
                            if (!invoices.get(0).isMonthLoaded() && invoices.get(invoices.size() - 1).getPage() < invoices.get(invoices.size() - 1).getPages()) {
                                if (CustomTools.haveNetworkConnection(requireActivity(), Tag)) {
                                    if (mode == ACT_MODE) {
                                        uploadActs(false);
                                    } else if (mode == INVOICE_MODE) {
                                        uploadInvoces(false);
                                    } else {
                                        uploadCertificates(false);
                                    }
                                    // Set only when a request was actually sent.
                                    viewModel.isLoading = true;
                                } else {
                                    // When offline, a Snackbar reports the failure and the flag
                                    // stays clear, so a later scroll can try again.
                                    Snackbar.make(binding.mainContainer, R.string.load_journal_error, Snackbar.LENGTH_LONG)
                                            .show();
                                    viewModel.isLoading = false;
                                }
                            }
                        }
                    }
                }
            }
        });

        // Each mode sets its own action bar title and observes only its own LiveData; onPause
        // replaces the title.
        if (mode == ACT_MODE) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(R.string.finance_acts);
            // Each emission builds a new adapter from the delivered list instead of adding to the
            // old one.
            viewModel.getActsData().observe(getViewLifecycleOwner(), result -> {
                if (result != null) {
                    // The code 1000 shows the list, 0 shows nothing new, and any other code opens
                    // an error dialog. A null result only clears the loading state.
                    if (result.result == 1000) {
                        if (result.acts.size() != 0) {
                            binding.noDataText.setVisibility(View.GONE);
                            // InvoiceAdapter has one constructor per document type, told apart by
                            // argument order: acts use (list, mode, viewModel, activity), invoices
                            // use (activity, list, mode, viewModel) and certificates use (list,
                            // mode, activity, viewModel).
                            adapter = new InvoiceAdapter(result.acts, mode, viewModel, requireActivity());
                            // The adapter shows the progress bar while it builds a PDF and asks
                            // for storage access through setPermissions when it needs it.
                            adapter.setOnPdfCreate(new InvoiceAdapter.OnPdfCreate() {
                                @Override
                                public void onStart() {
                                    binding.progress.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onFinish() {
                                    binding.progress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onPermissionRequired() {
                                    setPermissions();
                                }
                            });
                            binding.paymentsRecyclerView.setAdapter(adapter);
                        } else {
                            // An empty adapter replaces the old one so rows from an earlier month
                            // do not stay on screen.
                            binding.noDataText.setVisibility(View.VISIBLE);
                            adapter = new InvoiceAdapter(new ArrayList<Act>(), mode, viewModel, requireActivity());
                            binding.paymentsRecyclerView.setAdapter(adapter);
                        }
                    } else if (result.result != 0) {
                        new MaterialAlertDialogBuilder(requireActivity())
                                .setTitle(R.string.error)
                                .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                                .setMessage(getString(R.string.invoice_error, Commons.parseFinanceError(requireContext(), result.result)))
                                .setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
                                .show();
                    }
                }
                // Cleared after every emission, errors and null included, so a failed load does
                // not leave paging blocked.
                viewModel.isLoading = false;
                binding.progress.setVisibility(View.GONE);
            });
        } else if (mode == INVOICE_MODE){
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(R.string.finance_invoice);
            // Handled like the acts branch; this is the list the scroll listener pages.
            viewModel.getInvoicesData().observe(getViewLifecycleOwner(), result -> {
                if (result != null) {
                    if (result.result == 1000) {
                        if (result.invoices.size() != 0) {
                            binding.noDataText.setVisibility(View.GONE);
                            adapter = new InvoiceAdapter(requireActivity(), result.invoices, mode, viewModel);
                            adapter.setOnPdfCreate(new InvoiceAdapter.OnPdfCreate() {
                                @Override
                                public void onStart() {
                                    binding.progress.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onFinish() {
                                    binding.progress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onPermissionRequired() {
                                    setPermissions();
                                }
                            });
                            binding.paymentsRecyclerView.setAdapter(adapter);
                        } else {
                            binding.noDataText.setVisibility(View.VISIBLE);
                            adapter = new InvoiceAdapter(requireActivity(), new ArrayList<Invoice>(), mode, viewModel);
                            binding.paymentsRecyclerView.setAdapter(adapter);
                        }
                    } else if (result.result != 0) {
                        new MaterialAlertDialogBuilder(requireActivity())
                                .setTitle(R.string.error)
                                .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                                .setMessage(getString(R.string.invoice_error, Commons.parseFinanceError(requireContext(), result.result)))
                                .setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
                                .show();
                    }
                }
                viewModel.isLoading = false;
                binding.progress.setVisibility(View.GONE);
            });
        }else{
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(R.string.finance_cert);
            // Handled like the acts branch, with the certificate constructor of the adapter.
            viewModel.getCertificatesData().observe(getViewLifecycleOwner(), result -> {
                if (result != null) {
                    if (result.result == 1000) {
                        if (result.certificates.size() != 0) {
                            binding.noDataText.setVisibility(View.GONE);
                            adapter = new InvoiceAdapter(result.certificates, mode, requireActivity(), viewModel);
                            adapter.setOnPdfCreate(new InvoiceAdapter.OnPdfCreate() {
                                @Override
                                public void onStart() {
                                    binding.progress.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onFinish() {
                                    binding.progress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onPermissionRequired() {
                                    setPermissions();
                                }
                            });
                            binding.paymentsRecyclerView.setAdapter(adapter);
                        } else {
                            binding.noDataText.setVisibility(View.VISIBLE);
                            adapter = new InvoiceAdapter(new ArrayList<Certificate>(), mode, requireActivity(), viewModel);
                            binding.paymentsRecyclerView.setAdapter(adapter);
                        }
                    } else if (result.result != 0) {
                        new MaterialAlertDialogBuilder(requireActivity())
                                .setTitle(R.string.error)
                                .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                                .setMessage(getString(R.string.invoice_error, Commons.parseFinanceError(requireContext(), result.result)))
                                .setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
                                .show();
                    }
                }
                viewModel.isLoading = false;
                binding.progress.setVisibility(View.GONE);
            });
        }
        // The first load starts with the update flag off, once the observer for the mode is in
        // place.
        if (mode == ACT_MODE) {
            uploadActs(false);
        } else if (mode == INVOICE_MODE){
            uploadInvoces(false);
        }else{
            uploadCertificates(false);
        }
        return mView;
    }

    /**
     * Created in a field initializer because registerForActivityResult must be called before the
     * fragment is created. The same launcher serves both the folder picker and the permission
     * screen.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent>
            showAppFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {

                // Only the folder-picking path is handled: the result must be OK and
                // FileUtils.isNewApiRequired must be true. Results from the permission screen,
                // which is launched only when that check is false, have no effect here.
                if (result.getResultCode() == Activity.RESULT_OK && FileUtils.isNewApiRequired()) {
                    // There are no request codes
                    Uri resultUri = null;
                    if (result.getData() != null) {
                        resultUri = result.getData().getData();
                    }
                    if (resultUri != null) {
                        // The picked tree URI is saved under "app_folder_tree", the same key that
                        // checkAppFolder passes to the folder dialog. A failed save shows a toast.
                        if (!FileUtils.writeStorageFolder(requireActivity(),
                                resultUri, "app_folder_tree")) {
                            CustomTools.ShowToast(requireActivity(), getString(R.string.param_save_error));
                        }
                    }
                }
            });

    /**
     * Called by the adapter when a PDF needs storage. Where FileUtils.isNewApiRequired is true,
     * the user is asked to pick an app folder. Otherwise, if write permission is not granted,
     * PermissionActivity is opened for WRITE_EXTERNAL_STORAGE.
     */
    private void setPermissions(){
        Commons.checkWritePermission(requireContext(), (requestCode, permitted) -> {
            if (FileUtils.isNewApiRequired())
                checkAppFolder(showAppFolderLauncher);
            else {
                if (!permitted) {
                    Intent intent = PermissionActivity.getIntent(requireContext(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    // getIntent may return null, and then nothing is launched.
                    if (intent != null)
                        showAppFolderLauncher.launch(intent);
                }
            }
        });
    }

    /**
     * Supplies the dialog theme, background and warning icon to CustomTools.setAppFoldersDialog
     * and returns its result unchanged.
     */
    private boolean showAppFolderDialog(String folderPreferece, String dialogMessage,
                                        androidx.activity.result.ActivityResultLauncher<Intent> request,
                                        CustomTools.OnFolderSelectListener listener) {

        return CustomTools.setAppFoldersDialog(requireActivity(), folderPreferece,
                dialogMessage, com.lib.logger.R.style.Theme_AppCompat_Dialog,
                R.drawable.dlg_background, com.lorvito.updater.R.drawable.ic_warning_dialog, request, listener );
    }

    /**
     * Returns the negation of the dialog call's result; setPermissions ignores the returned value.
     * Declining or cancelling the dialog shows a toast, while accepting adds nothing here.
     */
    private boolean checkAppFolder(androidx.activity.result.ActivityResultLauncher<Intent> request){
        return !showAppFolderDialog("app_folder_tree",
                getString(R.string.api31_app_folder_message), request,
                new CustomTools.OnFolderSelectListener() {
                    @Override
                    public void onPositivButtonClick() {

                    }

                    @Override
                    public void onNegativeButtonClick() {
                        CustomTools.ShowToast(requireActivity(), getString(R.string.send_not_permission));
                    }

                    @Override
                    public void onCancelDialog() {
                        CustomTools.ShowToast(requireActivity(), getString(R.string.send_not_permission));
                    }
                });
    }

    /**
     * When online, it shows the progress bar and the list, hides the no-data and offline views,
     * and asks the view model for invoices of the stored period; the observer hides the progress
     * bar when data arrives. When offline, it puts in an empty adapter, hides the list and shows
     * the offline layout.
     */
    private void uploadInvoces(boolean update) {
        if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
            binding.progress.setVisibility(View.VISIBLE);
            binding.noDataText.setVisibility(View.GONE);
            binding.loadLastLayout.setVisibility(View.GONE);
            binding.paymentsRecyclerView.setVisibility(View.VISIBLE);
            viewModel.loadInvoice(viewModel.getFinancePeriod(), update);
        } else {
            binding.progress.setVisibility(View.GONE);
            binding.noDataText.setVisibility(View.GONE);
            binding.noInternetText.setText(R.string.no_internet);
            binding.reloadButton.setText(R.string.repeat_now);
            adapter = new InvoiceAdapter(requireActivity(), new ArrayList<Invoice>(), mode, viewModel);
            binding.paymentsRecyclerView.setAdapter(adapter);
            binding.paymentsRecyclerView.setVisibility(View.GONE);
            // The reload button calls this method again, so the network is checked anew, and the
            // offline layout stays until a check succeeds.
            binding.reloadButton.setOnClickListener(v -> uploadInvoces(false));
            binding.loadLastLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same flow as uploadInvoces, for acts, using the act constructor of the adapter.
     */
    private void uploadActs(boolean update) {
        if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
            binding.progress.setVisibility(View.VISIBLE);
            binding.noDataText.setVisibility(View.GONE);
            binding.loadLastLayout.setVisibility(View.GONE);
            binding.paymentsRecyclerView.setVisibility(View.VISIBLE);
            viewModel.loadActs(viewModel.getFinancePeriod(), update);
        } else {
            binding.progress.setVisibility(View.GONE);
            binding.noDataText.setVisibility(View.GONE);
            binding.noInternetText.setText(R.string.no_internet);
            binding.reloadButton.setText(R.string.repeat_now);
            adapter = new InvoiceAdapter(new ArrayList<Act>(), mode, viewModel, requireActivity());
            binding.paymentsRecyclerView.setAdapter(adapter);
            binding.paymentsRecyclerView.setVisibility(View.GONE);
            binding.reloadButton.setOnClickListener(v -> uploadActs(false));
            binding.loadLastLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same flow as uploadInvoces, for certificates, using the certificate constructor of the
     * adapter.
     */
    private void uploadCertificates(boolean update) {
        if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
            binding.progress.setVisibility(View.VISIBLE);
            binding.noDataText.setVisibility(View.GONE);
            binding.loadLastLayout.setVisibility(View.GONE);
            binding.paymentsRecyclerView.setVisibility(View.VISIBLE);
            viewModel.loadCertificates(viewModel.getFinancePeriod(), update);
        } else {
            binding.progress.setVisibility(View.GONE);
            binding.noDataText.setVisibility(View.GONE);
            binding.noInternetText.setText(R.string.no_internet);
            binding.reloadButton.setText(R.string.repeat_now);
            adapter = new InvoiceAdapter(new ArrayList<Certificate>(), mode, requireActivity(), viewModel);
            binding.paymentsRecyclerView.setAdapter(adapter);
            binding.paymentsRecyclerView.setVisibility(View.GONE);
            binding.reloadButton.setOnClickListener(v -> uploadCertificates(false));
            binding.loadLastLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Replaces the per-mode title set in onCreateView with the organisation profile title.
        // Like onCreateView, it expects an AppCompatActivity host that has an action bar.
        super.onPause();
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(getString(R.string.profile_org));
    }

    /**
     * Asks the view model to restore its period before detaching. The list observers belong to
     * the view and go with it.
     */
    @Override
    public void onDetach() {
        // The view model is activity-scoped, so what restorePeriod leaves in the period is what
        // the next fragment reading it sees, including a new instance of this fragment choosing
        // its period in onCreateView.
        viewModel.restorePeriod();
        super.onDetach();
    }
}
