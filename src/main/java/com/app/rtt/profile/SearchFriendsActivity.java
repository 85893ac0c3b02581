/*
 * Searches for users by name and lets the user send a friend invite to a listed user. Typing
 * schedules a search one second after the last edit if the trimmed text has at least four
 * characters; the keyboard's search action runs it at once. SearchViewModel publishes results as
 * LiveData, and the observer refills friendsList and refreshes the adapter. Tapping an entry opens
 * a confirmation dialog that sends an invite through the view model. The activity returns
 * RESULT_OK once an invite has succeeded, otherwise RESULT_CANCELED.
 */
package com.app.rtt.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.TrackerFriendFragment;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchFriendsActivity extends AppCompatActivity {

    private final String Tag = "SearchActivity";
    private SearchViewModel viewModel;

    private TextInputLayout searchLayout;
    private TextInputEditText searchText;
    private RecyclerView searchRecycle;
    private TextView noDataText;
    private FriendManageAdapter adapter;
    /**
     * Rows for the adapter, refilled in place by the users observer. The click handler reads the
     * tapped entry from this list by position.
     */
    private ArrayList<TrackerFriendFragment.Friend> friendsList;
    /**
     * Pending delayed search, or null when none is scheduled. Every edit, IME search and onDestroy
     * cancels it first.
     */
    private Timer timer;
    private ProgressBar progressBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Commons.initLocale(this);
        setContentView(R.layout.search_friends_activity_layout);

        RelativeLayout view = findViewById(R.id.search_friends_root);
        Commons.EnableEgdeToEdgeforActivity(this, this.getWindow(), view);

        searchLayout = findViewById(R.id.address_layout);
        searchText = findViewById(R.id.address_edit);
        searchRecycle = findViewById(R.id.search_recycle);
        noDataText = findViewById(R.id.nodata_text);
        progressBar = findViewById(com.lorvito.updater.R.id.progress);

        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);

        friendsList = new ArrayList<>();
        adapter = new FriendManageAdapter(this, friendsList, new SparseBooleanArray());
        adapter.setFriendStatus(1);
        adapter.setGroup(true);
        searchRecycle.setLayoutManager(new LinearLayoutManager(this));
        searchRecycle.setAdapter(adapter);

        adapter.setOnItemClickListener((currentView, position) -> {
            // Entries named with the two label strings passed to searchFriends are skipped on tap.
            if (!friendsList.get(position).getName().equals(getString(R.string.my_friends)) &&
                    !friendsList.get(position).getName().equals(getString(R.string.new_friends))) {
                // Entries whose isVisible() is false get the invite dialog; visible ones only show
                // the already-a-friend toast.
                if (!friendsList.get(position).isVisible()) {
                    Commons.hideKeyboard(this);
                    searchText.clearFocus();
                    // The name is captured now, so the positive button uses it even if the list is
                    // refilled while the dialog is open.
                    final String friendName = friendsList.get(position).getName();
                    new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.add_friend_title)
                        .setMessage(getString(R.string.add_friend_message, friendsList.get(position).getName()))
                        .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                            // Without a connection the confirmation does nothing, and no invite is
                            // sent.
                            if (CustomTools.haveNetworkConnection(this, Tag)) {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                                String login = preferences.getString("pref_lgt_login", "");
                                viewModel.sendInvite(friendName, getString(R.string.user_add_desc, login));
                            }
                        }).setNegativeButton(R.string.no, null)
                        .show();
                } else
                    CustomTools.ShowToast(this, getString(R.string.user_alredy_friend, friendsList.get(position).getName()));
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error left by a too-short IME search.
                searchLayout.setError("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {   }

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling the previous timer on each edit means only the last edit within 1000
                // ms fires a search. Typing "abcd" quickly therefore produces one request, for
                // "abcd".
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                // Without a connection no search is scheduled, and the pending one has already
                // been cancelled.
                if (!CustomTools.haveNetworkConnection(SearchFriendsActivity.this, Tag)) {
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_internet);
                    return;
                }
                // Length counts trimmed text, so " ab " (2 characters) clears the results instead
                // of searching. Clearing goes through the LiveData, so the observer shows the
                // empty-text message.
                if (s.toString().trim().length() >= 4) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // run() executes on the Timer's background thread, so the progress bar
                            // must be shown on the UI thread. The query is read from the field
                            // when the timer fires, not from the edit that scheduled it.
                            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
                            viewModel.searchFriends(searchText.getText().toString(),
                                    new String[]{getString(R.string.my_friends), getString(R.string.new_friends)});
                        }
                    }, 1000);
                } else viewModel.getUsersList().setValue(new ArrayList<>());
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search action cancels any pending delayed search and runs the search
                // immediately. 1–3 trimmed characters set an error instead, and an empty field
                // does nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    int character = searchText.getText().toString().trim().length();
                    if (character >= 4) {
                        if (!CustomTools.haveNetworkConnection(SearchFriendsActivity.this, Tag)) {
                            noDataText.setVisibility(View.VISIBLE);
                            noDataText.setText(R.string.no_internet);
                            // The no-connection path returns before hiding the keyboard.
                            return false;
                        }
                        progressBar.setVisibility(View.VISIBLE);   
                        viewModel.searchFriends(searchText.getText().toString(),
                                new String[]{getString(R.string.my_friends), getString(R.string.new_friends)});
                    } 
                    else if (searchText.getText().toString().trim().length() != 0)
                        searchLayout.setError(getString(R.string.more4_symbol_error));
                    Commons.hideKeyboard(SearchFriendsActivity.this);
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });


        viewModel.getUsersList().observe(this, users -> {
            // A null list leaves friendsList unchanged, but the adapter is still refreshed and the
            // progress bar hidden.
            if (users != null) {
                friendsList.clear();
                friendsList.addAll(users);
                if (users.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                    // An empty result shows one of two messages: one when the field is blank, such
                    // as after a short query cleared the list, and another when a real search
                    // found no one.
                    if (searchText.getText().toString().trim().length() == 0)
                        noDataText.setText(R.string.search_no_text);
                    else noDataText.setText(R.string.search_no_user_text);
                } else noDataText.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        });

        viewModel.getInviteResult().observe(this, res -> {
            // Only 1000 counts as success; -1 and every other code show the failure toast. A
            // success sets RESULT_OK, and later failures do not reset it.
            if (res != -1) {
                if (res == 1000) {
                    CustomTools.ShowToast(this, getString(R.string.invite_sended));
                    setResult(RESULT_OK);
                } else CustomTools.ShowToast(this, getString(R.string.invite_not_sended));
            } else CustomTools.ShowToast(this, getString(R.string.invite_not_sended));
        });

        // Default result until an invite succeeds.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a scheduled search from firing after the activity is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }
}
