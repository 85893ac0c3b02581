/*
 * Shows the device commands as a list, sends the one the user picks to the device with the given
 * imei, and then follows that command's status until the server reports code 1009. When the send
 * returns 1000, a Timer runs CheckTask every 5 seconds. CheckTask fetches the status on a
 * background thread, stores it in commandResult and posts the UI changes to the main thread: a
 * snackbar with a cancel button, or hiding the snackbar and stopping the timer. commandResult is
 * saved per imei in SharedPreferences in onPause and restored in onResume, so polling picks up
 * again after the fragment returns. While a result other than 1009 is held, a new send is refused
 * and the user is offered the snackbar's cancel action instead.
 */
package com.app.rtt.deivcefragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built either through newInstance with an imei argument or with no arguments at all; the second
 * way takes the imei from preferences and uses the dialog item layout.
 */
public class RttComFragment extends Fragment {

    /**
     * Used as the log tag and also passed to every network check.
     */
    private final String Tag = "RttCommandFragment";
    private View mView;
    private Button tariffButton;
    private RecyclerView recyclerView;
    private CommandAdapter adapter;
    private ArrayList<CommandItem> list;
    private String imei;
    /**
     * Defaults to 4 both here and when the preference is missing; at 4 or below the list stays
     * hidden unless isHosting is true.
     */
    private int userTariff = 4;
    /**
     * Set only in onCreateView: true when the monitoring platform is non-empty and is not the main
     * domain, which lifts the tariff restriction.
     */
    private boolean isHosting = false;
    /**
     * True only when the fragment has no arguments; it picks the command_item_layout_dlg layout
     * for rows.
     */
    private boolean isDialog = false;
    private SharedPreferences preferences;
    private RelativeLayout denyLayout,snackBar;
    private Button snackButton;
    private TextView snackText,noItemLabel;
    private ProgressBar progressBar;
    /**
     * Status of the tracked command, or null when none is tracked. Timer-side threads write it and
     * main-thread code reads it to decide between sending a command and offering a cancel.
     */
    private CommandResult commandResult;
    /**
     * Created each time polling starts (after a 1000 send result or on resume); cancelled in
     * onPause and when the status reaches 1009.
     */
    private Timer checkTimer;
    private Tracker tracker;

    /**
     * Stores the imei under the "imei" key, which onCreateView reads back; this path leaves
     * isDialog false.
     */
    public static RttComFragment newInstance(String paramImei) {
        Bundle arguments = new Bundle();
        arguments.putString("imei", paramImei);
        RttComFragment tabFragment = new RttComFragment();
        tabFragment.setArguments(arguments);
        return tabFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.rtt_com_fragment, container, false);

        denyLayout = mView.findViewById(R.id.root_layout);
        tariffButton = mView.findViewById(R.id.tarif_button);
        recyclerView = mView.findViewById(R.id.rv_command);

