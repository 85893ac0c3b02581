/*
 * Shares the activity-scoped ProfileViewModel: getFriends fills friendsList, and getFriendResult
 * reports removals. Tapping a row marks it in selected, keeps its name in actionFriend and shows
 * actionLayout. Delete confirms and calls deleteFriend, whose answer reloads the friends. Every
 * new list closes the panel through onBackPressed. A RESULT_OK from the search activity triggers
 * loadFriends, with the progress bar shown until that list arrives.
 */
package com.app.rtt.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.TrackerFriendFragment;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

/**
 * The profile's friends page: the account's friends, a button that opens the user search (a sent
 * invite reloads the list), and a panel for the tapped friend that ends the friendship. Back and
 * any touch close the panel first (ProfileActivity calls onBackPressed).
 */
public class FriendManageFragment extends Fragment {

    private final String Tag = "FriendManageFragment";
    private ProfileViewModel viewModel;
    /**
     * The list and the selection below go to the adapter by reference. They are changed only here,
     * each change followed by notifyDataSetChanged.
     */
    private final ArrayList<TrackerFriendFragment.Friend> friendsList = new ArrayList<>();
    private final SparseBooleanArray selected = new SparseBooleanArray();
    private FriendManageAdapter adapter;
    private LinearLayout actionLayout;
    private TextView friendNameText;
    private ProgressBar progressBar;
    /**
     * The name of the last tapped row. It is not cleared when the panel closes.
     */
    private String actionFriend = "";

    /**
     * Registered as a field initializer, since registration has to happen before the fragment is
     * created.
     */
    private final ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    progressBar.setVisibility(View.VISIBLE);
                    viewModel.loadFriends();
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friend_manage_fragment_layout, container, false);
        // Scoped to the activity, so every profile page shares one ProfileViewModel and one
        // friends list.
        viewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);
        RecyclerView recyclerView = view.findViewById(R.id.friends_recycle);
        TextView noDataText = view.findViewById(R.id.nodata_text);
        Button searchButton = view.findViewById(R.id.search_button);
        Button deleteButton = view.findViewById(R.id.delete_button);
        actionLayout = view.findViewById(R.id.friend_action_layout);
        friendNameText = view.findViewById(R.id.friend_name_text);
        progressBar = view.findViewById(com.lorvito.updater.R.id.progress);

        adapter = new FriendManageAdapter(requireActivity(), friendsList, selected);
        adapter.setOnItemClickListener((itemView, position) -> {
            // Single selection: clear, then mark the tapped row. notifyDataSetChanged redraws
            // every row so the old highlight goes away.
            selected.clear();
            selected.put(position, true);
            adapter.notifyDataSetChanged();
            actionFriend = friendsList.get(position).getName();
            friendNameText.setText(actionFriend);
            actionLayout.setVisibility(View.VISIBLE);
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        searchButton.setOnClickListener(v -> searchLauncher.launch(new Intent(requireContext(), SearchFriendsActivity.class)));

        deleteButton.setOnClickListener(v -> {
            // The name is captured when the dialog is built, so the message and the removal use
            // the same friend.
            String name = actionFriend;
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(com.lorvito.updater.R.string.warning_title)
                    .setMessage(getString(R.string.delete_friend_message, name))
                    .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                        // The network is checked only when the user confirms. Without one, a toast
                        // shows and the progress bar stays hidden.
                        if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                            progressBar.setVisibility(View.VISIBLE);
                            viewModel.deleteFriend(name);
                        } else
                            CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        });

        // Visible until the first list arrives. getFriends starts that load the first time it is
        // called.
        progressBar.setVisibility(View.VISIBLE);
        viewModel.getFriends().observe(getViewLifecycleOwner(), friends -> {
            progressBar.setVisibility(View.GONE);
            // A new list closes the panel and clears the selection, since the old positions may
            // not match it.
            onBackPressed();
            friendsList.clear();
            if (friends != null)
                friendsList.addAll(friends);
            adapter.notifyDataSetChanged();
            // A null list means the load failed and shows the load error; an empty one shows the
            // no-friends text. The text appears only when friendsList is empty, which a null list
            // also leaves it.
            noDataText.setText(friends == null ? R.string.error_no_load_data : R.string.no_friends_text);
            noDataText.setVisibility(friendsList.isEmpty() ? View.VISIBLE : View.GONE);
        });
        viewModel.getFriendResult().observe(getViewLifecycleOwner(), result -> {
            if (result != null) {
                // Any code other than 1000, including -1 for no answer, shows the same error_9
                // toast.
                if (result != 1000)
                    CustomTools.ShowToast(requireContext(), getString(R.string.error_9));
                // Resetting to null stops LiveData from delivering the same code again to the
                // observer of a recreated view. The null that follows is skipped by the check
                // above.
                viewModel.getFriendResult().setValue(null);
            }
        });
        return view;
    }

    /** Closes the friend's panel; false when it was closed already. */
    public boolean onBackPressed() {
        // Before onCreateView, actionLayout is null and this returns false, so the caller handles
        // back itself.
        if (actionLayout == null || actionLayout.getVisibility() != View.VISIBLE)
            return false;
        actionLayout.setVisibility(View.GONE);
        selected.clear();
        adapter.notifyDataSetChanged();
        return true;
    }
}
