/*
 * Shows the user's tiles loaded from shared preferences through UserTileStorage and opens
 * AddTileActivity to add a tile or edit a tapped one. It also deletes the tiles selected in the
 * adapter, after the user confirms. When the editor closes, tiles are reloaded from storage into
 * the same list the adapter was built with. After every load or deletion the empty-state layout is
 * shown or hidden to match the list.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.maps.usertiles.UserTileStorage;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

public class TileListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ImageButton addButton;
    private ImageButton deleteButton;
    private Toolbar toolbar;
    private SharedPreferences preferences;
    private TileRecycleAdapter adapter;

    private ArrayList<Tile> tileList;

    private LinearLayout noitemLayout;
    private TextView noItemText;

    private int ADD_TILE_REQUEST = 100;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The result code is ignored: the list is always reloaded. The existing list
     * object, the one given to the adapter, is cleared and refilled rather than replaced.
     */
    private final ActivityResultLauncher<Intent> AddTileRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result ->
    {
        tileList.clear();
        tileList.addAll(UserTileStorage.load(preferences));
        adapter.notifyDataSetChanged();
        if(tileList.size() == 0)
        {
            noitemLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            noitemLayout.setVisibility(View.GONE);
        }
    });


    /**
     * Applies the app's locale to the base context, and installs split support so that resources
     * from a dynamic feature module resolve in this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Commons.initLocale(this);

        setContentView(R.layout.tile_list_layout);

        RelativeLayout rootView = findViewById(R.id.tile_list_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), rootView);

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        recyclerView = findViewById(R.id.link_recycleview);
        addButton = findViewById(R.id.add_button);
        deleteButton = findViewById(R.id.delete_button);

        noitemLayout = findViewById(R.id.no_item_layout);
        noItemText = findViewById(R.id.noitem_text);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Loaded once here; afterwards this same list object is cleared, refilled or shortened,
        // never reassigned.
        tileList = UserTileStorage.load(preferences);
        adapter = new TileRecycleAdapter(getApplicationContext(), tileList, recyclerView, false);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);


        addButton.setOnClickListener(view ->
        {
            // Once five tiles exist, the button shows a limit message instead of opening the
            // editor.
            if(tileList.size() == 5)
            {
                Commons.showAlertDialog(TileListActivity.this,getString(R.string.tile_user_limit));
                return;
            }

            Intent intent = new Intent(TileListActivity.this, AddTileActivity.class);
            // The add button sends mode 0; an item tap sends mode 1 together with the tapped
            // position.
            intent.putExtra("mode", 0);
            AddTileRequestLauncher.launch(intent);
        });

        adapter.setOnItemClickListener((view, position) ->
        {
            Intent intent = new Intent(TileListActivity.this, AddTileActivity.class);
            intent.putExtra("mode", 1);
            intent.putExtra("position", position);
            AddTileRequestLauncher.launch(intent);
        });

        deleteButton.setOnClickListener(view ->
        {
            if(adapter.getSelectedItems().size() == 0)
            {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.tile_delete_warning));
                return;
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(TileListActivity.this);
            builder.setTitle(getString(R.string.block_device_title));
            builder.setMessage(getString(R.string.tile_delete_package_message));
            builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialogInterface, i) ->
            {
               // Walks backwards so that removing an entry does not shift the indexes still to be
               // checked in the selection flags.
               for(int index = tileList.size() - 1; index >= 0; index--)
               {
                   if(adapter.getSelectedItems().get(index))
                   {
                       tileList.remove(index);
                   }
               }

               // Saves the shortened list before the selection is reset, so the stored list and
               // the screen agree.
               UserTileStorage.save(preferences, tileList);

               // Leaves select mode and clears the flags, because the old flags would now line up
               // with shifted positions.
               adapter.setSelectMode(false);
               adapter.getSelectedItems().clear();
               adapter.notifyDataSetChanged();

               if(tileList.size() == 0)
               {
                   noitemLayout.setVisibility(View.VISIBLE);
               }
               else
               {
                   noitemLayout.setVisibility(View.GONE);
               }
            });

            builder.setNegativeButton(R.string.no, (dialogInterface, i) ->
            {

            });

            AlertDialog dialog = builder.create();
            dialog.show();
        });

        // Sets the initial empty-state visibility; the same check runs again after each reload and
        // each deletion.
        if(tileList.size() == 0)
        {
            noitemLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            noitemLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set in onResume, after setSupportActionBar in onCreate, so the title is applied again
        // each time the activity comes back to the front.
        toolbar.setTitle(getString(R.string.tile_user_group));
    }
}
