/*
 * Lets the user choose, order and caption the top sheet's cards, all on one in-memory list of
 * TopSheetParam rows. The view model's getTopSheetParamsData fills that list. The adapter's check
 * boxes flip each row's enabled flag in place, and the drag callback reorders the same list. Save
 * hands a copy of the list and the caption switch to saveParams. The screen closes only when
 * getUpdateParamsComplete reports true.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.play.core.splitcompat.SplitCompat;

import java.util.ArrayList;

/**
 * Chooses the cards of the map's top sheet: which values show (check boxes), their order (long
 * press and drag) and whether the cards carry captions. Save writes the list in its shown order
 * through TrackerPathViewModel.saveParams and closes the screen once the rows are stored.
 */
public class SetTopParamsActivity extends AppCompatActivity {

    /**
     * The adapter, the drag callback and the observer all share this one list; it is cleared and
     * refilled, never replaced, so the adapter keeps reading the current rows.
     */
    private final ArrayList<TopSheetParam> params = new ArrayList<>();
    private ParamsAdapter adapter;
    private CheckBox headerCheck;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-wrapped context is attached before anything is inflated, so strings come out
        // in the chosen language; SplitCompat then gives the activity access to the code and
        // resources of installed split modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.top_params_layout);
        LinearLayout root = findViewById(R.id.top_params_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.top_params_title);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        headerCheck = findViewById(R.id.header_check);
        RecyclerView recyclerView = findViewById(R.id.params_recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ParamsAdapter();
        recyclerView.setAdapter(adapter);
        // Only vertical drags are allowed and the swipe directions are 0, so onSwiped is never
        // reached and no row can be swiped away; by ItemTouchHelper's default, a drag starts on a
        // long press.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                int from = source.getBindingAdapterPosition();
                int to = target.getBindingAdapterPosition();
                // The row object itself moves, so its enabled flag travels with it; for example,
                // dragging row 0 onto row 2 of [a, b, c, d] gives [b, c, a, d].
                params.add(to, params.remove(from));
                adapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(recyclerView);

        TrackerPathViewModel viewModel = new ViewModelProvider(this).get(TrackerPathViewModel.class);
        // All rows, shown or not, in their stored order; the caption switch follows the first row.
        viewModel.getTopSheetParamsData().observe(this, list -> {
            // The rows are copied into the shared list instead of swapping the reference, since
            // the adapter reads params directly; an empty list leaves the caption switch as the
            // layout set it.
            if (list == null) return;
            params.clear();
            params.addAll(list);
            if (!params.isEmpty())
                headerCheck.setChecked(params.get(0).isHeaderShow());
            adapter.notifyDataSetChanged();
        });
        viewModel.getUpdateParamsComplete().observe(this, complete -> {
            // Only true closes the screen; false or null leaves it open, so the user can save
            // again.
            if (Boolean.TRUE.equals(complete)) {
                setResult(RESULT_OK);
                finish();
            }
        });
        viewModel.getTopSheetParams(false);

        Button saveButton = findViewById(R.id.save_button);
        // A copy is saved, so drags or taps made afterwards don't change the list while it is
        // being written; the one caption switch is passed for all rows.
        saveButton.setOnClickListener(v -> viewModel.saveParams(new ArrayList<>(params), headerCheck.isChecked()));
    }

    private class ParamsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CheckBox box = new CheckBox(parent.getContext());
            box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(box) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CheckBox box = (CheckBox) holder.itemView;
            TopSheetParam param = params.get(position);
            // The old listener is cleared before setChecked, so a recycled box doesn't write this
            // row's state into the row it showed before.
            box.setOnCheckedChangeListener(null);
            box.setText(param.getParamString(SetTopParamsActivity.this));
            box.setChecked(param.isEnabled());
            // The lambda captures this row's object, so a tap changes that row in params directly
            // and Save picks the change up.
            box.setOnCheckedChangeListener((button, checked) -> param.setEnabled(checked));
        }

        @Override
        public int getItemCount() {
            return params.size();
        }
    }
}
