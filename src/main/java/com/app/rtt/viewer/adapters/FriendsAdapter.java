/*
 * Shows friend names with check boxes in one of two modes. In MODE_FRIENDS, each box shows and
 * sets a Friend's visible flag. In MODE_SMS, each box shows and edits whether the friend's name is
 * in the tracker's friend collection. After every change the name is coloured to mark whether its
 * state differs from what TrackerFriendViewModel holds: the loaded friend list at the same index,
 * or the default tracker's friends. Tapping the card flips the box, which runs the same check
 * handler, and that handler reports each change to OnItemCheckListener.
 */
package com.app.rtt.viewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.TrackerFriendFragment;
import com.app.rtt.deivcefragments.TrackerFriendViewModel;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import java.util.ArrayList;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ModelViewHolder> {
    private Context context;
    public static final int MODE_FRIENDS = 1;
    public static final int MODE_SMS = 2;
    /**
     * Holds only the most recently inflated item view.
     */
    private View view;
    /**
     * The same DeviceInfo the caller passed in. MODE_SMS edits its friend collection directly.
     */
    private final Commons.DeviceInfo tracker;

    public interface OnItemCheckListener {
        void OnCheck(int pos, boolean checked);
    }

    private TrackerFriendViewModel mViewModel;

    private ArrayList<TrackerFriendFragment.Friend> friendArrayList;
    private FriendsAdapter.OnItemCheckListener listener;

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.listener = listener;
    }

    private final int mode;

    @NonNull
    @Override
    public FriendsAdapter.ModelViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The parent's context is used for inflating, while colours are read from the
        // constructor's context.
        view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.friend_item_layout, viewGroup, false);
        return new FriendsAdapter.ModelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ModelViewHolder modelViewHolder, int i) {

        modelViewHolder.nameText.setText(friendArrayList.get(i).getName());

        // The card tap only flips the box. The box's checked-change listener, set in the holder,
        // does the actual state update.
        modelViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modelViewHolder.checkBox.setChecked(!modelViewHolder.checkBox.isChecked());
            }
        });

        // Setting the box here fires the holder's checked-change listener, just as a tap does.
        if (mode == MODE_FRIENDS)
            modelViewHolder.checkBox.setChecked(friendArrayList.get(i).isVisible());
        else
            modelViewHolder.checkBox.setChecked(tracker.getFriends().contains(friendArrayList.get(i).getName()));

        // Compares the friend with the loaded-data entry at the same index using equals. This
        // relies on both lists having the same order and the loaded list having at least i+1
        // entries.
        if (friendArrayList.get(i).equals(mViewModel.getFriendLoadedData().getValue().get(i)))
            modelViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.color_text));
        else
            modelViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.colorChanged));
    }

    @Override
    public int getItemCount() {
        return friendArrayList.size();
    }

    public class ModelViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private CheckBox checkBox;
        private CardView cardView;

        public ModelViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_text);

            cardView = itemView.findViewById(R.id.tracker_recycle);

            checkBox = itemView.findViewById(R.id.check_item);

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Position is read when the event fires rather than captured at bind time, so a
                // recycled holder updates the right friend.
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    if (mode == MODE_FRIENDS) {
                        // Writes straight into the shared list, so the caller's list sees the new
                        // visibility.
                        friendArrayList.get(pos).setVisible(isChecked);
                        if (friendArrayList.get(pos).equals(mViewModel.getFriendLoadedData().getValue().get(pos)))
                            nameText.setTextColor(context.getResources().getColor(R.color.color_text));
                        else
                            nameText.setTextColor(context.getResources().getColor(R.color.colorChanged));
                    } else {
                        if (isChecked) {
                            tracker.getFriends().add(friendArrayList.get(pos).getName());
                        } else {
                            tracker.getFriends().remove(friendArrayList.get(pos).getName());
                        }
                        // The view model's default tracker is the reference set for marking a
                        // changed SMS choice.
                        Commons.DeviceInfo tm = mViewModel.getDefTracker().getValue();
                        if (tracker != null && tm != null) {
                            // The colour changes when membership differs between the edited
                            // tracker and the default one. Example: ticking friend "A" while the
                            // default set lacks "A" gives colorChanged, and unticking it again
                            // gives color_text.
                            if ((tracker.getFriends().contains(friendArrayList.get(pos).getName()) && !tm.getFriends().contains(friendArrayList.get(pos).getName())) ||
                                    (!tracker.getFriends().contains(friendArrayList.get(pos).getName()) && tm.getFriends().contains(friendArrayList.get(pos).getName()))) {
                                nameText.setTextColor(context.getResources().getColor(R.color.colorChanged));
                            } else {
                                nameText.setTextColor(context.getResources().getColor(R.color.color_text));
                            }
                        }

                    }
                }
                // The listener runs after the mode-specific update, in both modes, using the
                // position read again at this moment.
                if (listener != null)
                    listener.OnCheck(getAdapterPosition(), isChecked);

            });
        }
    }

    /**
     * Items are kept by reference, not copied.
     */
    public FriendsAdapter(Context context, ArrayList<TrackerFriendFragment.Friend> items, TrackerFriendViewModel mViewModel, int mode, Commons.DeviceInfo tracker) {
        this.friendArrayList = items;
        this.context = context;
        this.mViewModel = mViewModel;
        this.mode = mode;
        this.tracker = tracker;
    }
}