        snackBar = mView.findViewById(R.id.snackbar);
        snackText = mView.findViewById(R.id.hint_text);
        snackButton = mView.findViewById(R.id.hint_button);

        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);
        noItemLabel = mView.findViewById(R.id.label);

        // With arguments the imei comes from them; without arguments it falls back to the
        // "rtt_imei" preference, or "" if that is missing, and the fragment switches to dialog
        // mode.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (getArguments() != null)
            imei = getArguments().getString("imei");
        else {
            imei = preferences.getString("rtt_imei", "");
            isDialog = true;
        }
        userTariff = preferences.getInt("tarid", 4);

        // Builds the rows from three parallel resource arrays indexed together, so row n gets
        // title[n], desc[n] and commands[n]. The title array sets the count, so the other two
        // arrays need at least as many entries or an ArrayIndexOutOfBoundsException is thrown.
        list = new ArrayList<>();
        String[] title = getResources().getStringArray(R.array.commands_title);
        String[] desc = getResources().getStringArray(R.array.commands_desc);
        int[] commands = getResources().getIntArray(R.array.commands_id);
        for (int n = 0; n < title.length; n++)
            list.add(new CommandItem(title[n], desc[n], commands[n]));
        adapter = new CommandAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // An empty platform string counts as the main service; only a non-empty platform that
        // differs from the main domain counts as hosting.
        if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), "") ) )
            isHosting = true;

        // For example, tariff 4 on the main domain shows the deny layout and hides the list, while
        // tariff 5, or any tariff on hosting, shows the list.
        if (userTariff <= 4 && !isHosting) {
            denyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            denyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tariffButton.setOnClickListener(tarrifButtonClickListener);

        // The host progress is hidden only when the host is Activity_Main; other hosts, such as
        // the dialog use, skip this step.
        if (requireActivity() instanceof Activity_Main) {
            Activity_Main activity = (Activity_Main) requireActivity();
            activity.hideProgress();
        }
    }

    private TrackerEditActivity getEditActivity() {
        return ((TrackerEditActivity) getActivity());
    }

    /**
     * Runs on the Timer's own thread. Each tick starts one more thread for the network call, and
     * only the posted block touches views.
     */
    private class CheckTask extends TimerTask {

        @Override
        public void run() {

            // With no connection the tick does nothing, and the next try comes 5 seconds later.
            if (CustomTools.haveNetworkConnection(getContext(), Tag)) {

                Thread checkThread = new Thread(() -> {
                    // Only the first element of the JSON array is read; missing fields fall back
                    // to 0 or "". An empty response or a JSONException leaves commandResult at its
                    // previous value.
                    String response = Commons.getCommandStatus(getContext(), imei);
                    Logger.v(Tag, "Command status: " + response, false);
                    if (response != null && response.length() != 0) {
                        try {
                            JSONArray array = new JSONArray(response);
                            JSONObject object = array.getJSONObject(0);
                            int result = !object.isNull("result") ? object.getInt("result") : 0;
                            String dataTime = !object.isNull("dt") ? object.getString("dt") : "";
                            String command = !object.isNull("command") ? object.getString("command") : "";
                            commandResult = new CommandResult(result, command, dataTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Skips the update when nothing is tracked or the fragment is detached, so
                        // that getString and the views are not used without a host.
                        if (commandResult == null || !isAdded()) return;

                        // Any code other than 1009 keeps polling going and shows the snackbar with
                        // the command name and date. The cancel listener is wired again on every
                        // tick.
                        if (commandResult.code != 1009) {
                            snackText.setText(getString(R.string.rtt_command_snack, commandResult.command, commandResult.date));
                            snackButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (CustomTools.haveNetworkConnection(getContext(), Tag)) {

                                        progressBar.setVisibility(View.VISIBLE);

                                        Thread postThread = new Thread(() -> {
                                            Logger.v(Tag, "Cancel command request", false);
                                            // Cancels by sending command id 100 through the same
                                            // sendCommand call. The reply is only logged, and the
                                            // outcome comes back through later status polls.
                                            String result = Commons.sendCommand(getContext(), imei, 100);
                                            Logger.v(Tag, "Request result: " + result, false);

                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                if (progressBar != null)
                                                    progressBar.setVisibility(View.GONE);
                                            });
                                        });
                                        postThread.start();

                                    } else
                                        CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                                }
                            });

                            // Slides the snackbar in only when it is not already visible, so
                            // repeated 5-second ticks do not replay the animation.
                            if (snackBar.getVisibility() != View.VISIBLE) {
                                Commons.animationSlideBottom(snackBar, new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }
                        } else {

                            // Code 1009 hides the snackbar if it is shown and ends polling.
                            // commandResult keeps the 1009 value, which unlocks the next send.
                            if (snackBar.getVisibility() == View.VISIBLE)
                                Commons.animationSlideTop(snackBar, new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                            if (checkTimer != null)
                                checkTimer.cancel();
                        }
                    });
                });
                checkThread.start();

            }
        }
    }

    /**
     * Stops polling, then saves a non-1009 result as JSON under "command_result_" plus the imei,
     * or deletes that key when the result is 1009. A null result leaves any stored entry
     * untouched; commit writes synchronously before the pause finishes.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (checkTimer != null)
            checkTimer.cancel();

        if (commandResult != null && (commandResult.code != 1009))
            preferences.edit().putString("command_result_" + imei, new Gson().toJson(commandResult)).commit();
        else if (commandResult != null)
            preferences.edit().remove("command_result_" + imei).commit();
    }

    /**
     * Restores the saved result for this imei. A non-1009 value restarts polling with a first
     * check at delay 0, and a 1009 value is deleted from preferences. A missing key changes
     * nothing and keeps the in-memory commandResult.
     */
    @Override
    public void onResume() {
        super.onResume();

        String result = preferences.getString("command_result_" + imei, "");
        if (result.length() != 0) {
            commandResult = new Gson().fromJson(result, CommandResult.class);

            if (commandResult != null && (commandResult.code != 1009)) {
                checkTimer = new Timer();
                checkTimer.schedule(new CheckTask(), 0, 5 * 1000);
            }

            if (commandResult != null && commandResult.code == 1009)
                preferences.edit().remove("command_result_" + imei).commit();
        }

    }

    /**
     * Binds the rows of list. It reads the outer fragment's fields (isDialog, commandResult,
     * progressBar) directly.
     */
    private class CommandAdapter extends RecyclerView.Adapter<CommandAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView titleText, descText;
            private Button comButton, com2Button;
            private MaterialCardView cv;

            public ViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.title);
                descText = view.findViewById(R.id.description);
                comButton = view.findViewById(R.id.command);
                com2Button = view.findViewById(R.id.command2);
                cv = view.findViewById(R.id.com1_cart);
                comButton.setOnClickListener(comListener);
                com2Button.setOnClickListener(comListener);
            }

            /**
             * One listener serves both buttons of a row and tells them apart by view id. The row
             * position is read at click time, so a row that is no longer in the adapter is
             * ignored.
             */
            private View.OnClickListener comListener = new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    int position = getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION) {
                        if (CustomTools.haveNetworkConnection(getContext(), Tag)) {

                            // Sends only when nothing is tracked or the last status is 1009;
                            // otherwise the user gets a confirmation dialog to cancel the pending
                            // command.
                            if (commandResult == null || commandResult.code == 1009) {
                                progressBar.setVisibility(View.VISIBLE);
                                Thread thread = new Thread() {
                                    // Kept as a field of the thread object rather than a local,
                                    // because the posted lambda can read a field that changes,
                                    // while a captured local must stay effectively final.
                                    int result = 0;

                                    @Override
                                    public void run() {
                                        super.run();
                                        // The second button sends the item's id plus one. For
                                        // example, an item with command 20 sends 20 from the first
                                        // button and 21 from the second.
                                        int commandId = button.getId() == R.id.command ? list.get(position).command : list.get(position).command + 1;
                                        Logger.v(Tag, "Send command " + list.get(position).title + " command id = " + commandId, false);
                                        String response = Commons.sendCommand(getContext(), imei, commandId);
                                        Logger.v(Tag, "Request result: " + response, false);

                                        if (response != null && response.length() != 0) {
                                            try {
                                                JSONArray array = new JSONArray(response);
                                                JSONObject object = array.getJSONObject(0);
                                                // An empty response, a missing field or a parse
                                                // error leaves result at 0.
                                                result = !object.isNull("result") ? object.getInt("result") : 0;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        Logger.v(Tag, "Send command finished", false);

                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            // Only 1000 starts polling, with an immediate first
                                            // check. Any other value, including the 0 from a
                                            // failed response, shows an error toast that contains
                                            // the number.
                                            if (result == 1000) {
                                                checkTimer = new Timer();
                                                checkTimer.schedule(new CheckTask(), 0, 5 * 1000);
                                            } else
                                                CustomTools.ShowToast(getContext(), getString(R.string.rtt_command_error, String.valueOf(result)));

                                            if (progressBar != null)
                                                progressBar.setVisibility(View.GONE);
                                        });
                                    }
                                };
                                thread.start();
                            } else {

                                MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(getActivity());
                                dlg.setTitle(getString(R.string.block_device_title));
                                dlg.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                dlg.setMessage(getString(R.string.rtt_command_stack_full));
                                // "Yes" reuses the snackbar's cancel action by firing its click
                                // listener, after checking the network again.
                                dlg.setPositiveButton(com.lorvito.updater.R.string.yes, (dialogInterface, i) -> {
                                    if (CustomTools.haveNetworkConnection(getContext(), Tag))
                                        snackButton.callOnClick();
                                    else
                                        CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                                });
                                dlg.setNegativeButton(R.string.no, (dialogInterface, i) -> {
                                });
                                AlertDialog alertDialog = dlg.create();
                                alertDialog.show();
                            }
                        } else
                            CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                    }
                }
            };
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // isDialog chooses between the two row layouts.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(isDialog ? R.layout.command_item_layout_dlg : R.layout.command_item_layout, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
            viewHolder.titleText.setText(list.get(position).getTitle());
            viewHolder.descText.setText(list.get(position).getDescription());
            // Only positions 7 to 9 (the eighth to tenth rows) show the second button, labelled
            // block and unblock. Both branches set visibility and text because row views are
            // recycled.
            if (position >= 7 && position <= 9) {
                viewHolder.com2Button.setVisibility(View.VISIBLE);
                viewHolder.comButton.setText(getString(R.string.rtt_command_block_button));
                viewHolder.com2Button.setText(getString(R.string.rtt_command_unblock_button));
            } else {
                viewHolder.com2Button.setVisibility(View.GONE);
                viewHolder.comButton.setText(getString(R.string.rtt_command_button));
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

    }

    /**
     * Plain row model. command is the base id sent by the first button, and the second button
     * sends command + 1.
     */
    public static class CommandItem {

        private String title;
        private String description;
        private int command;

        public CommandItem(String title, String description, int command) {
            this.title = title;
            this.description = description;
            this.command = command;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getCommand() {
            return command;
        }

        public void setCommand(int command) {
            this.command = command;
        }
    }

    /**
     * Checks run in order: no login and no password gives a toast; a login containing "*" gives an
     * alert; a non-zero "apppass" gives another alert; a hosting platform does nothing; otherwise
     * TariffChangeActivity opens. The first check needs both values empty, so an empty login with
     * a stored password falls through.
     */
    private View.OnClickListener tarrifButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")) {
                CustomTools.ShowToast(getContext(), getString(R.string.adddevice_answ_1003));
            } else {

                if (!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                    Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available));
                } else {
                    int appPass = preferences.getInt("apppass", 0);
                    if (appPass != 0) {
                        Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available1));
                    } else {
                        if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), "") ) )
                            return;
                        Intent activity_1004 = new Intent(getContext(), TariffChangeActivity.class);
                        startActivity(activity_1004);

                    }
                }

            }
        }
    };

    /**
     * Saved with Gson in onPause and read back in onResume. Gson maps fields by name, so renaming
     * code, command or date would stop earlier stored entries from restoring those values. The
     * no-argument constructor gives 0 and empty strings.
     */
    private static class CommandResult {
        private int code;
        private String command;
        private String date;

        public CommandResult(int code, String command, String date) {
            this.code = code;
            this.command = command;
            this.date = date;
        }

        public CommandResult() {
            this.code = 0;
            this.command = "";
            this.date = "";
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }
}
