/*
 * Small stand-in for the Android-FileBrowser library's FolderChooser, written for this project
 * (the library is served by no registry here). A folder picker over the file system, built in
 * code: it starts in INITIAL_DIRECTORY (or external storage when that is empty or missing), lists
 * the sub-folders of the current folder (and, with the ALL filter, its files, which can't be
 * chosen), ".." goes up, and OK returns RESULT_OK with Uri.fromFile(folder) as the data. The
 * "lang" extra sets the language of the buttons.
 */
package com.aditya.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aditya.filebrowser.fileoperations.Operations;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FolderChooser extends Activity {
    private static final String UP = "..";

    private File current;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String start = getIntent().getStringExtra("INITIAL_DIRECTORY");
        current = start == null || start.isEmpty() ? null : new File(start);
        if (current == null || !current.isDirectory()) {
            current = Environment.getExternalStorageDirectory();
        }

        Context texts = this;
        String lang = getIntent().getStringExtra("lang");
        if (lang != null && !lang.isEmpty()) {
            Configuration config = new Configuration(getResources().getConfiguration());
            config.setLocale(Locale.forLanguageTag(lang));
            texts = createConfigurationContext(config);
        }

        pathView = new TextView(this);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        pathView.setPadding(pad, pad, pad, pad);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            @Override
            public boolean isEnabled(int position) {
                File entry = entries.get(position);
                return entry == null || entry.isDirectory();
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File entry = entries.get(position);
            show(entry == null ? current.getParentFile() : entry);
        });

        Button cancel = new Button(this);
        cancel.setText(texts.getString(android.R.string.cancel));
        cancel.setOnClickListener(v -> finish());
        Button ok = new Button(this);
        ok.setText(texts.getString(android.R.string.ok));
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(current)));
            finish();
        });
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pathView);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons);
        setContentView(root);
        show(current);
    }

    /** Lists a folder: ".." first where it has a parent, then its folders, then (ALL) its files. */
    private void show(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        entries.clear();
        adapter.clear();
        if (folder.getParentFile() != null) {
            entries.add(null);
            adapter.add(UP);
        }
        File[] children = folder.listFiles();
        if (children == null) {
            children = new File[0];
        }
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        boolean withFiles = Operations.getInstance(this).getmCurrentFilterOption() == Constants.FILTER_OPTIONS.ALL;
        for (File child : children) {
            if (child.isDirectory()) {
                entries.add(child);
                adapter.add(child.getName() + "/");
            }
        }
        for (File child : children) {
            if (withFiles && !child.isDirectory()) {
                entries.add(child);
                adapter.add(child.getName());
            }
        }
    }
}
