/*
 * Shows and manages the shareable links of one device, in one of two modes picked by the "mode"
 * argument. In tracker-link mode, links come from a LinkViewModel that is observed in
 * onActivityCreated. They are added or edited through EditLinkActivity and deleted on the server
 * by the LinkDeleteTask thread, whose result is applied on the main thread. In external-link mode,
 * links live as Gson JSON under the "ext_links" preference and are edited through
 * EditExtLinkActivity. The link codes of shown links are kept in selectedTrackers and written as a
 * semicolon-joined string under "checked_items". The RecyclerView adapter binds linkList, runs
 * multi-select through selectedItems and isSelectMode, and offers share, copy, delete and QR
 * actions on each row.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TrackerLinkFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TrackerLinkFragment extends Fragment {
    /**
     * Logging tag for every Logger call in this class, including those in the static
     * generateQrCode overloads, so it must stay static.
     */
    private static final String Tag = "TrackerLink";
    /**
     * Root view inflated in onCreateView; it is also the anchor view for the snackbars shown by
     * showSnackBar and the buffer-read branch of the observer.
     */
    private View mView;
    /**
     * Device key read from the fragment arguments; it is passed to EditLinkActivity, to the
     * LinkViewModel factory and to every LinkDeleteTask.
     */
    private String imei;
    private String link_prefix;
    private static final String link_suffix = ".html";
    /**
     * Modes of LinkDeleteTask: PACKAGE_DELETE sends every row marked in selectedItems as one
     * comma-joined request, and SINGLE_DELETE sends the one code handed to the task.
     */
    private final int PACKAGE_DELETE              = 1;
    private final int SINGLE_DELETE               = 0;
    //request codes
    private final int ADD_REQUEST        		  = 100;
    private static final int SHARE_REQUEST        = 101;
    //link types
    public static final int MODE_TRACKER_LINK     = 0;
    public static final int MODE_EXTERNAL_LINK    = 1;

    /**
     * Overwritten in onCreateView from the arguments; Bundle.getInt returns 0 for a missing key,
     * which is also MODE_TRACKER_LINK.
     */
    private int fragmentType = MODE_TRACKER_LINK;
    private ImageButton updateButton, addButton, deleteButton;
    private TextView noItemText, noparamsText;
    private Button refreshButton;
    /**
     * The same list instance is handed to LinkRecyclerAdapter, so every add, remove or clear here
     * must be followed by notifyDataSetChanged for the rows to match.
     */
    private ArrayList<Link> linkList;
    private RecyclerView recyclerView;
    /**
     * True while at least one row is selected; it switches a card click from opening the editor to
     * toggling selection, and is reset whenever selectedItems becomes empty.
     */
    private boolean isSelectMode = false;
    private ProgressBar progressBar;
    private LinkRecyclerAdapter linkAdapter;
    private LinkViewModel mViewModel;
    /**
     * Row selection keyed by adapter position; removals shift positions, so it is cleared after
     * each bulk delete and when select mode is left by the add or update buttons.
     */
    private SparseBooleanArray selectedItems;
    private LinkDeleteTask linkDeleteTask;
    private LinearLayout noitemLayout;
    private SharedPreferences preferences;
    /**
     * Link codes, as produced by Commons.getLinkCode, of the links whose shown flag is set;
     * getSelected serialises it for the "checked_items" preference.
     */
    private ArrayList<String> selectedTrackers;
    /**
     * MediaStore URI string of the QR image stored by shareLink; ShareRequestLauncher deletes that
     * image after the share chooser returns.
     */
    private String pathofBmp = "";
    private int ADD_REQUEST1 = 101;
    private boolean onClick = false;

    /**
     * Result of EditLinkActivity for both add and edit; on RESULT_OK it reloads through the update
     * button's click handler, which needs a network connection, and then shows the saved-data
     * snackbar.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    updateButton.callOnClick();
                    showSnackBar();
                }
            });

    /**
     * Result of EditExtLinkActivity; on RESULT_OK the list is rebuilt from the "ext_links"
     * preference instead of from the result intent, then the optional "code" extra decides whether
     * that link joins the shown set.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher1 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // Cleared before parsing so the stored JSON replaces the list instead of being
                    // appended to the old rows.
                    linkList.clear();
                    String links = preferences.getString("ext_links", "");
                    if (links.length() != 0) {
                        Gson gson = new Gson();
                        linkList.addAll(gson.fromJson(links, new TypeToken<ArrayList<Link>>() {
                        }.getType()));
                        linkAdapter.notifyDataSetChanged();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        noitemLayout.setVisibility(View.GONE);
                    } else {
                        noitemLayout.setVisibility(View.VISIBLE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                    // A non-empty "code" extra names a link to be shown: it is added to
                    // selectedTrackers while there is room, or else the matching link is switched
                    // back to not shown.
                    if (result.getData() != null && result.getData().getExtras().containsKey("code")) {
                        String code = result.getData().getExtras().getString("code");
                        if (code.length() != 0) {
                            // Without a stored login and password the limit stays 1; otherwise it
                            // comes from DeviceActivity.getTrackerLimit. Example: limit 1 with one
                            // code already selected gives 1 < 1 false, so the link is saved with
                            // shown=false.
                            int limit = 1;
                            if (!preferences.getString("pref_lgt_login", "").equals("") || !preferences.getString("pref_lgt_passwd", "").equals("")) {
                               limit = ((DeviceActivity) getActivity()).getTrackerLimit();
                            }
                            if (selectedTrackers.size() < limit) {
                                addSelected(code);
                                preferences.edit().putString("checked_items", getSelected()).commit();
                            } else {
                                // Only the first link whose getLinkCode matches the returned code
                                // is changed, and the whole list is written back to "ext_links" so
                                // the hidden state persists.
                                for (Link link : linkList) {
                                    if (Commons.getLinkCode(link.getCode()).equals(code)) {
                                        link.setShown(false);
                                        preferences.edit().putString("ext_links", new Gson().toJson(linkList)).commit();
                                        linkAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            });

    /**
     * Runs when the chooser closes, whatever its result; the stored QR image is deleted one second
     * later through the content resolver.
     */
    private final ActivityResultLauncher<Intent> ShareRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (pathofBmp.length() != 0) {
                new Handler().postDelayed(() -> {
                    getActivity().getContentResolver().delete(Uri.parse(pathofBmp), null, null);
                }, 1000);
            }
        });

    /**
     * Fragments are recreated by the framework through this no-argument constructor, so all inputs
     * travel in the arguments set by newInstance.
     */
    public TrackerLinkFragment() {
        // Required empty public constructor
    }

    /**
     * Packs imei and mode into the arguments bundle; onCreateView reads them back under the same
     * "imei" and "mode" keys.
     */
    public static TrackerLinkFragment newInstance(String imei, int mode) {
        Logger.i(Tag, "Create instance of fragment", false);
        TrackerLinkFragment fragment = new TrackerLinkFragment();
        Bundle args = new Bundle();
        args.putString("imei", imei);
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments, picks the tracker-selection list for the mode, binds the views and
     * adapter, and wires the refresh, delete, update and add buttons; link loading itself is left
     * to onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.tracker_link_layout, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Must be set before any row is bound, because onBindViewHolder and the row actions build
        // full URLs from it.
        link_prefix = "https://" + WebApi.getMonitoringPlatform(requireContext(), "") + "/dv_";
        selectedItems = new SparseBooleanArray();
        //get arguments
        Bundle extras = getArguments();
        if (extras != null) {
            imei = extras.getString("imei");
            fragmentType = extras.getInt("mode");
        }
        linkList = new ArrayList<>();
        noItemText = mView.findViewById(R.id.noitem_text);
        // External mode shares the selection list held by the hosting DeviceActivity, so the host
        // must be a DeviceActivity; tracker mode only uses a private empty list.
        if (fragmentType == MODE_EXTERNAL_LINK) {
            selectedTrackers = ((DeviceActivity) getActivity()).getSelectedTrackers();
            noItemText.setText(getString(R.string.device_no_link1));
        } else {
            this.selectedTrackers = new ArrayList<>();
        }
        addButton = mView.findViewById(R.id.add_button);
        updateButton = mView.findViewById(com.lorvito.updater.R.id.update_button);
        deleteButton = mView.findViewById(R.id.delete_button);
        noparamsText = mView.findViewById(R.id.no_params_text);
        refreshButton = mView.findViewById(R.id.refresh_button);
        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);
        noitemLayout = mView.findViewById(R.id.no_item_layout);
        recyclerView = mView.findViewById(R.id.link_recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter keeps a reference to linkList rather than a snapshot, which is why every
        // later list change is followed by notifyDataSetChanged.
        linkAdapter = new LinkRecyclerAdapter(getContext(), linkList);
        recyclerView.setAdapter(linkAdapter);

        // The refresh button is only made visible by the observer after a load error or lost
        // connection, so mViewModel exists by the time it can be pressed.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                mViewModel.reload();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i(Tag, "Delete button click", false);
                // The bulk delete works only on rows marked by long click; with none marked it
                // shows a warning toast and stops before the dialog.
                if (selectedItems.size() == 0) {
                    CustomTools.ShowToast(getContext(), getString(R.string.share_link_delete_warning));
                    return;
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle(getString(R.string.block_device_title));
                builder.setMessage(getString(R.string.share_link_delete_package_message));
                builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                    // Tracker links are deleted on the server by a PACKAGE_DELETE task; external
                    // links are removed locally and the preferences rewritten.
                    if (fragmentType == MODE_TRACKER_LINK) {
                        if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            // A null code is passed because PACKAGE_DELETE builds the comma-joined
                            // code list itself from selectedItems in run.
                            linkDeleteTask = new LinkDeleteTask(getContext(), imei, null, PACKAGE_DELETE);
                            linkDeleteTask.start();
                        } else {
                            CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                        }
                    } else {
                        // Walks from the end so each removal leaves the lower positions still to
                        // be visited unchanged. Example: rows 1 and 3 of five selected; removing 3
                        // first keeps row 1 at index 1.
                        for (int i = linkList.size() - 1; i >= 0; i--) {
                            if (selectedItems.get(i)) {
                                // Only shown links have their code in selectedTrackers, so only
                                // those need removing from the selection.
                                if (linkList.get(i).isShown()) {
                                    removeSelected(Commons.getLinkCode(linkList.get(i).getCode()));
                                }
                                linkList.remove(i);
                            }
                        }
                        // An empty list is stored as an empty string, which every reader of
                        // "ext_links" treats as no links and shows the empty layout instead of
                        // parsing.
                        preferences.edit().putString("ext_links", linkList.size() != 0 ? new Gson().toJson(linkList) : "").commit();
                        // Written after the loop so "checked_items" matches the selection left
                        // once the removed links' codes are gone.
                        preferences.edit().putString("checked_items", getSelected()).commit();
                        selectedItems.clear();
                        isSelectMode = false;
                        linkAdapter.notifyDataSetChanged();
                        if (linkList.size() != 0) {
                            noitemLayout.setVisibility(View.GONE);
                        } else {
                            noitemLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                });
                builder.create().show();
            }
        });

        // Leaves select mode, then reloads through the view model and hides any open snackbar;
        // without a connection it only shows a toast. mViewModel is null in external mode, where
        // this button is hidden.
        updateButton.setOnClickListener(v -> {
            Logger.i(Tag, "Update button click", false);
            if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                if (isSelectMode) {
                    isSelectMode = false;
                    selectedItems.clear();
                    linkAdapter.notifyDataSetChanged();
                }
                if (mViewModel != null) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    mViewModel.reload();
                    Commons.hideSnackBar(mView);
                }
            } else {
                Logger.i(Tag, "No internet connection", false);
                CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
            }

        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i(Tag, "Add button click", false);
                if (isSelectMode) {
                    isSelectMode = false;
                    selectedItems.clear();
                    linkAdapter.notifyDataSetChanged();
                }
                // Mode 0 opens the editor for a new link; a card click passes mode 1 together with
                // the link as JSON for editing.
                int mode = 0;
                if (fragmentType == MODE_TRACKER_LINK) {
                    // A missing "tarid" preference counts as 4; for 4 and 5 a new link may only be
                    // added while the list is empty, otherwise an alert is shown.
                    int tarid = preferences.getInt("tarid", 4);
                    Intent intent = new Intent(getActivity(), EditLinkActivity.class);
                    intent.putExtra("mode", mode);
                    intent.putExtra("imei", imei);
                    // these tariffs allow only one link
                    if ((tarid == 4) || (tarid == 5)) {
                        if (linkList.size() == 0) {
                            AddRequestLauncher.launch(intent);
                        } else {
                            Commons.showAlertDialog(getActivity(), getString(R.string.link_warning_message));
                        }
                    } else {
                        AddRequestLauncher.launch(intent);
                    }
                } else {
                    mode = 0;
                    // Without a stored login and password only one external link is allowed; a
                    // second add attempt shows the demo limit dialog and returns before the editor
                    // opens.
                    if (preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")) {
                        if (linkList.size() != 0) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
                            builder.setTitle(getString(R.string.error));
                            builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                            builder.setMessage(getString(R.string.demo_link_add_limit));
                            builder.setPositiveButton(R.string.close, (dialog, which) -> {
                            });
                            builder.create().show();
                            return;
                        }
                    }
                    Intent intent = new Intent(getActivity(), EditExtLinkActivity.class);
                    intent.putExtra("mode", mode);
                    intent.putExtra("internal", true);
                    AddRequestLauncher1.launch(intent);
                }
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Public reload of external links from "ext_links"; only the empty case touches noitemLayout,
     * so a non-empty result leaves its visibility as it was.
     */
    public void updateLinks() {
        String links = preferences.getString("ext_links", "");
        if (links.length() != 0) {
            Gson gson = new Gson();
            linkList.clear();
            linkList.addAll(gson.fromJson(links, new TypeToken<ArrayList<Link>>() {
            }.getType()));
        } else {
            linkList.clear();
        }
        linkAdapter.notifyDataSetChanged();
        if (linkList.size() == 0) {
            if (noitemLayout != null) {
                noitemLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps codes unique, so adding an already selected code has no effect.
     */
    private void addSelected(String tracker) {
        if (!selectedTrackers.contains(tracker)) {
            selectedTrackers.add(tracker);
        }
    }

    /**
     * Removes every copy of the code, walking backwards so removals do not skip the next entry.
     */
    private void removeSelected(String tracker) {
        for (int i = selectedTrackers.size() - 1; i >= 0; i--) {
            if (selectedTrackers.get(i).equals(tracker)) {
                selectedTrackers.remove(i);
            }
        }
    }

    /**
     * Joins the codes with ";" in list order. Example: ["a", "b"] gives "a;b", and an empty list
     * gives "".
     */
    private String getSelected() {
        String data = "";
        for (String tracker : selectedTrackers) {
            if (data.length() != 0) {
                data += ";";
            }
            data += tracker;
        }
        return data;
    }

    /**
     * Waits 300 ms before showing the snackbar; the isAdded check prevents getString from running
     * after the fragment has been detached in the meantime.
     */
    private void showSnackBar() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                Commons.showSnackBar(mView, getString(R.string.save_data_ok),
                        getString(R.string.close),
                        v -> Commons.hideSnackBar(mView));
            }
        }, 300);
    }

    // Link delete task.
    private class LinkDeleteTask extends Thread {

        /**
         * Context captured when the task is created; it is used for the server call and for toasts
         * and error texts on the main thread.
         */
        private Context context;
        private String imei;
        private String code;
        private int mode;

        public LinkDeleteTask(Context context, String imei, String code, int mode) {
            this.context = context;
            this.imei = imei;
            this.code = code;
            this.mode = mode;
        }

        /**
         * Makes the blocking delete call on this worker thread, then posts the handling of the
         * response to the main looper, since it updates views and the adapter.
         */
        @Override
        public void run() {
            super.run();
            Logger.i(Tag, "Link delete task started", true);
            String res = null;
            if (mode == SINGLE_DELETE) {
                res = Commons.deleteTrackerLink(context, imei, code);
            } else {
                // PACKAGE_DELETE rebuilds code from the selected rows. Example: rows 0 and 2
                // selected with codes "a" and "c" send "a,c".
                code = "";
                for (int i = 0; i < linkList.size(); i++) {
                    if (selectedItems.get(i)) {
                        if (code.length() > 0) {
                            code += ",";
                        }
                        code += linkList.get(i).code;
                    }
                }
                res = Commons.deleteTrackerLink(context, imei, code);
            }
            // Copied into an effectively final local so the main-thread lambda can capture it.
            String finalRes = res;
            new Handler(Looper.getMainLooper()).post(() -> {
                String error = null;
                Logger.i(Tag, "Link delete task result: " + finalRes, true);
                // A null or empty response is reported with the load-timeout toast; any other
                // response is parsed as a JSON array.
                if ((finalRes != null) && (finalRes.length() != 0)) {
                    try {
                        // Only the first object's "result" is read: 1000 counts as success, and
                        // any other value is turned into a message by Commons.getTparamError and
                        // shown in a dialog.
                        JSONArray tparam = new JSONArray(finalRes);
                        JSONObject res12 = tparam.getJSONObject(0);
                        int res1 = res12.getInt("result");
                        if (res1 != 1000) {
                            // The dialog is built only while the activity exists and is not
                            // finishing, because a dialog needs a live window.
                            if ((getActivity() != null) && !getActivity().isFinishing()) {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                                builder.setTitle(getString(R.string.error));
                                builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                error = Commons.getTparamError(context, res1);
                                builder.setMessage(error);
                                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                });
                                builder.create().show();
                            }
                        } else {
                            // SINGLE_DELETE removes only the first row with the deleted code;
                            // PACKAGE_DELETE removes every selected row, walking backwards, then
                            // clears the selection.
                            if (this.mode == SINGLE_DELETE) {
                                for (int i = 0; i < linkList.size(); i++) {
                                    if (linkList.get(i).code.equals(code)) {
                                        linkList.remove(i);
                                        break;
                                    }
                                }
                            } else {
                                for (int i = linkList.size() - 1; i >= 0; i--) {
                                    if (selectedItems.get(i)) {
                                        linkList.remove(i);
                                    }
                                }
                                selectedItems.clear();
                            }
                            linkAdapter.notifyDataSetChanged();
                            // The view model's current list is refilled from linkList so later
                            // reads of the LiveData value match what is on screen; this assumes
                            // the LiveData already holds a list.
                            mViewModel.getLinksData().getValue().clear();
                            mViewModel.getLinksData().getValue().addAll(linkList);
                            showSnackBar();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.e(Tag, "Link delete task error: " + e.getMessage(), true);
                        CustomTools.ShowToast(context, context.getString(R.string.error));
                    }
                } else {
                    CustomTools.ShowToast(context, context.getString(R.string.device_load_timeout_error));
                }
                // Runs for every outcome: the progress bar is hidden, select mode ends, and the
                // empty layout follows the remaining list size.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                isSelectMode = false;
                if (linkList.size() != 0) {
                    noitemLayout.setVisibility(View.GONE);
                } else {
                    noitemLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Runs after onCreateView, so views, preferences and fragmentType are ready. Tracker mode
     * creates a LinkViewModel keyed by imei and observes it; external mode loads "ext_links" once
     * and hides the update button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (fragmentType == MODE_TRACKER_LINK) {
            Logger.i(Tag, "Open for internal links", false);
            // Shown here and hidden at the end of every observer callback, whatever the result
            // code.
            progressBar.setVisibility(View.VISIBLE);
            mViewModel = ViewModelProviders.of(this, new LinkViewModel.LinkViewModelFactory(getActivity().getApplication(), this.imei))
                    .get(LinkViewModel.class);
            // Observed with the view lifecycle owner so updates stop when the view is destroyed;
            // each callback branches on mViewModel.getResult().
            mViewModel.getLinksData().observe(getViewLifecycleOwner(), links -> {
                // RESULT_OK and RESULT_BUFFER_READ both replace linkList with the delivered links;
                // the buffer-read branch also offers a snackbar to update.
                if (mViewModel.getResult() == LinkViewModel.RESULT_OK) {
                    refreshButton.setVisibility(View.GONE);
                    noparamsText.setVisibility(View.GONE);
                    linkList.clear();
                    if (links != null) {
                        linkList.addAll(links);
                    }
                    linkAdapter.notifyDataSetChanged();
                    if (linkList.size() != 0) {
                        noItemText.setText(getString(R.string.device_no_link));
                        noitemLayout.setVisibility(View.GONE);
                    } else {
                        noItemText.setText(getString(R.string.device_no_link));
                        noitemLayout.setVisibility(View.VISIBLE);
                    }
                } else if (mViewModel.getResult() == 2) {
                    // Result code 2 only shows the empty layout; the list and the adapter are left
                    // unchanged.
                    this.noItemText.setText(getString(R.string.device_no_link));
                    noitemLayout.setVisibility(View.VISIBLE);
                } else if (mViewModel.getResult() == LinkViewModel.RESULT_NO_CONNECTION ||
                        mViewModel.getResult() == LinkViewModel.RESULT_ERROR) {
                    refreshButton.setVisibility(View.VISIBLE);
                    noparamsText.setVisibility(View.VISIBLE);
                    // Both the no-connection and the error result show the same text and the
                    // refresh button.
                    noparamsText.setText(getString(R.string.model_list_load_error) + " " + getString(R.string.no_internet));
                } else if (mViewModel.getResult() == LinkViewModel.RESULT_BUFFER_READ) {
                    refreshButton.setVisibility(View.GONE);
                    noparamsText.setVisibility(View.GONE);
                    linkList.clear();
                    if (links != null) {
                        linkList.addAll(links);
                    }
                    linkAdapter.notifyDataSetChanged();
                    if (linkList.size() != 0) {
                        noItemText.setText(getString(R.string.device_no_link));
                        noitemLayout.setVisibility(View.GONE);
                    } else {
                        noItemText.setText(getString(R.string.device_no_link));
                        noitemLayout.setVisibility(View.VISIBLE);
                    }
                    // The snackbar action runs the update button's handler, which checks the
                    // connection and reloads the view model.
                    Commons.showSnackBar(mView, getString(R.string.data_buffer_read),
                            getString(R.string.objs_update_text), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateButton.callOnClick();
                                }
                            });
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            Logger.i(Tag, "Open for external links", false);
            //load links from preferences
            String links = preferences.getString("ext_links", "");
            // Parses the stored JSON into linkList; an empty preference shows the empty layout
            // instead.
            if (links.length() != 0) {
                Gson gson = new Gson();
                linkList.addAll(gson.fromJson(links, new TypeToken<ArrayList<Link>>() {
                }.getType()));
                linkAdapter.notifyDataSetChanged();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                noitemLayout.setVisibility(View.VISIBLE);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            // External links are only stored locally, so there is nothing to update from the
            // server.
            updateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Implementing a Function to Generate QR Code
     */
    public static Bitmap generateQrCode(String myCodeText) throws WriterException {
        // Encodes the text into a 256 by 256 QR matrix with error correction level H, then copies
        // each module into an RGB_565 bitmap as black or white. Example: 256 × 256 pixels at 2
        // bytes each make 131072 bytes.
        Logger.i(Tag, "Qr generating", false);
        int size = 256;
        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // H = 30% damage

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(myCodeText,
                BarcodeFormat.QR_CODE, size, size, hintMap);
        // The bitmap is sized from the matrix width and kept square, because the requested width
        // and height are equal.
        int CodeWidth = bitMatrix.getWidth();
        Bitmap bmp = Bitmap.createBitmap(CodeWidth, CodeWidth, Bitmap.Config.RGB_565);
        for (int i = 0; i < CodeWidth; i++) {
            for (int j = 0; j < CodeWidth; j++) {
                bmp.setPixel(i, j, bitMatrix.get(j, i) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    /**
     * Implementing a Function to Generate QR Code With Selected pixel size
     */
    public static Bitmap generateQrCode(String myCodeText, int size) throws WriterException {
        // Same conversion as the fixed-size overload, but the caller chooses the edge length in
        // pixels.
        Logger.i(Tag, "Qr generating", false);
        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // H = 30% damage

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(myCodeText,
                BarcodeFormat.QR_CODE, size, size, hintMap);
        int CodeWidth = bitMatrix.getWidth();
        Bitmap bmp = Bitmap.createBitmap(CodeWidth, CodeWidth, Bitmap.Config.RGB_565);
        for (int i = 0; i < CodeWidth; i++) {
            for (int j = 0; j < CodeWidth; j++) {
                bmp.setPixel(i, j, bitMatrix.get(j, i) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    /**
     * link share
     */
    private void shareLink(Context context, String link, String date, String pass, String ver, String host) {
        // Builds an ACTION_SEND intent whose text comes from share_link_message filled with link,
        // date, pass, ver and host, attaches a QR image of the link when one can be stored, and
        // launches a chooser through ShareRequestLauncher.
        Logger.i(Tag, "Share link", false);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String shareMessage = "";
        intent.setType("image/png");
        String email = "";
        String subject = context.getString(R.string.share_link_subject);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareMessage = context.getString(R.string.share_link_message, link, date, pass, ver, host);
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        //generate qr
        Bitmap bmp = null;
        try {
            // On WriterException bmp stays null, so the share goes ahead with text only.
            bmp = generateQrCode(link);
        } catch (WriterException e) {
            e.printStackTrace();
            Logger.e(Tag, "Share link error" + e.getMessage(), true);
        }
        if (bmp != null) {
            // Storing the bitmap in MediaStore yields a content URI that other apps can read; it
            // is kept in pathofBmp so the image can be deleted after sharing.
            pathofBmp = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    bmp, "QR code", null);
            // insertImage gives null when the image can't be stored; the text is shared alone then
            if (pathofBmp == null) pathofBmp = "";
            else intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(pathofBmp));
        }

        // Launched through ShareRequestLauncher so its callback can remove the stored QR image
        // once the chooser closes.
        ShareRequestLauncher.launch(Intent.createChooser(intent, context.getString(R.string.share_link_title)));
    }

    /**
     * Gson exclusion strategy that drops every Link field except pass and code, so a Gson built
     * with it writes only those two keys.
     */
    public static class LinkExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return (f.getDeclaringClass() == Link.class && f.getName().equals("id")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("comment")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("start")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("stop")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("notrack")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("chat")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("networklink")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("shown")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("valid")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("icon")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("deviceModel")) ||
                   (f.getDeclaringClass() == Link.class && f.getName().equals("deviceName"));
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // No class is skipped as a whole; exclusion happens only field by field.
            return false;
        }
    }

    /**
     * Link model mapped by Gson with the field names as JSON keys, both for "ext_links" and for
     * the "link" extra sent to the editors. Gson builds it through the implicit no-argument
     * constructor, so keys missing from the JSON keep these defaults.
     */
    public static class Link {
        private String deviceName = "";
        private String deviceModel = "";
        private String pass = "";
        private String stop = "";
        private String start = "";
        private String comment = "";
        private String code = "";
        private String id = "";
        private int notrack = 0;
        private int chat = 0;
        private int networklink = 0;
        /**
         * When none of the "0000-00-00" cases in onBindViewHolder match, valid=false makes the row
         * show the disabled text.
         */
        private boolean valid = false;
        /**
         * Used only in external mode: it drives the row checkbox and says whether the link's code
         * belongs in selectedTrackers; new links start as shown.
         */
        private boolean shown = true;
        private int icon = 1;

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public boolean isShown() {
            return shown;
        }

        public void setShown(boolean shown) {
            this.shown = shown;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public int getNetworklink() {
            return networklink;
        }

        public void setNetworklink(int networklink) {
            this.networklink = networklink;
        }

        public String getPass() {
            return pass;
        }

        public void setPass(String pass) {
            this.pass = pass;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getComment() {
            return comment;
        }
        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public String getStop() {
            return stop;
        }

        public void setStop(String stop) {
            this.stop = stop;
        }

        public int getNotrack() {
            return notrack;
        }

        public void setNotrack(int notrack) {
            this.notrack = notrack;
        }

        public int getChat() {
            return chat;
        }

        public void setChat(int chat) {
            this.chat = chat;
        }
    }

    /** local link objects adapter **/
    public class LinkRecyclerAdapter extends RecyclerView.Adapter<LinkRecyclerAdapter.ViewHolder> {

        /**
         * The same ArrayList as the fragment's linkList, so the fragment's changes to linkList are
         * what this adapter binds.
         */
        public ArrayList<Link> list;
        private Context context;

        public LinkRecyclerAdapter(Context context, ArrayList<Link> list) {
            this.list = list;
            this.context = context;
        }

        /**
         * Holds the row views and attaches the popup, click, long-click and checkbox listeners
         * once per holder; each listener reads the current position from getAdapterPosition when
         * it fires.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView addrText;
            private TextView nameText;
            private TextView periodText;
            private CardView cardView;
            private ImageView popupButton;
            private Context context;
            private CheckBox showCheck;

            public ViewHolder(Context context, @NonNull View itemView) {
                super(itemView);
                this.context = context;
                addrText = itemView.findViewById(R.id.address_text);
                nameText = itemView.findViewById(R.id.name_text);
                periodText = itemView.findViewById(R.id.from_label);
                cardView = itemView.findViewById(R.id.link_card);
                popupButton = itemView.findViewById(R.id.popup_menu);
                showCheck = itemView.findViewById(com.lib.logger.R.id.checkbox);
                popupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new popup is built on each click, so its items follow the current
                        // fragmentType.
                        int position;
                        PopupMenu popup = new PopupMenu(context, popupButton);
                        position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Item IDs dispatched by the listener: 0 share, 1 copy, 2 delete, and
                            // 3 for the QR screen, which is added only in tracker mode.
                            MenuItem item = popup.getMenu().add(0, 0, 0, context.getString(R.string.popup_link_share));
                            setPopupImage(item, R.drawable.ic_share_black_24dp);
                            item.getIcon().setColorFilter(context.getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);
                            item = popup.getMenu().add(0, 1, 0, context.getString(R.string.popup_link_copy));
                            setPopupImage(item, R.drawable.ic_content_copy_black_24dp);
                            item.getIcon().setColorFilter(context.getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);
                            item = popup.getMenu().add(0, 2, 0, context.getString(R.string.popup_link_delete));
                            setPopupImage(item, R.drawable.ic_delete_black_24dp);
                            item.getIcon().setColorFilter(context.getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);
                            if (fragmentType == MODE_TRACKER_LINK) {
                                item = popup.getMenu().add(0, 3, 0, context.getString(R.string.popup_link_qr));
                                setPopupImage(item, R.drawable.ic_qr_code);
                                item.getIcon().setColorFilter(context.getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);
                            }

                            // force the popup to show item icons
                            try {
                                // Looks up PopupMenu's "mPopup" field by reflection and calls
                                // setForceShowIcon(true) on it; any failure is caught and printed,
                                // and the menu is still shown.
                                Field[] fields = popup.getClass().getDeclaredFields();
                                for (Field field : fields) {
                                    if ("mPopup".equals(field.getName())) {
                                        field.setAccessible(true);
                                        Object menuPopupHelper = field.get(popup);
                                        Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                                .getClass().getName());
                                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon",
                                                boolean.class);
                                        setForceIcons.invoke(menuPopupHelper, true);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The click listener is attached after show(); it still receives every
                            // item click because clicks only come later.
                            popup.show();

                            popup.setOnMenuItemClickListener(item1 -> {
                                // The position is read again on item click, because the list may
                                // have changed while the popup was open.
                                int position1 = getAdapterPosition();
                                if (item1.getItemId() == 0) { // share
                                    if (position1 != RecyclerView.NO_POSITION) {
                                        String date;
                                        // When both start and stop equal EditLinkActivity.NO_DATE
                                        // the link is described as unlimited; otherwise the text
                                        // reads "from start to stop".
                                        if (list.get(position1).start.equals(EditLinkActivity.NO_DATE) &&
                                                list.get(position1).stop.equals(EditLinkActivity.NO_DATE)) {
                                            date = getString(R.string.link_unlim);
                                        } else {
                                            date = context.getString(R.string.link_from) + " " + list.get(position1).start + " " + context.getString(R.string.link_to) + " " +
                                                    list.get(position1).stop;
                                        }
                                        String ver = "";
                                        PackageInfo info;
                                        try {
                                            // The app's version name for the share text; on
                                            // NameNotFoundException ver stays empty.
                                            info = context.getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                                            ver = info.versionName;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        // When WebApi.equalMainDomain holds for the monitoring
                                        // platform, the share text names WebApi.getDomain instead;
                                        // otherwise it names the platform itself.
                                        String host = WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), "")) ?
                                                WebApi.getDomain(requireContext()) : WebApi.getMonitoringPlatform(requireContext(), "");
                                        String pass = list.get(position1).pass;
                                        // An empty password is replaced by the
                                        // share_link_passempty text so the message never shows a
                                        // blank.
                                        if (pass.length() == 0) {
                                            pass = getString(R.string.share_link_passempty);
                                        }
                                        // Sharing always wraps the code in link_prefix and
                                        // link_suffix, while copy and QR keep codes that already
                                        // contain "/dv_" as they are.
                                        shareLink(context, link_prefix + list.get(position1).code + link_suffix,
                                                date, pass, ver, host);
                                    }
                                }
                                // A code containing "/dv_" is copied as is; any other code is
                                // wrapped into the full URL first. The toast is shown before the
                                // clipboard is set.
                                if (item1.getItemId() == 1 && position1 != RecyclerView.NO_POSITION) { //copy
                                    CustomTools.ShowToast(getActivity(), getString(R.string.link_copy_text));
                                    if (getActivity() != null) {
                                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = null;
                                        clip = ClipData.newPlainText("link: ",
                                                list.get(position1).code.contains("/dv_") ?
                                                        list.get(position1).code :
                                                        link_prefix + list.get(position1).code + link_suffix);
                                        clipboard.setPrimaryClip(clip);
                                    }
                                }
                                if (item1.getItemId() == 2) { //delete
                                    if (position1 != RecyclerView.NO_POSITION) {
                                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
                                        builder.setTitle(getString(R.string.block_device_title));
                                        builder.setMessage(getString(R.string.share_link_delete_message));
                                        // Tracker mode starts a SINGLE_DELETE task for this code
                                        // when online; external mode removes the row locally,
                                        // updates the selection and rewrites both preferences.
                                        builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                            if (fragmentType == MODE_TRACKER_LINK) {
                                                if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                                                    if (progressBar != null) {
                                                        progressBar.setVisibility(View.VISIBLE);
                                                    }
                                                    linkDeleteTask = new LinkDeleteTask(getContext(), imei, list.get(position1).code, SINGLE_DELETE);
                                                    linkDeleteTask.start();
                                                } else {
                                                    CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                                                }
                                            } else {
                                                // Uses linkList, which is the same instance as list,
                                                // so position1 points at the same row.
                                                if (linkList.get(position1).isShown()) {
                                                    removeSelected(Commons.getLinkCode(linkList.get(position1).getCode()));
                                                }
                                                linkList.remove(position1);
                                                preferences.edit().putString("ext_links", linkList.size() != 0 ? new Gson().toJson(linkList) : "").commit();
                                                preferences.edit().putString("checked_items", getSelected()).commit();
                                                linkAdapter.notifyDataSetChanged();
                                                if (linkList.size() != 0) {
                                                    noitemLayout.setVisibility(View.GONE);
                                                } else {
                                                    noitemLayout.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                        builder.setNegativeButton(R.string.no, (dialog, which) -> {
                                        });
                                        builder.create().show();
                                    }
                                }
                                // The QR screen receives the code as is only when it holds both
                                // "/dv_" and ".html"; otherwise it receives the built URL.
                                if (item1.getItemId() == 3 && position1 != RecyclerView.NO_POSITION) {
                                    Intent intent = new Intent(getActivity(), QrActivity.class);
                                    intent.putExtra("link", list.get(position1).code.contains("/dv_") &&
                                            list.get(position1).code.contains(link_suffix)
                                            ? list.get(position1).code : link_prefix + list.get(position1).code + link_suffix);
                                    startActivity(intent);
                                }
                                return true;
                            });
                        }
                    }
                });

                // In select mode a click toggles this row's selection and colour; outside it, the
                // click opens the matching editor in mode 1 with the link as JSON.
                cardView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        //if we are in the selection mode
                        if (isSelectMode) {
                            boolean selected = selectedItems.get(position);
                            if (selected) {
                                // Unselected rows use colorNavCards and selected rows
                                // md_theme_primaryContainer, the same colours onBindViewHolder
                                // applies so recycled rows agree.
                                cardView.setCardBackgroundColor(getResources().getColor(R.color.colorNavCards));
                                //remove from selected items
                                selectedItems.delete(position);
                            } else {
                                cardView.setCardBackgroundColor(getResources().getColor(R.color.md_theme_primaryContainer));
                                selectedItems.append(position, true);
                            }
                            // Deselecting the last row ends select mode, so the next click opens
                            // the editor again.
                            if (selectedItems.size() == 0) {
                                isSelectMode = false;
                            }
                        } else {
                            if (fragmentType == MODE_TRACKER_LINK) {
                                Intent intent = new Intent(getActivity(), EditLinkActivity.class);
                                intent.putExtra("mode", 1);
                                intent.putExtra("imei", imei);
                                intent.putExtra("link", new Gson().toJson(list.get(position)));
                                AddRequestLauncher.launch(intent);
                            } else {
                                Intent intent = new Intent(getActivity(), EditExtLinkActivity.class);
                                intent.putExtra("mode", 1);
                                intent.putExtra("link", new Gson().toJson(list.get(position)));
                                // The external editor gets the row position and a "limit" flag
                                // that is true while DeviceActivity's selected count is below its
                                // tracker limit.
                                intent.putExtra("position", position);
                                intent.putExtra("internal", true);
                                if (getActivity() != null) {
                                    intent.putExtra("limit",
                                            ((DeviceActivity) getActivity()).getSelectedTracker() < ((DeviceActivity) getActivity()).getTrackerLimit());
                                }
                                AddRequestLauncher1.launch(intent);
                            }
                        }
                    }
                });

                // The first long click enters select mode with this row selected; later long
                // clicks toggle rows like clicks do. Returning true consumes the event so no click
                // follows.
                cardView.setOnLongClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        //if we are not in the selection mode
                        if (!isSelectMode) {
                            isSelectMode = true;
                            cardView.setCardBackgroundColor(getResources().getColor(R.color.md_theme_primaryContainer));
                            selectedItems.append(position, true);
                        } else {
                            boolean selected = selectedItems.get(position);
                            if (selected) {
                                cardView.setCardBackgroundColor(getResources().getColor(R.color.colorNavCards));
                                //remove from selected items
                                selectedItems.delete(position);
                            } else {
                                cardView.setCardBackgroundColor(getResources().getColor(R.color.md_theme_primaryContainer));
                                selectedItems.append(position, true);
                            }
                        }
                        if (selectedItems.size() == 0) {
                            isSelectMode = false;
                        }
                    }
                    return true;
                });

                // Without a stored login and password, checking a link asks for confirmation and
                // on yes makes it the only shown link. With them, the tracker limit and a minimum
                // of one shown link are enforced.
                showCheck.setOnClickListener(v -> {
                    int position = -1;
                    if (preferences.getString("pref_lgt_login", "").equals("")
                            && preferences.getString("pref_lgt_passwd", "").equals("")) {
                        position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // shown holds the state the user is asking for, the opposite of the
                            // stored flag.
                            boolean shown = linkList.get(position).isShown();
                            shown = !shown;
                            if (shown) {
                                final boolean finalShown = shown;
                                final int finalPosition = position;
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                                builder.setTitle(context.getString(R.string.block_device_title));
                                builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                builder.setMessage(getString(R.string.demo_warning_message));
                                builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                    // Every link is hidden first, then only the chosen one is
                                    // shown, so in this branch at most one link is shown and
                                    // selectedTrackers holds just its code.
                                    for (Link link : linkList) {
                                        link.setShown(false);
                                    }
                                    linkList.get(finalPosition).setShown(finalShown);
                                    selectedTrackers.clear();
                                    addSelected(Commons.getLinkCode(linkList.get(finalPosition).getCode()));
                                    preferences.edit().putString("checked_items", getSelected()).commit();
                                    preferences.edit().putString("ext_links", linkList.size() != 0 ? new Gson().toJson(linkList) : "").commit();
                                    if (fragmentType == MODE_EXTERNAL_LINK) {
                                        ((DeviceActivity) getActivity()).onExternalLinkSelectionChanged();
                                    }
                                    // Rebinding every row updates the other checkboxes to their
                                    // new unchecked state.
                                    notifyDataSetChanged();
                                });
                                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                                    // Declining or cancelling the dialog undoes the checkbox tick,
                                    // because the box has already changed state when clicked.
                                    showCheck.setChecked(false);
                                });
                                builder.setOnCancelListener(dialog -> showCheck.setChecked(false));
                                builder.create().show();
                                return;
                            }
                            // Unchecking in this branch only ticks the box again; the link's shown
                            // flag stays true.
                            showCheck.setChecked(true);
                        }
                    } else {
                        position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            boolean shown = linkList.get(position).isShown();
                            shown = !shown;
                            if (getActivity() != null) {
                                // Example: with limit 3 and 3 checked, a fourth cannot be shown;
                                // with 1 checked, the last shown link cannot be hidden. Either
                                // case resets the box and returns before anything is saved.
                                int limit = ((DeviceActivity) getActivity()).getTrackerLimit();
                                int checked = ((DeviceActivity) getActivity()).getSelectedTracker();
                                if (shown && checked == limit) {
                                    CustomTools.ShowToast(getContext(), getString(R.string.viewer_no_more_devices));
                                    showCheck.setChecked(false);
                                    return;
                                }
                                if (!shown && checked == 1) {
                                    CustomTools.ShowToast(getContext(), getString(R.string.no_tracker_selected1));
                                    showCheck.setChecked(true);
                                    return;
                                }
                            }
                            // Updates the flag and the selection, then writes both "checked_items"
                            // and "ext_links" so they agree.
                            linkList.get(position).setShown(shown);
                            if (shown) {
                                addSelected(Commons.getLinkCode(linkList.get(position).getCode()));
                            } else {
                                removeSelected(Commons.getLinkCode(linkList.get(position).getCode()));
                            }
                            preferences.edit().putString("checked_items", getSelected()).commit();
                            preferences.edit().putString("ext_links", linkList.size() != 0 ? new Gson().toJson(linkList) : "").commit();
                        }
                    }
                });
            }

            /**
             * Tints the icon black and asks for it to be shown with its text; callers then set a
             * green colour filter on the icon.
             */
            private void setPopupImage(MenuItem item, int res) {
                int customColor = Color.parseColor("#000000");
                Drawable drawable = (getResources().getDrawable(res));
                drawable.setTint(customColor);
                item.setIcon(drawable);
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_item_layout, parent, false);
            return new ViewHolder(context, view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (list.get(position) != null) {
                if (list.get(position).code.contains("/dv_") &&
                        list.get(position).code.contains(link_suffix)) {
                    holder.addrText.setText(list.get(position).code);
                } else {
                    holder.addrText.setText(link_prefix + list.get(position).code + link_suffix);
                }
                if (!list.get(position).comment.isEmpty()) {
                    holder.nameText.setText(list.get(position).comment);
                    holder.nameText.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setVisibility(View.GONE);
                }
                if (list.get(position).start.contains("0000-00-00") &&
                        list.get(position).stop.contains("0000-00-00")) {
                    holder.periodText.setText(context.getString(R.string.link_unlim));
                } else if (list.get(position).start.contains("0000-00-00") &&
                        !list.get(position).stop.contains("0000-00-00")) {
                    // Only stop has a value: the text reads "from unlimited to stop".
                    holder.periodText.setText(context.getString(R.string.link_from) + " " +
                            context.getString(R.string.link_unlim) + " " + context.getString(R.string.link_to)
                            + " " + list.get(position).stop);
                } else if (!list.get(position).start.contains("0000-00-00") &&
                        list.get(position).stop.contains("0000-00-00")) {
                    holder.periodText.setText(context.getString(R.string.link_from) + " " +
                            list.get(position).start + " " + context.getString(R.string.link_to) + " " +
                            context.getString(R.string.link_unlim));
                } else if ((list.get(position).start.length() == 0 && list.get(position).stop.length() == 0)
                        || !list.get(position).isValid()) {
                    // Reached when neither date contains "0000-00-00" and either both are empty or
                    // the link is not valid.
                    holder.periodText.setText(context.getString(R.string.link_disable));
                } else {
                    holder.periodText.setText(context.getString(R.string.link_from) + " " +
                            list.get(position).start + " " + context.getString(R.string.link_to) + " " +
                            list.get(position).stop);
                }
            }
            //check if we in select mode
            if (selectedItems.get(position)) {
                // The background is set from selectedItems on every bind because recycled holders
                // keep the colour of the row they showed before.
                holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.md_theme_primaryContainer));
            } else {
                holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.colorNavCards));
            }
            //show select box if we need
            if (fragmentType == MODE_EXTERNAL_LINK) {
                // The checkbox state is set from shown on every bind, because a recycled holder
                // would otherwise keep the previous row's tick.
                holder.showCheck.setVisibility(View.VISIBLE);
                holder.showCheck.setChecked(list.get(position).shown);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so the adapter follows the fragment's linkList directly.
            return list.size();
        }
    }
}
