/*
 * Binds each SmsSet's name and command text into an inflated card, and turns a tap on the card
 * into an ACTION_SENDTO intent with an "smsto:" address and the command as the "sms_body" extra.
 * The adapter keeps the caller's list, device and listener as given. The inner view holder reads
 * them when the card is tapped, so the phone number checked is the one the device object holds at
 * that moment.
 */
package com.app.rtt.viewer.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.SmsSet;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import java.util.ArrayList;

/**
 * The SMS commands of the collection assigned to a tracker, on the SMS tab of its info card. A tap
 * opens the messaging app with the command addressed to the tracker's phone; a tracker without a
 * phone number calls the listener instead.
 */
public class SmsCommandAdapter extends RecyclerView.Adapter<SmsCommandAdapter.ViewHolder> {

    /**
     * Takes no arguments, so the implementer must already know which tracker the card belongs to.
     */
    public interface OnNoPhoneListener {
        void onNoPhone();
    }

    private final AppCompatActivity activity;
    private final ArrayList<SmsSet> list;
    private final Commons.DeviceInfo device;
    private final OnNoPhoneListener listener;

    /**
     * The list is kept by reference, not copied, so changes to it show only after the caller
     * notifies the adapter.
     */
    public SmsCommandAdapter(AppCompatActivity activity, ArrayList<SmsSet> list, Commons.DeviceInfo device, OnNoPhoneListener listener) {
        this.activity = activity;
        this.list = list;
        this.device = device;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sms_cmd_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // As on the collection's screen, a command without a name gets a placeholder title.
        if (list.get(position).getName().length() == 0)
            holder.nameText.setText(R.string.signalling_without_name);
        else
            holder.nameText.setText(list.get(position).getName());
        holder.descText.setText(list.get(position).getCommand());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Non-static so that the click handler can reach the adapter's activity, list, device and
     * listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText, descText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_text);
            descText = itemView.findViewById(R.id.desc_text);
            // The layout's more button is hidden here, which leaves the whole card as the only tap
            // target.
            itemView.findViewById(R.id.more_button).setVisibility(View.GONE);
            itemView.findViewById(R.id.sms_card).setOnClickListener(v -> {
                // While a row is being removed or the data is changing, this is NO_POSITION, and
                // the tap is then ignored.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                // An empty number goes to the listener rather than becoming an intent with the
                // bare address "smsto:".
                if (device.getPhone().length() == 0) {
                    listener.onNoPhone();
                    return;
                }
                // The number is appended as it is, so a phone "+100" gives the URI "smsto:+100".
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + device.getPhone()));
                intent.putExtra("sms_body", list.get(position).getCommand());
                activity.startActivity(intent);
            });
        }
    }
}
