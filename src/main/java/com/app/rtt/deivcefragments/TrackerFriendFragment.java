/*
 * Shows the account's friends in a list whose ticks decide who sees the tracker, backed by a view
 * model scoped to the activity. The page observes the edited list, builds the adapter once a list
 * arrives, and enables save and cancel whenever the ticks differ from the last loaded or saved
 * copy. Save hands over to the activity and on success makes the edited ticks the new loaded copy;
 * cancel copies the loaded ticks back by position.
 */
package com.app.rtt.deivcefragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.adapters.FriendsAdapter;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The tracker editor's page of the account's friends: a ticked friend sees the tracker. Saving
 * goes through the activity (saveData 3), which sends the ticked names.
 */
public class TrackerFriendFragment extends Fragment {

    /** A friend of the account and whether it sees the tracker. */
    public static class Friend {
        private final String name;
        private boolean visible;

        public Friend(String name, boolean visible) {
            this.name = name;
            this.visible = visible;
        }

        public String getName() {
            return name;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when both name and tick match, so list equality in setEnable notices a
            // single changed tick; the other friend's name must not be null here.
            return o instanceof Friend && ((Friend) o).name.equals(name) && ((Friend) o).visible == visible;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal friends hash alike.
            return Objects.hash(name, visible);
        }
    }

    private TrackerEditActivity activity;
    private TrackerFriendViewModel viewModel;
    /**
     * After a successful load this is the very list held by the view model's friendData, so ticks
     * changed on its Friend objects are what save and setEnable see.
     */
    private ArrayList<Friend> friends = new ArrayList<>();
    /**
     * Null until a non-null list has arrived from the view model.
     */
    private FriendsAdapter adapter;
    private Button saveButton, cancelButton;

    public static TrackerFriendFragment newInstance(String imei) {
        Bundle bundle = new Bundle();
        bundle.putString("imei", imei);
        TrackerFriendFragment fragment = new TrackerFriendFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tracker_friend_fragment_layout, container, false);
        activity = (TrackerEditActivity) requireActivity();
        // Scoped to the activity, so the loaded list and its copy outlive this view and are shared
        // by everything using that activity scope.
        viewModel = new ViewModelProvider(activity).get(TrackerFriendViewModel.class);
        RecyclerView recyclerView = view.findViewById(R.id.friend_recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        ProgressBar progressBar = view.findViewById(com.lorvito.updater.R.id.progress);
        TextView noItemText = view.findViewById(R.id.noitem_text);
        saveButton = view.findViewById(R.id.save_button);
        cancelButton = view.findViewById(com.lorvito.updater.R.id.cancel_button);
        // Both start off; only setEnable turns them on, once a tick differs from the loaded list.
        saveButton.setEnabled(false);
        cancelButton.setEnabled(false);

        viewModel.getFriendData().observe(getViewLifecycleOwner(), list -> {
            progressBar.setVisibility(View.GONE);
            // A null list means the load failed: the load-error text shows over an empty list and
            // no adapter is built; a non-null empty list shows the no-friends text instead.
            friends = list != null ? list : new ArrayList<>();
            noItemText.setText(list != null ? R.string.tracker_no_friends : R.string.model_param_load_error);
            noItemText.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
            if (list == null)
                return;
            // The adapter gets the same list object, so its ticks act on the list this page
            // compares and saves.
            adapter = new FriendsAdapter(requireContext(), friends, viewModel, FriendsAdapter.MODE_FRIENDS,
                    viewModel.getDefTracker().getValue());
            adapter.setOnItemCheckListener((pos, checked) -> setEnable());
            recyclerView.setAdapter(adapter);
        });
        // Loads only when the view model holds no list yet, so a recreated view reuses the earlier
        // one; after a failed load the value is null again, so the next view retries.
        if (viewModel.getFriendData().getValue() == null) {
            progressBar.setVisibility(View.VISIBLE);
            viewModel.loadFriends();
        }

        // Save goes through the activity as request 3; only code 0 counts as success, after which
        // the edited ticks become the loaded copy and setEnable switches the buttons off again.
        saveButton.setOnClickListener(v -> activity.saveData(3, code -> {
            if (code == 0) {
                viewModel.setSaved();
                adapter.notifyDataSetChanged();
                setEnable();
                CustomTools.ShowToast(getContext(), getString(R.string.save_data_ok));
            }
        }));
        cancelButton.setOnClickListener(v -> {
            // Restores the ticks index by index, which relies on the loaded copy holding the same
            // friends in the same order and number as the edited list.
            ArrayList<Friend> loaded = viewModel.getFriendLoadedData().getValue();
            for (int i = 0; i < friends.size(); i++)
                friends.get(i).setVisible(loaded.get(i).isVisible());
            adapter.notifyDataSetChanged();
            setEnable();
        });
        return view;
    }

    /**
     * Returns the live edited list, not a copy.
     */
    public ArrayList<Friend> getFriends() {
        return friends;
    }

    /** Save and cancel are on, and the tab is marked, while the ticks differ from the loaded ones. */
    private void setEnable() {
        // ArrayList.equals compares size and each pair in order with Friend.equals; e.g. unticking
        // one friend makes changed true, and ticking it back makes it false again.
        boolean changed = !friends.equals(viewModel.getFriendLoadedData().getValue());
        saveButton.setEnabled(changed);
        cancelButton.setEnabled(changed);
        // Marks or clears tab 2 in the activity.
        activity.setUpdated(2, changed);
    }
}
