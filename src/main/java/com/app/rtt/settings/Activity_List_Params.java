/*
 * Shows the rows of the table_params_web table as a single-choice list and returns the tapped row
 * to the caller. The caller passes an id and a col in the intent extras; these are echoed back
 * unchanged in the result with code 10006, together with the row's web_param_code and
 * web_param_name. Because the activity extends ListActivity, a lazily created AppCompatDelegate
 * supplies the toolbar support. A toolbar layout is inflated over the content, and the list is
 * padded so its first rows clear it.
 */
package com.app.rtt.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.app.rtt.viewer.Commons;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;
import com.lib.logger.R;

public class Activity_List_Params extends ListActivity {
    private static final String Tag = "MD_Activity_List_Params";
    private int id;
    private String col = "";
    private boolean is_oncreate = false;

    /**
     * Created on first use by getDelegate; it is used only to attach the toolbar as the action
     * bar.
     */
    private AppCompatDelegate mDelegate;

    private void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) mDelegate = AppCompatDelegate.create(this, null);
        return mDelegate;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app locale after a configuration change, because this activity handles
        // such changes without being recreated.
        Commons.initLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setTitle(getString(R.string.app_name));

        setContentView(com.app.rtt.viewer.R.layout.custom_list_params);
        LayoutInflater inflater = getLayoutInflater();
        // The app bar is added to android.R.id.content on top of the list layout, which is why the
        // list gets a top padding below.
        inflater.inflate(com.lorvito.updater.R.layout.app_bar, (ViewGroup) findViewById(android.R.id.content));

        Toolbar app_toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(app_toolbar);
        app_toolbar.setTitle(getString(R.string.app_name));
        app_toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        app_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        float margin_dpi = 2;
        int marginPx_h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_dpi, getResources().getDisplayMetrics());
        int marginPx_v = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_dpi, getResources().getDisplayMetrics());


        // Fallback top padding taken from a dimension resource; it is replaced by the theme's
        // action bar height whenever actionBarSize resolves.
        int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) this.getResources().getDimension(com.app.rtt.viewer.R.dimen.app_toolbar_dimen), getResources().getDisplayMetrics());

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            paddingTop = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        ListView listView = getListView();
        listView.setPadding(marginPx_h, paddingTop, marginPx_h, marginPx_v);
        // Marks the first onResume after onCreate. onResume clears it there and returns early on
        // later resumes; neither path does any other work.
        is_oncreate = true;

        Bundle extras = null;
        // Each read is guarded on its own. With no extras, id stays 0 and col stays "", and the
        // null dereference is logged rather than crashing.
        try {
            extras = getIntent().getExtras();
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }

        try {
            id = extras.getInt("id");
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }

        try {
            this.col = extras.getString("col");
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }

        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();

        String columns[] = {"_id", "web_param_name", "web_param_code"};

        // SimpleCursorAdapter binds as many columns as there are views in to, so _id and then
        // web_param_name go to text1. The name, written second, is what the row shows.
        int to[] = {android.R.id.text1, android.R.id.text1};

        Cursor cursor = SQL_DataBaseWrapper.GetValues(db, columns,
                "",
                "table_params_web");
        // Lets the activity deactivate and requery the cursor along with its own lifecycle.
        startManagingCursor(cursor);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, com.app.rtt.viewer.R.layout.simple_list_text_row_white, cursor, columns,
                to, 0);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns its cursor already moved to the tapped row, so the column
                // reads below come from that row.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                Intent data = new Intent();
                data.putExtra("id", Activity_List_Params.this.id);
                data.putExtra("col", Activity_List_Params.this.col);
                data.putExtra("code", cursor.getString(cursor.getColumnIndex("web_param_code")));
                data.putExtra("name", cursor.getString(cursor.getColumnIndex("web_param_name")));
                // The caller receives result code 10006 rather than RESULT_OK, together with the
                // original id and col so the reply can be tied back to its request.
                setResult(10006, data);
                finish();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(Tag, "resume", false);
        if (!is_oncreate) return;
        is_oncreate = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(Tag, "pause", false);
    }
}
