/*
 * Binds each Friend of a caller-owned list to one row and decides per row whether it is a header,
 * whether the status line shows, and whether the row is highlighted. The list and the
 * SparseBooleanArray are the caller's objects: the caller changes them and calls
 * notifyDataSetChanged, and the adapter only reads them. Row taps go to the listener with the
 * position current at tap time.
 */
package com.app.rtt.profile;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.TrackerFriendFragment;
import com.app.rtt.viewer.R;

import java.util.ArrayList;

/**
 * Lists users: the account's friends (friend status 0) or search results (status 1, each row
 * telling whether the user is already a friend). With groups on, rows named like the group
 * labels (my_friends, new_friends) are shown as headers. Selected positions are highlighted.
 */
public class FriendManageAdapter extends RecyclerView.Adapter<FriendManageAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Activity activity;
    private final ArrayList<TrackerFriendFragment.Friend> friends;
    private final SparseBooleanArray selected;
    /**
     * 0 by default, which hides the status line on every row; only 1 shows it.
     */
    private int friendStatus = 0;
    private boolean group = false;
    private OnItemClickListener listener;

    public FriendManageAdapter(Activity activity, ArrayList<TrackerFriendFragment.Friend> friends, SparseBooleanArray selected) {
        this.activity = activity;
        this.friends = friends;
        this.selected = selected;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_manage_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TrackerFriendFragment.Friend friend = friends.get(position);
        String name = friend.getName();
        // A row is a header only with groups on and a name equal to one of the two localized
        // labels.
        boolean header = group && (name.equals(activity.getString(R.string.my_friends)) || name.equals(activity.getString(R.string.new_friends)));
        holder.nameText.setText(name);
        holder.nameText.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
        // The status line shows only for search results (status 1), and never on header rows.
        holder.statusText.setVisibility(friendStatus == 1 && !header ? View.VISIBLE : View.GONE);
        // The text is set even when the line is hidden. A visible friend reads as already a
        // friend, anyone else gets the invite hint.
        holder.statusText.setText(friend.isVisible() ? R.string.user_is_friend : R.string.user_invite_hint);
        // SparseBooleanArray.get is false for any position never put, so unselected rows get a
        // transparent background.
        holder.itemView.setBackgroundResource(selected.get(position) ? R.color.friend_selected : android.R.color.transparent);
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the row is tapped, not captured at bind time, so a row
            // that moved still reports where it is now. NO_POSITION, during a layout change, is
            // ignored.
            if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.onItemClick(v, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView statusText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_text);
            statusText = itemView.findViewById(R.id.status_text);
        }
    }
}
