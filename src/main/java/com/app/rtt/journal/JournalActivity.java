/*
 * Shows the chosen day's journal events and lets the user pick another day or open the filter
 * screen. Rows come from the LiveData of JournalViewModel, which the list observes. onResume
 * starts each load, so the list loads on the first show and again after the filter screen closes;
 * picking a day loads it too. The day is kept in the view model, so it survives configuration
 * changes.
 */
package com.app.rtt.journal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The event journal: the events of the filter's trackers on the chosen day. The filter button
 * opens JournalFilterActivity; the list is loaded again each time the screen comes back.
 */
public class JournalActivity extends AppCompatActivity {

    private JournalViewModel journalViewModel;
    /**
     * The adapter's own copy of the last loaded list, refilled on each update.
     */
    private final ArrayList<JournalViewModel.Event> events = new ArrayList<>();
    private Button dateButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.journal_activity_layout);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), findViewById(R.id.journal_root));
        journalViewModel = new ViewModelProvider(this).get(JournalViewModel.class);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.journal_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        dateButton = findViewById(R.id.date_button);
        dateButton.setText(Commons.dateToString(journalViewModel.day));
        // The picker gives the chosen day at midnight UTC; the same day is taken in local time.
        dateButton.setOnClickListener(v -> Commons.setCalendar(this, R.string.journal_day, getSupportFragmentManager(), selection -> {
            // For example, in a zone five hours behind UTC, midnight UTC of the chosen day is
            // 19:00 of the previous day locally. Reading the fields in UTC and setting them
            // locally after clear keeps the chosen day, at local midnight.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.setTimeInMillis(selection);
            Calendar local = Calendar.getInstance();
            local.clear();
            local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
            journalViewModel.day = local.getTimeInMillis();
            dateButton.setText(Commons.dateToString(journalViewModel.day));
            journalViewModel.loadEvents(this);
        }));
        findViewById(R.id.filter_button).setOnClickListener(v ->
                startActivity(new Intent(this, JournalFilterActivity.class)));

        RecyclerView recyclerView = findViewById(R.id.journal_recycler);
        EventAdapter adapter = new EventAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        TextView emptyText = findViewById(R.id.empty_text);
        // A null list means the load failed and shows the error text, while an empty list shows
        // the no-data text. The text is visible only when no event is listed.
        journalViewModel.getEvents().observe(this, list -> {
            events.clear();
            if (list != null)
                events.addAll(list);
            adapter.notifyDataSetChanged();
            emptyText.setText(list == null ? R.string.load_journal_error : R.string.tracker_choice_no_data);
            emptyText.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs after onCreate, so it makes the first load, and it reloads under a
        // changed filter after JournalFilterActivity closes.
        journalViewModel.loadEvents(this);
    }

    /**
     * As an inner class, it reads the activity's events list and resources.
     */
    private class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.journal_event_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JournalViewModel.Event event = events.get(position);
            String[] channels = getResources().getStringArray(R.array.journal_events_notetype);
            holder.nameText.setText(event.name);
            // A channel index past the end of the names array shows no channel name.
            holder.timeText.setText(event.time + "  " + (event.channel < channels.length ? channels[event.channel] : ""));
            holder.eventText.setText(event.text);
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        /**
         * Holds the three text views so that a bind doesn't search for them again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText, timeText, eventText;

            ViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.name_text);
                timeText = itemView.findViewById(R.id.time_text);
                eventText = itemView.findViewById(R.id.event_text);
            }
        }
    }
}
