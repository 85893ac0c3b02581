/*
 * Shows the web page named by the launching intent's data URI and turns taps on links ending in
 * ".map" into DownloadManager downloads. If no map folder arrived in the "map_folder" extra, a
 * folder chooser runs first and its result queues the download into that folder. Otherwise the
 * download is queued at once. Every queued download id is appended to the comma-separated
 * "download_ids" default preference. The link handler and the chooser result set the shared fields
 * content_url and map_path, which get_file_name and the completion dialog in
 * download_process_finish later read.
 */
package com.app.rtt.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FolderChooser;
import com.aditya.filebrowser.fileoperations.Operations;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.downloadfile.DownloadTaskComplete;
import com.lib.logger.Logger;

import java.io.File;

/**
 * Implements DownloadTaskComplete so that download results are reported through
 * download_process_finish, which shows a one-button dialog.
 */
public class Activity_Web extends AppCompatActivity implements DownloadTaskComplete {

    /**
     * Reapplies the app locale after a configuration change, so strings stay in the chosen
     * language rather than reverting to the system one.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Commons.initLocale(this);
    }

    /**
     * Wraps the base context with the app locale before it is attached.
     * SplitCompat.installActivity then lets this activity reach resources from installed Play
     * Feature Delivery splits.
     */
    @Override
    protected void attachBaseContext(Context newBase){

        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    private static final int APP_FOLDER_REQUEST = 2001;

    private WebView webView;
    /**
     * URL of the last ".map" link tapped. get_file_name derives from it, and it is set before the
     * chooser launches, so the chooser result can still read it.
     */
    private String content_url;
    /**
     * Folder where an existing map file is looked for and which the completion dialog names. An
     * empty value sends the next ".map" tap through the folder chooser, whose result replaces it.
     */
    private String map_path;

    private OnBackPressedCallback backCallback;
    /**
     * Holds the instance registered in onResume, so onPause unregisters that same receiver.
     */
    private BroadcastReceiver downloadReceiver;

    private static final String Tag = "MD_Activity_Web";

    /**
     * The launching intent must carry a data URI, since that URI is the page loaded into the
     * WebView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setTitle(getString(com.lib.logger.R.string.app_name));
        setContentView(R.layout.web);
        LinearLayout root = findViewById(R.id.web_root);
        Commons.EnableEgdeToEdgeforActivity(this,getWindow(),root);

        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle(getString(com.lib.logger.R.string.app_name));

        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Intent intent_received = getIntent();
        Uri url = intent_received.getData();

        // With no extras at all, getExtras() returns null. The resulting NullPointerException is
        // caught and map_path becomes empty, so the first ".map" tap opens the folder chooser.
        try {
            Bundle extras = getIntent().getExtras();
            map_path = extras.getString("map_folder");
        } catch (NullPointerException e) {
            map_path = "";
            Logger.e(Tag,"",e,false);
        }
        webView = findViewById(R.id.web_view);
        // Routes every navigation through Callback, so ordinary links stay inside this WebView and
        // ".map" links become downloads.
        webView.setWebViewClient(new Callback());
        if (Commons.isNightMode(this))
            webView.setBackgroundColor(getResources().getColor(R.color.md_theme_onSecondary));
        webView.loadUrl(url.toString());
        // Registered after webView is assigned, because the back callback reads webView.
        setOnBackPressed();
    }


    /**
     * Decides per URL whether to navigate or to download. It always returns true, so the WebView
     * never navigates on its own.
     */
    private class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.endsWith(".map")) {
                content_url = url;
                // No folder is known yet. The chooser gets single-selection mode and the app
                // language, and the shared Operations instance is set to show folders only before
                // launching. AppFolderRequestLauncher's callback then continues the download.
                if (map_path.equals("")) {
                    Intent intent = new Intent(getApplicationContext(), FolderChooser.class);
                    intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                    intent.putExtra("INITIAL_DIRECTORY", map_path);
                    intent.putExtra("lang",Commons.getCurrentLocale(getApplicationContext()));
                    Operations.getInstance(getApplicationContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.FOLDER);
                    AppFolderRequestLauncher.launch(intent);
                } else {
                    try {
                        // A folder is known, so the file is downloaded into the public Downloads
                        // directory under the URL's last path segment.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(content_url));

                        request.setDescription(get_file_name());
                        request.setTitle(getString(R.string.map_download_cation));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                        // For example, content_url ".../maps/city.map" gives the destination
                        // Downloads/city.map.
                        request.setDestinationUri(Uri.parse("file://"+ Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+get_file_name()));

                        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        // A file with the same name already in map_path triggers a confirmation
                        // first. Choosing No queues nothing.
                        if ((new File(map_path+"/"+get_file_name())).exists()) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Web.this);
                            builder.setTitle(getString(R.string.map_loaded_title));
                            builder.setMessage(getString(R.string.map_loaded_exist));
                            builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
                                // Equal free space on both folders is taken to mean they sit on
                                // the same volume. In that case the existing map is deleted first
                                // when free space is below its size. For example, 100 MB free
                                // against a 150 MB existing file causes the deletion.
                                long free_size_app = (new File(map_path)).getFreeSpace();
                                long free_size_download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getFreeSpace();
                                Logger.v(Tag,"Free size of map folder = "+free_size_app,false);
                                Logger.v(Tag,"Free size of download folder = "+free_size_download,false);
                                boolean on_same_drive = (free_size_app== free_size_download);
                                File destination_file = new File(map_path + "/" + get_file_name());
                                if (on_same_drive && free_size_app < destination_file.length()) {
                                    destination_file.delete();
                                }
                                // enqueue returns the id that is later used to match the finished
                                // download. The first id is stored alone, and later ids are
                                // appended after a comma, so "12" becomes "12,15" with no leading
                                // comma.
                                long downloadID = manager.enqueue(request);
                                String ids = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("download_ids", "");
                                if (ids.equals("")) {
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", String.valueOf(downloadID)).commit();
                                } else {
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", ids + "," + String.valueOf(downloadID)).commit();
                                }
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));
                            });
                            builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> {
                            });
                            builder.show();
                        } else {
                            // The same enqueue-and-record steps as the confirmed path, used when
                            // no earlier copy exists.
                            long downloadID = manager.enqueue(request);
                            String ids = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("download_ids", "");
                            if (ids.equals("")) {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", String.valueOf(downloadID)).commit();
                            } else {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", ids + "," + String.valueOf(downloadID)).commit();
                            }
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));
                        }
                    } catch (SecurityException e) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_folder_error));
                    }
                }
            } else
                view.loadUrl(url);
            return true;
        }
    }

    private String get_file_name(){
        try {
            int slash = content_url.lastIndexOf("/");
            return content_url.substring(slash + 1);
        }catch (IndexOutOfBoundsException e){
            Logger.e(Tag,"",e,true);
            return "";
        }
    } // End get_file_name

    /**
     * Back first steps through WebView history. The activity finishes only when there is nothing
     * left to go back to.
     */
    private void setOnBackPressed() {
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack())
                    webView.goBack();
                else
                    finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The receiver is registered only while the activity is in the foreground, paired with the
        // unregister in onPause.
        downloadReceiver = Commons.registerDownloadReceivr(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Commons.unregisterDownloadReceiver(this, downloadReceiver);
    }

    @Override
    public void download_process_finish(int result) {
        Context mContext = this;
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View alert_dialog = inflater.inflate(R.layout.custom_alert, null, false);

        // Sizes the dialog to 80% of the visible window width. For example, a 1080 px wide frame
        // gives 864 px.
        Rect displayRectangle = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // Theme_Panel with a transparent window background lets the custom layout supply all the
        // visuals. The dialog cannot be cancelled, so only OK closes it.
        final Dialog alert = new Dialog(this, android.R.style.Theme_Panel);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(alert_dialog);
        alert.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), LinearLayout.LayoutParams.WRAP_CONTENT);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);

        TextView tv = alert_dialog.findViewById(R.id.Alert_Message);
        if (result == 1)
            tv.setText(getString(R.string.map_download_success,get_file_name(),map_path));
        else if (result == 2) {
            tv.setText(getString(R.string.map_download_dropped));
            File file_todelete = new File(map_path+"/"+get_file_name());
            if (file_todelete.exists())
                file_todelete.delete();
        }
        TextView yes_btn = alert_dialog.findViewById(R.id.Alert_Yes);
        yes_btn.setText(getString(R.string.ok));
        // Centers the single OK button; the No button is hidden below.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 2.2f;
        layoutParams.gravity = Gravity.CENTER;
        yes_btn.setLayoutParams(layoutParams);
        yes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        TextView no_btn = alert_dialog.findViewById(R.id.Alert_No);
        no_btn.setVisibility(View.GONE);
        alert.show();
        // Clears the keep-screen-on flag that the chooser path sets when it starts a download.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Created as a field initializer because registerForActivityResult must run before the
     * activity reaches the STARTED state.
     */
    private final ActivityResultLauncher<Intent> AppFolderRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    // A null result intent or a null URI raises a NullPointerException. It is
                    // caught at the end of the callback, which clears the screen flag and logs the
                    // error.
                    Uri strUri = data.getData();
                    try {
                        String strFolderSelection = strUri.getPath();
                        // After this, map_path is non-empty, so later ".map" taps skip the chooser
                        // and download straight to Downloads.
                        map_path = strFolderSelection;
                        // Keeps the screen on while downloading. The flag is cleared by No or
                        // cancel in the dialog, by either caught exception, or by
                        // download_process_finish.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        try {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(content_url));

                            request.setDescription(get_file_name());
                            request.setTitle(getString(R.string.map_download_cation));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                            // The chooser path downloads into a "download" subfolder of the chosen
                            // folder, which mkdir creates one level deep if it is missing. For
                            // example, choosing /storage/emulated/0/Maps gives
                            // /storage/emulated/0/Maps/download/city.map.
                            File app_folder = new File(map_path+"/download");

                            if(!app_folder.exists())
                                app_folder.mkdir();
                            request.setDestinationUri(Uri.parse("file://"+app_folder+"/"+get_file_name()));

                            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            // The existence check looks in the chosen folder itself, not its
                            // download subfolder. Confirming deletes that file before the new
                            // download is queued.
                            if ((new File(strFolderSelection + "/" + get_file_name())).exists()) {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Web.this);
                                builder.setTitle(getString(R.string.map_loaded_title));
                                builder.setMessage(getString(R.string.map_loaded_exist));
                                builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
                                    (new File(strFolderSelection + "/" + get_file_name())).delete();
                                    long downloadID = manager.enqueue(request);
                                    String ids = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("download_ids", "");
                                    if (ids.equals("")) {
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", String.valueOf(downloadID)).commit();
                                    } else {
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", ids + "," + String.valueOf(downloadID)).commit();
                                    }
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));
                                });
                                // Declining or cancelling queues nothing, so the keep-screen-on
                                // flag is dropped here.
                                builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> {
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                });
                                builder.setOnCancelListener(dialog -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                                builder.show();
                            } else {
                                long downloadID = manager.enqueue(request);
                                String ids = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("download_ids", "");
                                if (ids.equals("")) {
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", String.valueOf(downloadID)).commit();
                                } else {
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", ids + "," + String.valueOf(downloadID)).commit();
                                }
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));
                            }
                        } catch (SecurityException e) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_folder_error));
                        }

                    }catch (NullPointerException e){
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        Logger.e(Tag,"",e,false);
                    }
                }
            }
    );
}
