/*
 * Runs the main map viewer screen. It hosts a language picker panel that grows out of a nav
 * button, saves "pref_language" and restarts the activity when the choice changes. It also builds
 * an about dialog with links and a hidden ten-tap pincode prompt that flips "pref_domain", and it
 * opens bottom sheets for geozones and device selection. Preferences are read through settings and
 * written through settings_editor or fresh editors, while TrackerPathViewModel carries the sheet
 * and selection modes. Locale and domain changes only take effect through the activity restart
 * that follows them, so the new values must be committed before that restart.
 */
package com.app.rtt.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.preference.PreferenceManager;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.permissions.FirstRunActivity;
import com.app.rtt.settings.MainSettingsFragment;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.gson.Gson;
import com.lorvito.updater.ChangesDlg;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * The shown methods share state only through the fields below and the two preference handles, so
 * any handler that writes a preference affects every later read in this class.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,
                                                                    CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {
    /**
     * Read by the language, geozone and about handlers; writes go through settings_editor, with
     * commit where a restart follows and apply where it does not.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * Code handed to showTrack when the user asks to see a track from the device info view.
     */
    private String deviceInfoCode;
    private RelativeLayout langLayout;
    private View langNavButton;
    /**
     * Recomputed from 80 dp on every onStart, so the pixel value follows the current display
     * density.
     */
    private int curBottomPanelHeight;
    /**
     * Template for track requests; clickShowTrackDeviceInfo reads it but only ever stores a
     * modified copy.
     */
    private TrackPath.TrackParams trackParams;
    private MaterialCheckBox deviceInfoCacheCheck;
    private TrackerPathViewModel trackerPathViewModel;
    private GeoZone zone;
    private MapView mMapView;
    /**
     * The four zone outlines; hiding geozones clears their point lists but keeps the polygon
     * objects.
     */
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private BottomSheetBehavior<CardView> zoneSheetBehavior;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private BlurView blurView;
    private ProgressBar infoProgress;
    private MaterialButton applyButton;
    /**
     * Login name captured just before the login screen is launched from the about dialog.
     */
    private String oldUsername;
    private ActivityResultLauncher<Intent> loginActivityLauncher;

    /**
     * Result callback of enterPincodeDialog: exactly one method fires per dialog, onClick with the
     * raw entered text or onCancel, and the dialog is dismissed right after.
     */
    public interface OnPincodeInputListener {
        void onClick(String value);
        void onCancel();
    }

    /**
     * Does nothing until infoProgress has been assigned, so callers need not check whether the
     * layout is bound.
     */
    public void hideProgress() {
        if (infoProgress != null)
            infoProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recalculated on every start rather than once, before the foreground update handling
        // runs.
        curBottomPanelHeight = Commons.convertDpToPixel(80, this);
        handleAutomaticUpdateOnForeground();
    }

    /**
     * Shows the whole day's track for deviceInfoCode, then closes the info dialog; the cache
     * checkbox choice is pushed to the view model first.
     */
    private void clickShowTrackDeviceInfo() {
        if (deviceInfoCacheCheck != null)
            trackerPathViewModel.setShowFromCache(deviceInfoCacheCheck.isChecked());
        if (trackParams != null) {
            // work on a copy so the current track parameters stay untouched
            TrackPath.TrackParams params = new Gson().fromJson(new Gson().toJson(trackParams), TrackPath.TrackParams.class);
            // Clearing the date list and setting 00:00 to 23:59 widens the copy to a full-day
            // range without changing trackParams itself.
            params.getDate().clear();
            params.setTimeFrom("00:00");
            params.setTimeTo("23:59");
            settings_editor.putString("track_params", new Gson().toJson(params));
            // commit writes synchronously, so the stored value is already on disk when showTrack
            // runs on the next line.
            settings_editor.commit();
        }
        showTrack(deviceInfoCode);
        hideAnimationInfoDialog();
    }

    /**
     * Opens the language panel, syncs the four checkboxes with the saved language, installs their
     * click handlers and scales the panel up from the nav button.
     */
    private void enterReveal() {
        View itemView = langNavButton;
        int[] viewCoordinates = new int[2];
        itemView.getLocationOnScreen(viewCoordinates);
        int x = viewCoordinates[0] + itemView.getWidth() / 2;
        int yCenterBtn = viewCoordinates[1];

        // Display names are indexed differently from the language codes: index 0 is en, 1 ru, 2
        // es, 3 et.
        String[] languages = getResources().getStringArray(R.array.language_values);

        RelativeLayout ru_layout = findViewById(R.id.ru);
        RelativeLayout en_layout = findViewById(R.id.en);
        MaterialCheckBox ru_check = findViewById(R.id.ru_check);
        MaterialCheckBox en_check = findViewById(R.id.en_check);
        TextView tvRu = findViewById(R.id.ru_text);
        TextView tvEn = findViewById(R.id.en_text);

        RelativeLayout es_layout = findViewById(R.id.es);
        RelativeLayout et_layout = findViewById(R.id.et);
        MaterialCheckBox es_check = findViewById(R.id.es_check);
        MaterialCheckBox et_check = findViewById(R.id.et_check);
        TextView tvEs = findViewById(R.id.es_text);
        TextView tvEt = findViewById(R.id.et_text);

        MaterialCheckBox ru_checkbox = ru_check;
        MaterialCheckBox en_checkbox = en_check;
        MaterialCheckBox es_checkbox = es_check;
        MaterialCheckBox et_checkbox = et_check;

        tvRu.setText(languages[1]);
        tvEn.setText(languages[0]);
        tvEs.setText(languages[2]);
        tvEt.setText(languages[3]);

        String defaultLanguage = getResources().getStringArray(
                R.array.language_int_values)[0];

        // The code is stored as a string and parsed here; a non-numeric value throws
        // NumberFormatException, and a number outside 1..4 leaves the checkboxes as the layout set
        // them.
        int selectedLanguage = Integer.valueOf(settings.getString("pref_language", defaultLanguage));

        // 1 - en, 2 - ru, 3 - es, 4 - et
        if (selectedLanguage == 1) {
            ru_checkbox.setChecked(false);
            en_checkbox.setChecked(true);
            es_checkbox.setChecked(false);
            et_checkbox.setChecked(false);
        }
        else if (selectedLanguage == 2) {
            ru_checkbox.setChecked(true);
            en_checkbox.setChecked(false);
            es_checkbox.setChecked(false);
            et_checkbox.setChecked(false);
        }
        else if (selectedLanguage == 3) {
            ru_checkbox.setChecked(false);
            en_checkbox.setChecked(false);
            es_checkbox.setChecked(true);
            et_checkbox.setChecked(false);
        }
        else if (selectedLanguage == 4) {
            ru_checkbox.setChecked(false);
            en_checkbox.setChecked(false);
            es_checkbox.setChecked(false);
            et_checkbox.setChecked(true);
        }

        ru_layout.setOnClickListener(v -> {
            ru_checkbox.setChecked(true);
            en_checkbox.setChecked(false);
            es_checkbox.setChecked(false);
            et_checkbox.setChecked(false);

            // A restart is needed only when the saved code differs: with "1" saved, tapping this
            // row gives 1 != 2, which is true; tapping it again gives 2 != 2, which is false, so
            // the panel just closes.
            boolean recreate = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0])) != 2;
            // Committed synchronously, so updateLocale, which runs after the exit animation,
            // already sees the new code.
            settings.edit().putString("pref_language", "2").commit();
            if (recreate) {
                setRewriteWebParams();
                setLanguageButtonImage(2);
            }
            exitReveal(recreate);
        });
        en_layout.setOnClickListener(v -> {
            en_checkbox.setChecked(true);
            ru_checkbox.setChecked(false);
            es_checkbox.setChecked(false);
            et_checkbox.setChecked(false);

            boolean recreate = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0])) != 1;
            settings.edit().putString("pref_language", "1").commit();
            if (recreate) {
                setRewriteWebParams();
                setLanguageButtonImage(1);
            }
            exitReveal(recreate);
        });
        es_layout.setOnClickListener(v -> {
            es_checkbox.setChecked(true);
            en_checkbox.setChecked(false);
            ru_checkbox.setChecked(false);
            et_checkbox.setChecked(false);

            boolean recreate = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0])) != 3;
            settings.edit().putString("pref_language", "3").commit();
            if (recreate) {
                setRewriteWebParams();
                setLanguageButtonImage(3);
            }
            exitReveal(recreate);
        });
        et_layout.setOnClickListener(v -> {
            et_checkbox.setChecked(true);
            en_checkbox.setChecked(false);
            es_checkbox.setChecked(false);
            ru_checkbox.setChecked(false);

            boolean recreate = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0])) != 4;
            settings.edit().putString("pref_language", "4").commit();
            if (recreate) {
                setRewriteWebParams();
                setLanguageButtonImage(4);
            }
            exitReveal(recreate);
        });

        // The nav button stays hidden while the panel is open; exitReveal shows it again.
        langNavButton.setVisibility(View.GONE);

        // Pivot x is the button's horizontal center and y is its top edge on screen: a button at
        // (900, 100) with width 96 gives a pivot of (948, 100).
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                0f, 1f, 0f, 1f,
                Animation.ABSOLUTE, x,
                Animation.ABSOLUTE, yCenterBtn);
        scaleAnimation.setDuration(150);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        langLayout.startAnimation(scaleAnimation);
        langLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters: the locale is applied and the web parameter table rebuilt before recreate, so
     * the new activity instance loads its resources with the new language.
     */
    private void updateLocale() {
        Commons.initLocale(this);
        MainSettingsFragment.set_web_param_table(this);
        recreate();
    }

    /**
     * Shrinks the panel back toward the nav button; when recreate is true, the locale switch waits
     * until the animation has ended.
     */
    private void exitReveal(boolean recreate) {
        View itemView = langNavButton;
        int[] viewCoordinates = new int[2];
        itemView.getLocationOnScreen(viewCoordinates);
        int xCenterBtn = viewCoordinates[0];
        // The exit pivot is the button's left edge and half its height above its top, not the same
        // point used by enterReveal.
        int yCenterBtn = viewCoordinates[1] - (itemView.getHeight() / 2);

        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1f, 0f, 1f, 0f,
                Animation.ABSOLUTE, xCenterBtn,
                Animation.ABSOLUTE, yCenterBtn);
        scaleAnimation.setDuration(150);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        langLayout.startAnimation(scaleAnimation);
        langLayout.setVisibility(View.INVISIBLE);

        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                langLayout.setVisibility(View.INVISIBLE);

                // Restarting only after the shrink finishes keeps recreate from cutting the
                // animation short.
                if (recreate) {
                    updateLocale();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        langNavButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a modal, non-cancelable prompt for a pincode and reports the outcome through listener;
     * only the confirm and cancel buttons can close it.
     */
    public static void enterPincodeDialog(Activity activity, OnPincodeInputListener listener) {
        PreferenceManager.getDefaultSharedPreferences(activity);

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(activity.getString(WebApi.getDomainPreference(activity).equals(".com") ? R.string.ru_domain_pincode_message : R.string.com_domain_pincode_message));
        builder.setView(activity.getLayoutInflater().inflate(R.layout.pincode_alert, null));
        final Dialog dialog = builder.create();
        dialog.setCancelable(false);
        // The dialog is shown before its views are looked up, because an AlertDialog installs its
        // content view only when shown.
        dialog.show();

        EditText edit_password = dialog.findViewById(R.id.edit_password);
        Button btnPasswordSett = dialog.findViewById(R.id.passwd_sett_button);
        // Confirm stays disabled until the field holds non-blank text.
        btnPasswordSett.setEnabled(false);
        btnPasswordSett.setOnClickListener(v -> {
            String letter = edit_password.getText().toString();
            // The text is passed untrimmed, even though the enable check trims it.
            listener.onClick(letter);
            dialog.dismiss();
        });
        // Runs on both the confirm and cancel paths, toggling the soft keyboard once the dialog
        // closes.
        dialog.setOnDismissListener(dialog1 -> {
            try {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT
                        , 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        edit_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String letter = charSequence.toString().trim();
                // For example, "  " trims to "" and keeps confirm disabled, while " 1" enables it.
                if (letter.length() != 0) {
                    btnPasswordSett.setEnabled(true);
                } else
                    btnPasswordSett.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        Button btnCancel = dialog.findViewById(R.id.passwd_cancel_button);
        btnCancel.setOnClickListener(v -> {
            listener.onCancel();
            dialog.dismiss();
        });
        // Focus is given to the field and the keyboard forced open so the user can type
        // immediately.
        edit_password.requestFocus();
        try {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void create_about_dlg(int layout_id, String title) {
        LayoutInflater li = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View dialog_layout = li.inflate(layout_id, null, false);
        RelativeLayout insetRoot = dialog_layout.findViewById(R.id.about_root);
        InsetsHelper.setInsetsForDialog(insetRoot);
        TextView tvAboutCopyright = dialog_layout.findViewById(R.id.about_copyright);
        ImageView vk_icon = dialog_layout.findViewById(R.id.vk);
        ImageView fb_icon = dialog_layout.findViewById(R.id.facebook);
        ImageView ti_icon = dialog_layout.findViewById(R.id.twitter);
        ImageView in_icon = dialog_layout.findViewById(R.id.instagram);
        ImageView te_icon = dialog_layout.findViewById(R.id.telegram);
        ImageView yt_icon = dialog_layout.findViewById(R.id.youtube);
        ImageView ok_icon = dialog_layout.findViewById(R.id.ok);
        RelativeLayout rlPanelChangesVersion = dialog_layout.findViewById(R.id.change_layout);
        RelativeLayout rlOfertaChangesVersion = dialog_layout.findViewById(R.id.oferta_layout);
        RelativeLayout rlPolicyChangesVersion = dialog_layout.findViewById(R.id.policy_layout);

        String domain = WebApi.getMonitoringPlatform(this);

        ImageView icon = dialog_layout.findViewById(R.id.icon);

        // Single-element arrays let the click lambda change values that it captures, since
        // captured locals must be effectively final.
        final int[] count = {0};
        final long[] firstClickTime = {0};

        // Ten clicks on the icon within 3 seconds open the pincode dialog
        final String TAG = "Click task";
        final String PREFIX = "RTTViewer_";
        final String TAGA = PREFIX + "Activity_Main";

        icon.setOnClickListener((v) -> {
            // Trace: the first tap records the time, the elapsed time is 0, so count becomes 1;
            // taps within 3000 ms raise it, and the tenth reaches 10. A tap 3500 ms after the
            // first restarts the window with count = 1.
            if (count[0] == 0) {
                Logger.d(TAGA, TAG + ": first click", false);
                firstClickTime[0] = System.currentTimeMillis();
            }

            if ((System.currentTimeMillis() - firstClickTime[0]) > 3000) {
                Logger.d(TAGA, TAG + ": time elapsed. first click", false);
                firstClickTime[0] = System.currentTimeMillis();//reset the clock
                count[0] = 1;
            }

            else {
                count[0]++;
                Logger.d(TAGA, TAG + ": count = " + count[0], false);
            }

            if (count[0] == 10) { // ten clicks were done in 3 sec.
                Logger.d(TAGA, TAG + ": Ready!", false);
                // Count is reset so another full ten taps is needed to reopen the prompt.
                count[0] = 0;

                enterPincodeDialog(this, new OnPincodeInputListener() {
                    @Override
                    public void onClick(String value) {
                        // The input is compared with a fixed code for the current domain, and a
                        // match switches "pref_domain" to the other domain. A wrong code changes
                        // nothing, but the activity is still recreated below.
                        if (WebApi.getDomainPreference(getApplicationContext()).equals(".com")) {
                            if (value.equals("8430")) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.ru_enable_message));
                                settings_editor.putString("pref_domain", ".ru").commit();
                            }
                        } else if (WebApi.getDomainPreference(getApplicationContext()).equals(".ru")) {
                            if (value.equals("3864")) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.en_enable_message));
                                settings_editor.putString("pref_domain", ".com").commit();

                            }
                        }
                        try {
                            ((InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Every confirm restarts the activity, so a committed domain change takes
                        // effect at once.
                        ActivityCompat.recreate(Activity_Main.this);
                    }

                    @Override
                    public void onCancel() {
                        try {
                            ((InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        @SuppressLint("SetTextI18n") String version = "";
        if (layout_id == R.layout.about_help) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, true);
            }
            TextView AboutText = dialog_layout.findViewById(R.id.about_center);
            AboutText.setText(getString(R.string.about_help_text, version));
            if (isHostingAccount() || settings.getString("pref_lgt_login", "").contains("*")) {

                tvAboutCopyright.setText(getString(R.string.about_help_hosting, "http://" + domain));

                rlPolicyChangesVersion.setVisibility(View.INVISIBLE);
                rlOfertaChangesVersion.setVisibility(View.INVISIBLE);

                vk_icon.setVisibility(View.GONE);
                fb_icon.setVisibility(View.GONE);
                ti_icon.setVisibility(View.GONE);
                in_icon.setVisibility(View.GONE);
                te_icon.setVisibility(View.GONE);
                yt_icon.setVisibility(View.GONE);
                ok_icon.setVisibility(View.GONE);
                dialog_layout.findViewById(R.id.about_social).setVisibility(View.GONE);
            } else {
                tvAboutCopyright.setText(getString(R.string.about_help_copyright, WebApi.getHttpsDomainPath(this)));
            }
        }

        // For the en, es and et locales two icons are hidden; SocialManager runs afterward, so its
        // settings for the country and locale are applied last.
        if (Commons.getCurrentLocale(this).equalsIgnoreCase("en") ||
                Commons.getCurrentLocale(this).equalsIgnoreCase("es") ||
                Commons.getCurrentLocale(this).equalsIgnoreCase("et")) {
            vk_icon.setVisibility(View.GONE);
            ok_icon.setVisibility(View.GONE);
        }

        SocialManager socialManager = new SocialManager();

        socialManager.apply(dialog_layout, socialManager.resolveSocialSet(settings.getString("pref_country", ""), Commons.getCurrentLocale(this)));

        rlPanelChangesVersion.setOnClickListener(v -> {
            // The resource key is built from the first listed version with dots replaced: "1.2.3"
            // becomes "ver_1_2_3".
            String changes = CustomTools.get_string(this, "ver_" + Constants.versions[0].replace(".", "_"));
            ChangesDlg.create_changes_dlg(this, this, R.layout.changes_dlg_white, 1, Constants.versions[0], changes);
        });

        rlOfertaChangesVersion.setOnClickListener(v -> {
            Uri uri = Uri.parse(WebApi.getTermsPath(this));
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browserIntent);
        });
        rlPolicyChangesVersion.setOnClickListener(v -> {
            // The current login is recorded before the login screen is launched with request code
            // 3 through loginActivityLauncher.
            oldUsername = settings.getString("pref_lgt_login", "");
            FirstRunActivity.startForResult(this, 3, loginActivityLauncher);
        });

        // Uses the app theme for a full-screen dialog; back cancels it, touches outside do not.
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.setTitle(title);
        dialog.setContentView(dialog_layout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(dialogInterface -> dialog.dismiss());
        // Edge-to-edge and status bar colors are set on show, when the dialog window exists, using
        // the night mode state.
        dialog.setOnShowListener(dialog1 -> {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowCompat.enableEdgeToEdge(window);
                InsetsHelper.setStatusBarsColor(window, Commons.isNightMode(dialog.getContext()));
            }
        });
        dialog.show();
    }

    /**
     * Opens url in a viewer; an empty string is ignored, and any failure to start the activity
     * shows a toast instead of crashing.
     */
    private void startSocial(String url) {
        if (url.length()==0)
            return;
        Uri uri = Uri.parse(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(browserIntent);
        } catch (Exception e) {
            CustomTools.ShowToast(this, getString(R.string.app_open_error));
        }
    }

    /**
     * Picks a link for the installed app with the package named here: the facewebmodal form at or
     * above a fixed version code, the page form from splitUrl below it, and the plain URL when the
     * package is absent.
     */
    public  String getFacebookUrl(String facebook_url){
        final String urlFb = "fb://facewebmodal/f?href="+facebook_url;
        final String url = "fb://page/"+splitUrl(this,facebook_url);
        PackageManager packageManager = this.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo("com.facebook.katana", 0);
            if (info.versionCode >= 3002850) {
                return  urlFb;
           }else {
               return url;
            }

        } catch (PackageManager.NameNotFoundException exc) {
            return facebook_url;
        }
    }

    /**
     * Returns the path after ".com/", the whole url when that cannot be found, and null only when
     * context is null.
     */
    public static String splitUrl(Context context, String url) {
        String target = null;
        if (context == null) {
            return target;
        }
        try {
            // take the part after ".com/"
            String[] result = url.split(".com/");
            if (result.length == 2) {
                target = result[1];
            } else {
                target = url;
            }
        } catch (Exception e) {
            target = url;
        }
        return target;
    }


    /**
     * Does nothing unless the geozone sheet is hidden; otherwise it syncs the switch with the
     * stored flag, attaches its handler and expands the sheet over the blur view.
     */
    private void showGeozoneBottomDialog() {
        if(zoneSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN){
            ((MaterialSwitch) findViewById(R.id.geozone_onoff_switch)).setChecked(!settings.getBoolean("pref_hide_gezone", true));
            ((MaterialSwitch) findViewById(R.id.geozone_onoff_switch)).setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The preference stores "hidden", so it is the inverse of the switch; its default
                // of true means geozones start hidden.
                settings_editor.putBoolean("pref_hide_gezone", !isChecked).apply();
                if (!isChecked) {
                    if (geoZone1 != null) {
                        geoZone1.getPoints().clear();
                    }
                    if (geoZone2 != null) {
                        geoZone2.getPoints().clear();
                    }
                    if (geoZone3 != null) {
                        geoZone3.getPoints().clear();
                    }
                    if (geoZone4 != null) {
                        geoZone4.getPoints().clear();
                    }
                    // Info windows are closed and the map redrawn so the emptied polygons and
                    // their popups disappear at once.
                    InfoWindow.closeAllInfoWindowsOn(mMapView);
                    mMapView.invalidate();
                } else {
                    // Zones are reloaded only when zone data exists; otherwise turning the switch
                    // on just saves the flag.
                    if (zone != null) {
                        loadGeozone();
                    }
                }
            });
            blurView.setVisibility(View.VISIBLE);
            zoneSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Opens the device sheet in plain browsing mode: the view model leaves its parameter, track
     * and select modes, selection is disabled and the apply button hidden.
     */
    private void showDeviceBottomDialog(){
        trackerPathViewModel.setParamDialogMode(false);
        trackerPathViewModel.setBottomTrackMode(false);
        trackerPathViewModel.setDeviceSelectMode(1);
        trackerPathViewModel.setSelectMode(false);
        trackerPathViewModel.setLaunchedDialog(deviceSelectBehavior);
        deviceSelectAdapter.setMaySelect(false);
        updateDevicesSheetState();
        // The tracker list is rebuilt on every opening, so the sheet shows current devices.
        deviceSelectAdapter.updateTrackersList(createTrakersList());
        applyButton.setVisibility(View.GONE);
        showDeviceSheetWithInitialPosition();
    }
}
