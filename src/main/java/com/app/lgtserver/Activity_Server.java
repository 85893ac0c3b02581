/*
 * Lets the user keep the default monitoring platform name or type another one. The OK button then
 * either returns the default name to the caller or hands the typed name to
 * Connection.TaskConfirmServerThread. onCreate reads an optional "platform" extra, prepares the
 * text field and wires two click handlers. Both handlers share edit_server and the
 * chekbox_other_server check box, and the check box decides which path the OK button takes.
 */
package com.app.lgtserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.app.lgtregistration.R;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

public class Activity_Server extends Activity {
    private final static String Tag = "RTT_Server";
    private EditText edit_server;
    /**
     * Set in onCreate and cleared by the first onResume after it.
     */
    private boolean is_oncreate = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through ContextUtils.setLocale first, so this activity's
        // resources come from the context that call returns.
        super.attachBaseContext(ContextUtils.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_form);
        Logger.i(Tag, "onCreate", false);
        is_oncreate = true;

        String server = "";
        // getExtras() returns null when the intent carries no extras; the resulting
        // NullPointerException is caught and server stays empty.
        try {
            server = getIntent().getExtras().getString("platform");
        } catch (NullPointerException ex) {
        }
        edit_server = findViewById(R.id.edit_server);
        // Only a missing or empty extra fills the field with the default platform name and locks
        // it against typing.
        if (server == null || server.equals("")) {
            edit_server.setText(WebApi.getMonitoringPlatformName(this));
            edit_server.setEnabled(false);
            edit_server.setInputType(InputType.TYPE_NULL);
        }

        LinearLayout layout_other_server = findViewById(R.id.layout_other_server);
        // Tapping anywhere in the row flips the check box by hand; checking it clears and unlocks
        // the field, and unchecking it restores the locked default name.
        layout_other_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox other_server = findViewById(R.id.chekbox_other_server);
                boolean ischecked = other_server.isChecked();
                other_server.setChecked(!ischecked);

                if (!ischecked) {
                    edit_server.setEnabled(true);
                    edit_server.setText("");
                    edit_server.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    edit_server.setEnabled(false);
                    edit_server.setText(WebApi.getMonitoringPlatformName(getApplicationContext()));
                    edit_server.setInputType(InputType.TYPE_NULL);
                }
            }
        });

        ImageButton btn_ok = findViewById(R.id.btn_save_server);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox other_server = findViewById(R.id.chekbox_other_server);
                String caption = edit_server.getText().toString();

                // An unchecked box or empty text both end the screen with result code 10007 and
                // the default name, without starting any check.
                if (!other_server.isChecked() || caption.equals("")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("platform", WebApi.getMonitoringPlatformName(getApplicationContext()));
                    setResult(10007, returnIntent);
                    finish();
                    return;
                }

                // Otherwise the typed text is passed as the first parameter with two empty
                // strings, and the activity stays open while the thread runs.
                Connection.TaskConfirmServerThread thread = new Connection.TaskConfirmServerThread(Activity_Server.this).setParams(caption, "", "");
                thread.start();
            }
        });


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!is_oncreate) return;
        is_oncreate = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
