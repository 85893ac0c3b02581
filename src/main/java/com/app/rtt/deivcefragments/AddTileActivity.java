/*
 * Lets the user add a new custom map tile source or edit a stored one, then writes the whole tile
 * list back through UserTileStorage. The intent extra "mode" picks the behaviour: 1 fills the form
 * from the tile at "position" and replaces it on save, any other value appends a new tile. The
 * form holds a name, a description, up to three server addresses revealed step by step, a
 * draggable XYZ order and a file type. Saving rebuilds a Tile from the form, stores the list and
 * finishes with RESULT_OK.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.maps.usertiles.UserTileStorage;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.adapters.MapXYZOrderAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddTileActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private FloatingActionButton fab;
    private Button saveButton, cancelButton;
    private TextInputLayout addr2, addr3;

    private TextInputEditText additionalParams;

    private TextInputEditText nameEdit, descEdit, addr1Edit, addr2Edit, addr3Edit;
    private MapXYZOrderAdapter mapXYZAdapter;
    MaterialAutoCompleteTextView spinnerFileType;
    private ArrayAdapter<String> fileTypeadapter;
    /**
     * Full list loaded from preferences in onCreate; save edits it in memory and then writes all
     * of it back.
     */
    private ArrayList<Tile> tileList;
    private SharedPreferences preferences;
    /**
     * mode 1 means edit the tile at position; every other value is treated as adding a new tile.
     */
    private int mode = 0, position = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale before the activity uses it, so resources
        // resolve in that language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        // Makes code and resources from installed on-demand split modules reachable from this
        // activity.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.add_tile_layout);
        RelativeLayout rootLayout = findViewById(R.id.add_tile_layout_root);
        Commons.EnableEgdeToEdgeforActivity(AddTileActivity.this, getWindow(), rootLayout);
        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        nameEdit = findViewById(R.id.tile_edit);
        descEdit = findViewById(R.id.desc_edit);
        addr1Edit = findViewById(R.id.address_edit);
        addr2Edit = findViewById(R.id.address1_edit);
        addr3Edit = findViewById(R.id.address2_edit);
        addr2 = findViewById(R.id.address1_layout);
        addr3 = findViewById(R.id.address2_layout);
        fab = findViewById(R.id.fab);
        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(com.lorvito.updater.R.id.cancel_button);
        // Both adapters must exist before the edit-mode block below, which reads fileTypeadapter
        // and writes into mapXYZAdapter.
        setXYZOrder();
        setFileTypeSpinner();
        additionalParams = findViewById(R.id.aditional_params);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Loaded before the intent is read because the edit branch indexes into this list.
        tileList = UserTileStorage.load(preferences);
        // With no extras, mode and position stay 0, so the screen opens in add mode.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("mode"))
                mode = getIntent().getExtras().getInt("mode");
            if (getIntent().getExtras().containsKey("position"))
                position = getIntent().getExtras().getInt("position");
        }
        if (mode == 1) {
            // An out-of-range index closes the screen before any listener is set, so save can
            // never reach tileList.get with a bad position.
            if (position < 0 || position >= tileList.size()) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.tile_not_found));
                finish();
                return;
            }
            Tile tile = tileList.get(position);
            nameEdit.setText(tile.getName());
            descEdit.setText(tile.getDescription());
            // Each extra stored server reveals its address field; with three servers the add
            // button is hidden because no hidden field is left.
            if (tile.getServers().size() > 0)
                addr1Edit.setText(tile.getServers().get(0));
            if (tile.getServers().size() > 1) {
                addr2Edit.setText(tile.getServers().get(1));
                addr2.setVisibility(View.VISIBLE);
            }
            if (tile.getServers().size() > 2) {
                addr3Edit.setText(tile.getServers().get(2));
                addr3.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
            additionalParams.setText(tile.getAdditionalParams());
            // This local position shadows the field and only indexes the spinner; save still uses
            // the field. ArrayAdapter.getPosition returns -1 for an unknown type, which falls back
            // to the first entry.
            int position = fileTypeadapter.getPosition(tile.getFileType());
            if (position < 0) position = 0;
            String item = fileTypeadapter.getItem(position);
            if(item!=null)
                spinnerFileType.setText(item, false);
            List<String> items = new ArrayList<>();
            // Pulls out each brace-delimited token, so "{z}/{x}/{y}" gives "{z}", "{x}" and "{y}";
            // any other count leaves the adapter's current order unchanged.
            Pattern pattern = Pattern.compile("\\{[^}]*\\}");
            Matcher matcher = pattern.matcher(tile.getXyzOrder());
            while(matcher.find())
                items.add(matcher.group());
            if (items.size() == 3) {
                mapXYZAdapter.setItems(items);
            }
        }

        // Each tap reveals the next hidden address field, the second before the third, and the
        // button hides itself once the third is shown.
        fab.setOnClickListener(v -> {
            if (addr2.getVisibility() == View.GONE) {
                addr2.setVisibility(View.VISIBLE);
            } else if (addr3.getVisibility() == View.GONE) {
                addr3.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
        });
        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        saveButton.setOnClickListener(v -> {
            // Name and first address are required; the description and the other addresses may be
            // empty.
            if (nameEdit.getText().toString().length() == 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.tile_field_empty));
                return;
            }
            if (addr1Edit.getText().toString().length() == 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.tile_field_empty));
                return;
            }
            String xyzorder = mapXYZAdapter.getOrder().toString();
            String filetype = spinnerFileType.getText().toString();
            String params = additionalParams.getText().toString();
            // A new tile gets the first free id from getAvailableId, while an edited tile keeps
            // the id of the entry it replaces.
            Tile tile = new Tile(mode == 0 ? getAvailableId() : tileList.get(position).getId(), nameEdit.getText().toString(), descEdit.getText().toString(), xyzorder, filetype, params);
            // Cleared first so the server list holds only the addresses typed into the form.
            tile.getServers().clear();
            tile.getServers().add(addr1Edit.getText().toString());
            // Empty optional addresses are skipped, so a filled third field with an empty second
            // becomes the second server.
            if (addr2Edit.getText().toString().length() != 0)
                tile.getServers().add(addr2Edit.getText().toString());
            if (addr3Edit.getText().toString().length() != 0)
                tile.getServers().add(addr3Edit.getText().toString());
            if (mode == 1)
                tileList.set(position, tile);
            else
                tileList.add(tile);
            // The whole list is rewritten, not just the changed tile.
            UserTileStorage.save(preferences, tileList);
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(getString(R.string.tile_user_add));
    }

    /**
     * Returns the first of 14, 15, 16, 17 and 18 not used by a stored tile; with ids 14 and 15
     * taken it returns 16, and if all five are taken it returns 14.
     */
    private int getAvailableId() {
        ArrayList<Integer> list = new ArrayList<>();
        for (Tile tile : tileList)
            list.add(tile.getId());
        if (!list.contains(14))
            return 14;
        if (!list.contains(15))
            return 15;
        if (!list.contains(16))
            return 16;
        if (!list.contains(17))
            return 17;
        if (!list.contains(18))
            return 18;
        return 14;
    }

    private void setXYZOrder() {
        RecyclerView recyclerView = findViewById(R.id.zxy_order);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mapXYZAdapter = new MapXYZOrderAdapter();
        recyclerView.setAdapter(mapXYZAdapter);
        // Items can be dragged in any direction; the 0 swipe flags turn swiping off.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                // The adapter reorders its own data; returning true tells ItemTouchHelper the move
                // was accepted.
                mapXYZAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Only a started drag enlarges and lifts the item; clearView undoes both when the
                // drag ends.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    View itemView = viewHolder.itemView;

                    itemView.animate()
                            .scaleX(1.1f) // увеличение при начале перемещения
                            .scaleY(1.1f)
                            .setDuration(150)
                            .start();

                    itemView.setElevation(16f); // поднятие выше при начале перемещения
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                View itemView = viewHolder.itemView;
                itemView.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(150)
                        .start();
                // Puts the elevation back to 0 so the dropped item sits level with the others.
                itemView.setElevation(0f);
            }

            // Left empty because swiping is never enabled.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {}

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    private void setFileTypeSpinner() {
        spinnerFileType = findViewById(R.id.spinner_filetypw);
        // The fixed file type choices; the first, "png", is preset as the default.
        String[] items = new String[]{"png", "jpg", "pbf", "webp"};
        fileTypeadapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, items);
        spinnerFileType.setAdapter(fileTypeadapter);
        String type = fileTypeadapter.getItem(0).toString();
        spinnerFileType.setText(type, false);
    }
}
