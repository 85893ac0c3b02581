/*
 * Builds the map settings screen from R.xml.map_settings and binds its entries to the default
 * SharedPreferences. Choosing the mapsforge folder goes through four activity-result launchers.
 * When FileUtils.isNewApiRequired() is true, a storage folder picker returns a tree URI to
 * writeMapFolder. Otherwise a write-permission request and the FolderChooser activity lead to
 * appFolderLauncher. Both routes store the path under pref_mapsforge_folder and update that
 * entry's summary, while the external map entries are refreshed by updateExternalMapPreference on
 * creation, on resume and after a reset.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FolderChooser;
import com.aditya.filebrowser.fileoperations.Operations;
import com.app.rtt.deivcefragments.TileListActivity;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.views.MapView;

public class MapSettingsFragment extends PreferenceFragmentCompat{

    private final String Tag=getClass().getName();
    /**
     * Both are assigned in onCreatePreferences. The shared editor is reused by appFolderLauncher,
     * which commits after each put.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * These are fields because launcher callbacks and updateExternalMapPreference change their
     * summaries or enabled state after onCreatePreferences. Each is null if the XML has no entry
     * with that key.
     */
    private Preference externalMapDefault;
    private Preference externalMapReset;
    private Preference mapFolder;
    private Preference mapforgeFolder;

    /**
     * Registered at field initialization because AndroidX requires result launchers to be
     * registered before the fragment is created. It takes the FolderChooser result and stores the
     * returned URI's path as it is, without tree-URI resolution. A null URI with RESULT_OK shows
     * an error toast, and a cancelled result does nothing.
     */
    private final ActivityResultLauncher<Intent> appFolderLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Uri FolderUri=result.getData()!=null?result.getData().getData():null;
                    if(FolderUri!=null){
                        try {
                            // The NullPointerException catch logs instead of crashing, for example
                            // when mapforgeFolder was not found in the XML.
                            String path1=FolderUri.getPath();
                            editor.putString("pref_mapsforge_folder", path1);
                            editor.commit();
                            mapforgeFolder.setSummary(path1);
                        } catch (NullPointerException e) {
                            Logger.e(Tag, "", e, false);
                        }
                    } else {
                        CustomTools.ShowToast(requireContext(),getString(R.string.pref_change_folder_error));
                    }
                }
            });
    /**
     * Runs when the permission screen returns and asks Commons.checkWritePermission again. It acts
     * only when isNewApiRequired() is false: it shows an error if permission is still denied, or
     * else opens FolderChooser with the same extras as the direct click path.
     */
    private final ActivityResultLauncher<Intent> writeRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Commons.checkWritePermission(requireContext(), (requestCode, result1) -> {
                    if(!FileUtils.isNewApiRequired()){
                        if(!result1){
                            CustomTools.ShowToast(requireContext(),getString(R.string.request_permission_write_map_error));
                            return;
                        }
                        Intent intent = new Intent(requireContext(), FolderChooser.class);
                        intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                        intent.putExtra("INITIAL_DIRECTORY", getMapFolder());
                        intent.putExtra("lang", Commons.getCurrentLocale(requireContext()));
                        Operations.getInstance(requireContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
                        appFolderLauncher.launch(intent);
                    }
                });
            });
    /**
     * Takes the storage folder picker result started from the mapsforge folder click. It is
     * handled only while isNewApiRequired() is true.
     */
    private final ActivityResultLauncher<Intent> folderLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if(FileUtils.isNewApiRequired()){
                    writeMapFolder(result);
                }
            });
    /**
     * Shared by both branches of the download click, so it may receive either a picker tree URI or
     * the PermissionActivity result. writeMapFolder saves only on RESULT_OK with a URI. The
     * permission is then checked again, and the download page opens only if it is now granted;
     * otherwise a branch-specific error toast is shown.
     */
    private final ActivityResultLauncher<Intent> writeRequest1Launcher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                writeMapFolder(result);
                boolean permission2=Commons.checkWriteMapsForgePermission(requireContext());
                if(FileUtils.isNewApiRequired()){
                    if(permission2){
                        Intent intent = new Intent(requireContext(), Activity_Web.class);
                        intent.setData(Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/"));
                        intent.putExtra("map_folder", getMapFolder());
                        startActivity(intent);
                    } else {
                        CustomTools.ShowToast(requireContext(),getString(R.string.request_permission_write_map_error1));
                    }
                } else {
                    if(!permission2){
                        CustomTools.ShowToast(requireContext(),getString(R.string.request_permission_write_map_error));
                    } else {
                        Intent intent = new Intent(requireContext(), Activity_Web.class);
                        intent.setData(Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/"));
                        intent.putExtra("map_folder", getMapFolder());
                        startActivity(intent);
                    }
                }
            });

    /**
     * Saves a folder picked through the storage picker. FileUtils.writeStorageFolder first stores
     * the tree URI under mapsforge_folder_tree, then the URI is resolved to a filesystem path. If
     * storing fails the method stops with an error toast, and a cancelled result does nothing.
     */
    private void writeMapFolder(ActivityResult result){
        if (result.getResultCode() == Activity.RESULT_OK) {
            Uri FolderUri=result.getData()!=null?result.getData().getData():null;
            if(FolderUri!=null){
                if(!FileUtils.writeStorageFolder(requireContext(),FolderUri,"mapsforge_folder_tree")){
                    CustomTools.ShowToast(requireContext(),getString(R.string.param_save_error));
                    return;
                }
                String full_path=FileUtils.getFullPathFromTreeUri(requireContext(), FolderUri);
                // A null path counts as length 0, so a null or empty result skips the save and the
                // summary keeps its old value.
                if((full_path!=null?full_path.length():0)!=0){
                    // commit() writes synchronously, so getMapFolder and the picker branches read
                    // the new value at once.
                    preferences.edit().putString("pref_mapsforge_folder", full_path).commit();
                    mapforgeFolder.setSummary(full_path);
                }
            } else {
                CustomTools.ShowToast(requireContext(),getString(R.string.param_save_error));
            }
        }
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        preferences= PreferenceManager.getDefaultSharedPreferences(requireContext());
        editor=preferences.edit();
        setPreferencesFromResource(R.xml.map_settings, rootKey);
        // Only the icon tint and checked state are set here. The checked state is read from the
        // same key the checkbox persists to, defaulting to unchecked.
        CheckBoxPreference defaultMinZoomHdpi = findPreference("pref_hdpi_map");
        if(defaultMinZoomHdpi!=null){
            defaultMinZoomHdpi.getIcon().setColorFilter(ContextCompat.getColor(requireContext(),R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            defaultMinZoomHdpi.setChecked(preferences.getBoolean("pref_hdpi_map",false));
        }
        externalMapDefault = findPreference("external_map_default");
        externalMapReset = findPreference("external_map_reset");
        if(externalMapDefault!=null && externalMapDefault.getIcon()!=null){
            externalMapDefault.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        }
        if(externalMapDefault!=null){
            externalMapDefault.setOnPreferenceClickListener(preference -> {
                // Passes updateExternalMapPreference as the callback so the summary and the reset
                // entry refresh after a choice.
                Commons.selectDefaultExternalMap(requireActivity(), MapSettingsFragment.this::updateExternalMapPreference);
                return true;
            });
        }
        if(externalMapReset!=null){
            externalMapReset.setOnPreferenceClickListener(preference -> {
                showResetExternalMapDialog();
                return true;
            });
        }
        // Initial refresh; preferences is already assigned above, so the null guard inside passes.
        updateExternalMapPreference();
        mapFolder=findPreference("pref_map_folder");
        if(mapFolder!=null){
            mapFolder.getIcon().setColorFilter(ContextCompat.getColor(requireContext(),R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            // Read-only entry showing osmdroid's current tile cache directory;
            // setSelectable(false) makes clicks do nothing.
            mapFolder.setSummary(getString(R.string.pref_map_cache_location, Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath()));
            mapFolder.setSelectable(false);
        }
        mapforgeFolder=findPreference("pref_mapsforge_folder");
        if(mapforgeFolder!=null){
            mapforgeFolder.getIcon().setColorFilter(ContextCompat.getColor(requireContext(),R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            // When nothing is stored the summary falls back to getMapFolder, which itself falls
            // back to the app folder.
            mapforgeFolder.setSummary(preferences.getString("pref_mapsforge_folder",getMapFolder()));
            mapforgeFolder.setOnPreferenceClickListener((preference) -> {

                // The callback result is used only on the branch where isNewApiRequired() is
                // false. On the other branch the folder picker opens regardless of the result.
                Commons.checkWritePermission(requireContext(), (requestCode, result) -> {
                    if(FileUtils.isNewApiRequired()){
                        String str= FileUtils.getMapsForgeStorage(requireContext());
                        // The initial location is looked up in order:
                        // FileUtils.getMapsForgeStorage first, then pref_mapsforge_folder. If both
                        // are empty, the picker opens with no initial location.
                        if(str.isEmpty()){
                            str=preferences.getString("pref_mapsforge_folder","");
                        }
                        if(str.isEmpty()){
                            FileUtils.openStorageFolder(requireActivity(),folderLauncher);
                        } else {
                            FileUtils.openStorageFolder(requireActivity(),CustomTools.getInitUri(requireContext(),str),folderLauncher);
                        }
                    } else {
                        // Without write permission the permission screen is launched first, and
                        // writeRequestLauncher continues to FolderChooser once it returns.
                        if(!result){
                            Intent intent=PermissionActivity.getIntent(requireContext(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            writeRequestLauncher.launch(intent);
                            return;
                        }
                        Intent intent = new Intent(requireContext(), FolderChooser.class);
                        intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                        intent.putExtra("INITIAL_DIRECTORY", getMapFolder());
                        intent.putExtra("lang", Commons.getCurrentLocale(requireContext()));
                        Operations.getInstance(requireContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
                        appFolderLauncher.launch(intent);
                    }
                });
                return true;
            });
        }
        Preference dwmapsforge=findPreference("pref_mapsforge_download");
        if(dwmapsforge!=null){
            dwmapsforge.getIcon().setColorFilter(ContextCompat.getColor(requireContext(),R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            dwmapsforge.setOnPreferenceClickListener(preference -> {
                // permission1 is true when the mapsforge write permission is missing. The true
                // branch therefore gets access first, and the false branch opens the download page
                // directly.
                boolean permission1=!Commons.checkWriteMapsForgePermission(requireContext());
                if(permission1){
                    if(FileUtils.isNewApiRequired()){
                        String str= FileUtils.getMapsForgeStorage(requireContext());
                        if(str.isEmpty()){
                            str=preferences.getString("pref_mapsforge_folder","");
                        }
                        if(str.isEmpty()){
                            // Both picker routes end in writeRequest1Launcher, which saves the
                            // folder and then checks permission again before opening the page.
                            FileUtils.openStorageFolder(requireActivity(),writeRequest1Launcher);
                        } else {
                            FileUtils.openStorageFolder(requireActivity(),CustomTools.getInitUri(requireContext(),str),writeRequest1Launcher);
                        }
                    } else {
                        Intent intent=PermissionActivity.getIntent(requireContext(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        writeRequest1Launcher.launch(intent);
                    }
                } else {
                    Intent intent = new Intent(requireContext(), Activity_Web.class);
                    intent.setData(Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/"));
                    // The download screen receives the current target folder as resolved by
                    // getMapFolder.
                    intent.putExtra("map_folder", getMapFolder());
                    startActivity(intent);
                }
                return true;
            });
        }
        Preference userTilePref=findPreference("pref_user_tile");
        if(userTilePref!=null){
            userTilePref.getIcon().setColorFilter(ContextCompat.getColor(requireContext(),R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            userTilePref.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(requireContext(), TileListActivity.class));
                return true;
            });
        }
        Preference import_cache=findPreference("pref_import_cache");
        if(import_cache!=null){
            import_cache.getIcon().setColorFilter(ContextCompat.getColor(requireContext(),R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            import_cache.setOnPreferenceClickListener(preference -> {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setCancelable(false)
                        .setTitle(getText(R.string.pref_import_cache))
                        .setMessage(getText(R.string.import_cache_alert))
                        .setPositiveButton(getText(com.lorvito.updater.R.string.yes),
                                (dialog,which)->{
                                    // The progress dialog is shown on the UI thread before the
                                    // import thread starts, and hidden through runOnUiThread after
                                    // the import finishes.
                                    ProgressDialog pd=new ProgressDialog(requireActivity());
                                    pd.setMessage(getString(R.string.import_cache_load));
                                    pd.show();
                                    // A temporary MapView is created only to reach its tile
                                    // provider's writer. It is detached on the UI thread on both
                                    // exit paths of the thread.
                                    MapView mapView = new MapView(requireActivity());
                                    // The activity is captured before the thread starts so the
                                    // background code never calls requireActivity(), which throws
                                    // once the fragment is detached.
                                    Activity activity=requireActivity();
                                    new Thread(()->{
                                        // The import runs only when the tile writer is a
                                        // SqlTileWriter. Otherwise the thread just detaches the
                                        // map view and returns.
                                        if(!(mapView.getTileProvider().getTileWriter() instanceof SqlTileWriter)){
                                            activity.runOnUiThread(mapView::onDetach);
                                            return;
                                        }
                                        ((SqlTileWriter) mapView.getTileProvider().getTileWriter()).importFromFileCache(true);
                                        activity.runOnUiThread(()->{
                                            mapView.onDetach();
                                            pd.hide();
                                        });
                                    }).start();
                        }).setNegativeButton(getText(R.string.no),null)
                        .show();
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the external map entries on every resume, so values stored while another
        // screen was in front are shown.
        updateExternalMapPreference();
    }

    /**
     * A map counts as selected only when both package and activity are non-empty. A stored package
     * without an activity still reads as not selected.
     */
    private boolean hasSelectedExternalMap() {
        return !preferences.getString("external_map_package", "").isEmpty()
                && !preferences.getString("external_map_activity", "").isEmpty();
    }

    private void updateExternalMapPreference() {
        // Guard for calls that arrive before onCreatePreferences has assigned preferences.
        if(preferences==null) return;
        boolean hasSelectedExternalMap=hasSelectedExternalMap();
        if(externalMapDefault!=null){
            externalMapDefault.setSummary(hasSelectedExternalMap?getSavedExternalMapTitle():getString(R.string.pref_external_map_not_selected));
        }
        if(externalMapReset!=null){
            externalMapReset.setEnabled(hasSelectedExternalMap);
        }
    }

    /**
     * Looks up the title in order: the stored title, then the installed app's label for the stored
     * package, then the raw package name if the lookup throws, for example when that package is no
     * longer installed. With no stored package it returns an empty string.
     */
    private String getSavedExternalMapTitle() {
        String savedTitle=preferences.getString("external_map_title", "");
        if(!savedTitle.isEmpty()) return savedTitle;
        String packageName=preferences.getString("external_map_package", "");
        if(packageName.isEmpty()) return "";
        try{
            PackageManager pm=requireContext().getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        }catch(Exception e){
            return packageName;
        }
    }

    private void showResetExternalMapDialog() {
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.pref_external_map_reset_title)
                .setMessage(R.string.pref_external_map_reset_message)
                .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                    // apply() updates the in-memory values at once, so the
                    // updateExternalMapPreference call that follows already sees the keys removed
                    // and disables the reset entry.
                    preferences.edit()
                            .remove("external_map_remember")
                            .remove("external_map_package")
                            .remove("external_map_activity")
                            .remove("external_map_title")
                            .apply();
                    updateExternalMapPreference();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> updateExternalMapPreference())
                .show();
    }


    /**
     * Resolves the mapsforge folder: the stored pref_mapsforge_folder when non-empty, otherwise
     * pref_app_folder, otherwise Commons.getAppPath. For example, with pref_mapsforge_folder unset
     * and pref_app_folder set to /storage/maps, it returns /storage/maps.
     */
    private String getMapFolder() {
        String str=preferences.getString("pref_mapsforge_folder","");
        if(str.equals("")){
            return preferences.getString("pref_app_folder", Commons.getAppPath(requireContext()));
        }
        return str;
    }

}
