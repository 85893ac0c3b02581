/*
 * Runs the first-run and setup screens, choosing one by the EXTRA_FLAG int: a country and language
 * picker, a first-run notice, a privacy policy viewer, and a platform connection screen. The
 * non-platform flags share one inflated layout: onCreate shows or hides its views, and the agree
 * button and back handler write the user's choices to default SharedPreferences before finishing.
 * The platform flag hosts PlatformConnectionFragment instead. The fragment calls checkPlatform,
 * which starts a background lookup in PlatformLookupViewModel. Its LiveData result is passed to
 * handlePlatformResponse, which stores the verified config and hostname and shows a confirmation
 * whose continue action finishes with RESULT_OK.
 */
package com.app.rtt.permissions;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.DeviceViewModel;
import com.app.lgtregistration.AccountBranding;
import com.app.platformconnection.PlatformConfig;
import com.app.platformconnection.PlatformConnectionFragment;
import com.app.platformconnection.PlatformHostname;
import com.app.platformconnection.PlatformRepository;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lib.api.ApiResult;
import com.lib.api.PlatformApi;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.locales.RegionUtils;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FirstRunActivity extends AppCompatActivity implements PlatformConnectionFragment.PlatformCodeHandler {
    /**
     * Values read from EXTRA_FLAG. The code tests only these four; any other value gets the shared
     * layout with no per-flag setup, and both the agree button and back simply finish.
     */
    public static final int FLAG_POLICY = 3;
    public static final int FLAG_COUNTRY_SCREEN = 0;
    public static final int FLAG_FIRST_SCREEN = 1;
    public static final int FLAG_PLATFORM = 4;
    /**
     * When true, the country screen clears "select_country_dialog" on agree, and Apply in the back
     * dialog goes through the agree button's full save instead of the shorter one.
     */
    public static final String EXTRA_HOSTING_ONBOARDING = "extra_hosting_onboarding";
    /**
     * Set true only once the user continues from the verified-platform dialog, and reset to false
     * whenever a new platform is verified. While true, onCreate does not rebuild the verified
     * name, so the entry form is shown.
     */
    public static final String PREF_HOSTING_PLATFORM_CONTINUED = "hosting_platform_continued";
    public static final String EXTRA_FLAG = "extra_flag";
    /**
     * Bundle key under which verifiedPlatformName survives recreation in platform mode.
     */
    private static final String VERIFIED_PLATFORM_NAME = "verified_platform_name";
    private final String Tag = "FirstRunActivity";
    /**
     * Stays FLAG_FIRST_SCREEN when the intent carries no flag extra.
     */
    private int flag = FLAG_FIRST_SCREEN;
    private MaterialCheckBox policyCheck;
    private TextView descripton;
    private TextView header;
    private Button agreeButton;
    private AppCompatSpinner langSpinner;
    private AppCompatSpinner countrySpinner;
    private ArrayAdapter<String> langAdapter;
    private WebView webView;
    private SharedPreferences settings;
    private ScrollView countryLayout;
    /**
     * One-based language index returned by Commons.initLocale; spinner positions are zero-based,
     * so the code compares and selects with langType - 1.
     */
    private int langType;
    private ProgressBar progressBar;
    private FrameLayout webViewLayout;
    /**
     * Set once the language adapter and its first selection are in place. The listener also
     * compares the position with langType - 1, so the initial selection does not trigger a
     * recreate.
     */
    private boolean isLangSelected = false;
    private DeviceViewModel viewModel;
    private OnBackPressedCallback backCallback;
    /**
     * Created only in showPlatformConnection, so it stays null for every other flag; checkPlatform
     * and onStart check for that.
     */
    private PlatformLookupViewModel platformLookup;
    /**
     * Non-null means a platform has been verified. handlePlatformResponse then ignores further
     * lookup responses, and onStart shows the confirmation.
     */
    private String verifiedPlatformName;
    /**
     * Not saved in the bundle, so after recreation onStart shows the verified dialog again on the
     * new fragment.
     */
    private boolean verifiedDialogShown;

    public FirstRunActivity() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied to the base context before attaching, so every resource lookup in
        // this activity uses the stored language. SplitCompat.installActivity gives the activity
        // access to code and resources from installed feature splits.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));

        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the spinners are built, because langType sets their initial position and
        // the country fallback index.
        langType = Commons.initLocale(this);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (getIntent() != null)
            flag = getIntent().getIntExtra(EXTRA_FLAG, FLAG_FIRST_SCREEN);
        // Platform mode never inflates first_run_activity_layout and returns early, so
        // agreeButton, the spinners and the web view stay null for this flag.
        if (flag == FLAG_PLATFORM) {
            if (savedInstanceState != null)
                verifiedPlatformName = savedInstanceState.getString(VERIFIED_PLATFORM_NAME);
            // Rebuilds the confirmation state on a fresh start when a verified config is stored
            // for the current "m_platform" and the user never pressed continue. Reopening the
            // screen then shows the verified dialog instead of the entry form.
            if (verifiedPlatformName == null
                    && !settings.getBoolean(PREF_HOSTING_PLATFORM_CONTINUED, false)) {
                PlatformConfig config = new PlatformRepository(this).get();
                String platform = settings.getString("m_platform", "");
                if (config != null && config.getPlatformId().equals(platform)) {
                    JsonElement site = config.getData().get("site");
                    JsonObject siteObject = site != null && site.isJsonObject()
                            ? site.getAsJsonObject() : null;
                    JsonElement name = siteObject != null ? siteObject.get("name") : null;
                    // Uses the site's display name when it is a non-empty JSON string. Otherwise
                    // it falls back to the stored hostname: for example, a "name" of "" or a
                    // numeric name yields the "m_platform" value.
                    verifiedPlatformName = name != null && name.isJsonPrimitive()
                            && name.getAsJsonPrimitive().isString()
                            && !name.getAsString().isEmpty()
                            ? name.getAsString()
                            : platform;
                }
            }
            showPlatformConnection(savedInstanceState);
            return;
        }
        setContentView(R.layout.first_run_activity_layout);
        // With edge-to-edge drawing, the insets listener pads only the top and bottom with the
        // system bar sizes and keeps the layout's own horizontal padding.
        WindowCompat.enableEdgeToEdge(getWindow());
        RelativeLayout rootOne = findViewById(R.id.first_run_root);
        ViewCompat.setOnApplyWindowInsetsListener(rootOne, (v, windowInsets) -> {
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), systemBarsInsets.top, v.getPaddingRight(), systemBarsInsets.bottom);
            return windowInsets;
        });
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Light system bar appearance (dark icons) is requested only outside night mode, so the
        // icons stay visible on the light theme background.
        windowInsetsController.setAppearanceLightStatusBars(!Commons.isNightMode(this));
        windowInsetsController.setAppearanceLightNavigationBars(!Commons.isNightMode(this));
        descripton = findViewById(R.id.description);
        header = findViewById(com.lorvito.updater.R.id.header);
        agreeButton = findViewById(R.id.agree_button);
        webView = findViewById(com.lorvito.updater.R.id.webview);
        webViewLayout = findViewById(R.id.webViewContainer);
        policyCheck = findViewById(R.id.check_policy);
        progressBar = findViewById(com.lorvito.updater.R.id.progress);
        countryLayout = findViewById(R.id.country_lang_layout);
        // The country screen and the first screen each use their own spinner view; for the policy
        // flag langSpinner stays null and no language listener is attached.
        if (flag == FLAG_COUNTRY_SCREEN) {
            langSpinner = findViewById(R.id.lang_spinner);
        } else if (flag == FLAG_FIRST_SCREEN) {
            langSpinner = findViewById(R.id.lang1_spinner);
            RelativeLayout relativeLayout = findViewById(R.id.lang1_layout);
            relativeLayout.setVisibility(View.VISIBLE);
        }
        countrySpinner = findViewById(R.id.country_spinner);
        // Dispatches on the flag captured in onCreate. Every branch except the policy-unchecked
        // dialog ends the activity right away.
        agreeButton.setOnClickListener(v -> {
            if (flag == FLAG_COUNTRY_SCREEN) {
                // Converts the zero-based position to the one-based string kept in
                // "pref_language"; position 1 is stored as "2".
                String lang = String.valueOf(langSpinner.getSelectedItemPosition() + 1);
                settings.edit().putString("pref_language", lang).commit();
                // With a country list available, the lowercased country code decides the domain
                // and region: "ru" gives ".ru" and RegionUtils.RUSSIA, and any other code gives
                // ".com" plus RegionUtils.getRegionByCountryCode. The same editor is committed
                // several times, and each commit writes the edits made so far.
                if (countrySpinner != null && countrySpinner.getAdapter() != null) {
                    String country = ((Country) countrySpinner.getAdapter().getItem(countrySpinner.getSelectedItemPosition())).getCode().toLowerCase(Locale.ROOT);

                    SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences1.edit();
                    editor.putString("pref_country", country);
                    editor.commit();
                    if (country.equalsIgnoreCase("ru")) {
                        editor.putString("pref_domain", ".ru").commit();
                        editor.putString("pref_region", RegionUtils.RUSSIA).commit();
                    } else {
                        editor.putString("pref_domain", ".com").commit();
                        editor.putString("pref_region", RegionUtils.getRegionByCountryCode(country)).commit();
                    }
                } else {
                    // Without a country adapter, the language alone decides: language "2" maps to
                    // country "ru", ".ru" and RUSSIA, and any other language maps to "ee", ".com"
                    // and EUROPE.
                    if (lang.equalsIgnoreCase("2")) {
                        settings.edit().putString("pref_country", "ru").commit();
                        settings.edit().putString("pref_domain", ".ru").commit();
                        settings.edit().putString("pref_region", RegionUtils.RUSSIA).commit();
                    } else {
                        settings.edit().putString("pref_country", "ee").commit();
                        settings.edit().putString("pref_domain", ".com").commit();
                        settings.edit().putString("pref_region", RegionUtils.EUROPE).commit();
                    }
                }
                // In hosting onboarding a completed choice clears the flag that asks for the
                // country dialog again.
                if (getIntent().getBooleanExtra(EXTRA_HOSTING_ONBOARDING, false))
                    settings.edit().putBoolean("select_country_dialog", false).commit();
                finish();
            } else if (flag == FLAG_FIRST_SCREEN) {
                finish();
            } else if (flag == FLAG_POLICY) {
                // The checkbox state is stored either way, so unchecking and then cancelling the
                // dialog below still leaves "privacy_policy" false.
                settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();
                // The warning appears only when a login is stored. Agreeing wipes the login,
                // password and platform, sets "reg_state" to -1, and returns result code 10004
                // with "exit" false; cancelling keeps the screen open.
                if (!policyCheck.isChecked() && settings.getString("pref_lgt_login", "").length() != 0) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle(com.lorvito.updater.R.string.warning_title);
                    builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                    builder.setMessage(R.string.policy_dialog_message);
                    builder.setPositiveButton(getString(R.string.agree_button), (dialogInterface, i) -> {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("pref_lgt_login", "");
                        editor.putString("pref_lgt_passwd", "");
                        editor.putString("m_platform", "");
                        editor.putInt("reg_state", -1);
                        editor.commit();
                        Intent intent = new Intent();
                        intent.putExtra("exit", false);
                        setResult(10004, intent);
                        finish();
                    });
                    builder.setNegativeButton(getString(com.lorvito.updater.R.string.cancel), (dialog, which) -> {
                    });
                    builder.show();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        });

        // Per-flag view setup. It runs after the click listener is attached, so the button label
        // changes below do not affect its behaviour.
        if (flag == FLAG_COUNTRY_SCREEN) {
            descripton.setVisibility(View.GONE);
            countryLayout.setVisibility(View.VISIBLE);
            setLangSpinner(savedInstanceState);
            setCountry(null);
        } else if (flag == FLAG_FIRST_SCREEN) {

            // An empty platform value, or one equal to the app's own domain, is replaced by the
            // platform's display name. If the name matches the main domain it is wrapped in an
            // anchor to the HTTPS domain path, and Html.fromHtml with LinkMovementMethod makes
            // that link tappable.
            String platform = WebApi.getMonitoringPlatform(FirstRunActivity.this, "");
            if (platform.equals("") || platform.equalsIgnoreCase(WebApi.getDomain(FirstRunActivity.this)))
                platform = WebApi.getMonitoringPlatformName(FirstRunActivity.this);
            setLangSpinner(savedInstanceState);
            boolean is_equal = WebApi.equalMainDomain(platform);
            if (is_equal)
                platform = "<a href=\"" + WebApi.getHttpsDomainPath(FirstRunActivity.this) + "\">" + platform + "</a>";
            descripton.setText(Html.fromHtml(getString(R.string.first_run_alert_message, platform)));
            descripton.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (flag == FLAG_POLICY) {
            ImageView imageview = findViewById(R.id.header_icon);
            imageview.setVisibility(View.GONE);
            header.setText(R.string.policy_title);
            header.setTextSize(16);
            webViewLayout.setVisibility(View.VISIBLE);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // JavaScript must be on for the recolouring script run in onPageFinished; DOM storage
            // is enabled alongside it for the policy pages.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            progressBar.setVisibility(View.VISIBLE);
            // The country falls back to the system locale's country, and the region falls back to
            // the region derived from that country.
            String currentCountry = settings.getString("pref_country", Resources.getSystem().getConfiguration().locale.getCountry());
            String currentRegion = settings.getString("pref_region", RegionUtils.getRegionByCountryCode(currentCountry));

            String curLocale = Commons.getCurrentLocale(this);
            // Picks one of four bundled policy pages from the UI language ("ru" or other) and
            // whether the user counts as local: country "ru" with the RUSSIA region, or country
            // "by". For example, UI "en" with country "ru" but a non-RUSSIA region loads
            // en_est_policy.html.
            if (curLocale.equalsIgnoreCase("ru")) {
                if (currentCountry.equalsIgnoreCase("ru") && currentRegion.equalsIgnoreCase(RegionUtils.RUSSIA) || currentCountry.equalsIgnoreCase("by"))
                    webView.loadUrl("file:///android_asset/ru_policy.html");
                else
                    webView.loadUrl("file:///android_asset/ru_est_policy.html");
            } else {
                if (currentCountry.equalsIgnoreCase("ru") && currentRegion.equalsIgnoreCase(RegionUtils.RUSSIA) || currentCountry.equalsIgnoreCase("by"))
                    webView.loadUrl("file:///android_asset/en_policy.html");
                else
                    webView.loadUrl("file:///android_asset/en_est_policy.html");
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links whose scheme contains "http" open in an external viewer as a new task
                    // and are not loaded here; any other scheme, such as file assets, uses the
                    // default WebView handling.
                    Uri uri = Uri.parse(url);
                    if (uri.getScheme().contains("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    } else
                        return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Defers to the default WebViewClient behaviour for the request-based
                    // callback.
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hides the spinner once the page loads. In light mode it injects a script
                    // that turns text computed as pure white into black and makes every link blue,
                    // so the policy reads on a light background.
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                    if (!Commons.isNightMode(FirstRunActivity.this))
                        webView.evaluateJavascript("javascript:(function() {" +
                                "document.querySelectorAll('*').forEach(el => {" +
                                "    let color = window.getComputedStyle(el).color;" +
                                "    if (color === 'rgb(255, 255, 255)') {" +
                                "        el.style.color = 'black';" + // Change white text to black
                                "    }" +
                                "});" +
                                "document.querySelectorAll('a').forEach(link => link.style.color = 'blue');" + // Make links blue
                                "})();", null);
                }
            });
            descripton.setVisibility(View.GONE);
            // The checkbox starts from the stored consent, so reopening the policy reflects the
            // earlier choice.
            policyCheck.setChecked(settings.getBoolean("privacy_policy", false));
            policyCheck.setVisibility(View.VISIBLE);
            agreeButton.setText(R.string.ready_button);
        }
        if (flag == FLAG_COUNTRY_SCREEN) {
            agreeButton.setText(R.string.ready_button);
        }
        // On Android 9 and below the first screen's button reads "next" instead of the layout's
        // default label.
        if (flag == FLAG_FIRST_SCREEN && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            agreeButton.setText(com.lorvito.updater.R.string.next);
        }

        if (langSpinner != null) {
            langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Reacts only after setLangSpinner has finished and only when the pick differs
                    // from the current language. It stores the one-based index and recreates the
                    // activity, and attachBaseContext then applies the new locale. Example: with
                    // langType 2 the current position is 1, so picking position 0 stores "1" and
                    // recreates.
                    if (isLangSelected && (langType > 0 ? langType - 1 : 0) != i) {
                        settings.edit().putString("pref_language", String.valueOf(i + 1)).commit();
                        CustomTools.recreateActivityCompat(FirstRunActivity.this);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        // Back is routed through onBackCallBack, which may confirm the country choice, step back
        // in the policy page, or finish.
        backCallback =  new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Logger.i(Tag,"onBackPressed",false);
                onBackCallBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    private void showPlatformConnection(Bundle savedInstanceState) {
        // The ViewModel outlives recreation, so a lookup started before a rotation still delivers
        // its response to this new instance.
        platformLookup = new ViewModelProvider(this).get(PlatformLookupViewModel.class);
        WindowCompat.enableEdgeToEdge(getWindow());
        // The branding colours go onto this activity's intent as extras, presumably for the hosted
        // fragment to read, before the fragment is added.
        getIntent().putExtra(AccountBranding.EXTRA_PRIMARY_ACTION_COLOR, ContextCompat.getColor(this, R.color.colorPrimaryGreen));
        getIntent().putExtra(AccountBranding.EXTRA_SURFACE_COLOR, ContextCompat.getColor(this, R.color.md_theme_surface));
        FrameLayout root = new FrameLayout(this);
        // The programmatic root reuses the first_run_root id, so the fragment container and the
        // findFragmentById calls in onStart and handlePlatformResponse all resolve to it.
        root.setId(R.id.first_run_root);
        setContentView(root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBarsInsets.left, systemBarsInsets.top,
                    systemBarsInsets.right, systemBarsInsets.bottom);
            return windowInsets;
        });
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(!Commons.isNightMode(this));
        windowInsetsController.setAppearanceLightNavigationBars(!Commons.isNightMode(this));
        // The fragment is added only on first creation; after recreation the FragmentManager
        // restores the existing one, so adding it again would stack a duplicate.
        if (savedInstanceState == null)
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.first_run_root, new PlatformConnectionFragment())
                    .commit();
        // Each response is consumed before it is handled: consume clears the pending flag and
        // resets the LiveData to null. The ViewModel's LiveData redelivers its last value to a new
        // observer after recreation, and the null check then makes that redelivery a no-op.
        platformLookup.response.observe(this, response -> {
            if (response == null)
                return;
            platformLookup.consume();
            handlePlatformResponse(response);
        });
        // Back sends the whole task to the background instead of finishing, so this screen cannot
        // be dismissed without choosing a platform.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                moveTaskToBack(true);
            }
        });
    }

    @Override
    public boolean isValidCode(String code) {
        // A code counts as valid exactly when PlatformHostname.parse can turn it into a hostname.
        return PlatformHostname.parse(code) != null;
    }

    @Override
    public void checkPlatform(String code) {
        String hostname = PlatformHostname.parse(code);
        // Ignores unparseable codes, calls made before the ViewModel exists, and calls while a
        // lookup is pending, so at most one lookup runs at a time. The application context is
        // passed because the lookup can outlive this activity.
        if (hostname == null || platformLookup == null || platformLookup.isPending())
            return;
        platformLookup.start(getApplicationContext(), hostname);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only platform mode needs this sync; the fragment may be missing, or of another type,
        // during early start.
        if (flag != FLAG_PLATFORM)
            return;

        Fragment current = getSupportFragmentManager().findFragmentById(R.id.first_run_root);
        if (!(current instanceof PlatformConnectionFragment))
            return;

        PlatformConnectionFragment screen = (PlatformConnectionFragment) current;
        // Re-syncs the fragment's spinner with the ViewModel, since a recreated fragment does not
        // know about a lookup still in flight.
        screen.setLoading(platformLookup != null && platformLookup.isPending());
        if (verifiedPlatformName != null && !verifiedDialogShown)
            showVerifiedPlatform(screen);
    }

    private void handlePlatformResponse(@NonNull PlatformLookupViewModel.LookupResponse lookup) {
        // Drops responses that arrive while finishing or after a platform is already verified, so
        // a late second response cannot overwrite the stored choice.
        if (isFinishing() || isDestroyed() || verifiedPlatformName != null)
            return;

        Fragment current = getSupportFragmentManager().findFragmentById(R.id.first_run_root);
        if (!(current instanceof PlatformConnectionFragment))
            return;

        PlatformConnectionFragment screen = (PlatformConnectionFragment) current;
        ApiResult<JsonObject> result = lookup.result;
        // Maps failures to three messages: HTTP 404 or a SITE_NOT_FOUND or PLATFORM_NOT_FOUND code
        // means not found, PLATFORM_INACTIVE means inactive, and anything else, such as HTTP 500
        // with no code, shows the network error.
        if (!result.isSuccess()) {
            if (result.getHttpStatus() == 404
                    || "SITE_NOT_FOUND".equals(result.getCode())
                    || "PLATFORM_NOT_FOUND".equals(result.getCode()))
                screen.showPlatformNotFound();
            else if ("PLATFORM_INACTIVE".equals(result.getCode()))
                screen.showPlatformInactive();
            else
                screen.showNetworkError();
            return;
        }

        // Success also needs a string "site.hostname" that PlatformHostname.parse accepts. The
        // hostname stored is the one the server returned, not the code the user typed.
        JsonObject info = result.getValue();
        JsonObject site = info == null ? null : info.getAsJsonObject("site");
        JsonElement hostnameElement = site == null ? null : site.get("hostname");
        String hostname = hostnameElement != null
                && hostnameElement.isJsonPrimitive()
                && hostnameElement.getAsJsonPrimitive().isString()
                ? PlatformHostname.parse(hostnameElement.getAsString()) : null;
        if (hostname == null) {
            screen.showNetworkError();
            return;
        }

        // The verified config is saved before "m_platform". If the preference commit fails, the
        // repository is cleared so the two stores never point at different platforms.
        PlatformRepository platformRepository = new PlatformRepository(this);
        PlatformConfig platformConfig = new PlatformConfig(hostname, info);
        if (!platformRepository.saveVerified(platformConfig)) {
            screen.showNetworkError();
            return;
        }

        boolean saved = settings.edit()
                .putString("m_platform", hostname)
                .commit();
        if (!saved) {
            platformRepository.clear();
            screen.showNetworkError();
            return;
        }

        // A newly verified platform needs a fresh confirmation, so the continued flag goes back to
        // false.
        settings.edit().putBoolean(PREF_HOSTING_PLATFORM_CONTINUED, false).commit();

        JsonElement name = site.get("name");
        // Same name rule as onCreate: a non-empty string "name" wins, and otherwise the hostname
        // is used.
        verifiedPlatformName = name != null && name.isJsonPrimitive()
                && name.getAsJsonPrimitive().isString() && !name.getAsString().isEmpty()
                ? name.getAsString() : hostname;
        showVerifiedPlatform(screen);
    }

    private void showVerifiedPlatform(PlatformConnectionFragment screen) {
        // Marked before showing, so onStart does not open a second dialog. If the continue commit
        // fails, the flag is reset so a later onStart can offer the dialog again.
        verifiedDialogShown = true;
        screen.showPlatformVerified(verifiedPlatformName, () -> {
            // The continued flag must be committed before RESULT_OK. Otherwise a later launch
            // would rebuild the verified dialog instead of treating the platform as accepted.
            if (settings.edit().putBoolean(PREF_HOSTING_PLATFORM_CONTINUED, true).commit()) {
                setResult(RESULT_OK);
                finish();
            } else {
                verifiedDialogShown = false;
                screen.showNetworkError();
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Platform mode has no text input layouts in its view tree, so there is nothing to
        // relabel.
        if (flag == FLAG_PLATFORM)
            return;

        TextInputLayout langLayout = findViewById(R.id.lang_text_layout);
        TextInputLayout countryLayout = findViewById(R.id.country_text_layout);
        // Sets the hints again after the system restores view state, so they follow the current
        // locale.
        langLayout.setHint(getString(R.string.lang_title));
        countryLayout.setHint(getString(R.string.lang_country_select));

    }

    /**
     * Fills the country spinner and picks its position. A stored "pref_country" is matched by
     * code; with none stored, the item flagged current is used. This first search runs only on a
     * non-empty supplied list.
     */
    private void setCountry(ArrayList<Country> countryArrayList) {
        int index = -1;
        String currentLocale = settings.getString("pref_country", "");

        if (countryArrayList != null && countryArrayList.size() != 0) {
            Logger.v(Tag, "Country list is not empty.", false);
            int i = 0;
            for (Country item : countryArrayList) {
                if (currentLocale.length() != 0) {
                    if (item.getCode().equalsIgnoreCase(currentLocale)) {
                        index = i;
                        break;
                    }
                } else if (item.isCurrent()) {
                    index = i;
                    break;
                }
                i++;
            }
        }

        // A null or empty list is replaced by every ISO country code paired with its display name
        // in the default locale, which is the path taken by the call in onCreate.
        if (countryArrayList == null) {
            Logger.v(Tag,"Country list: list is null. Create new list",false);
            countryArrayList = new ArrayList<>();
        }

        if (countryArrayList.size() == 0) {
            Logger.v(Tag,"Country list: add default countries.",false);
            Locale locale = Resources.getSystem().getConfiguration().locale;
            String[] isoCountries = Locale.getISOCountries();
            for (String code : isoCountries) {
                String countryName = new Locale("", code).getDisplayCountry();
                countryArrayList.add(new Country( code, countryName,null,null));
            }
        }

        // With no stored country, the first system locale's country, lowercased, is used as the
        // key for the second search.
        if (currentLocale.length() == 0) {
            LocaleListCompat localeList = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            currentLocale = localeList.get(0).getCountry().toLowerCase();
        }
        Logger.v(Tag,"Locale: "+currentLocale,false);

        // If nothing matched yet, lists longer than four are scanned by code, and the last match
        // wins. Short lists take langType - 1 instead. Any remaining miss becomes 0. Example:
        // called with null and nothing stored, a system locale country "DE" becomes "de" and
        // selects the ISO entry whose code equals it ignoring case.
        if (index == -1) {
            if (countryArrayList.size() > 4) {
                int i = 0;
                for (Country item : countryArrayList) {
                    if (item.getCode().equalsIgnoreCase(currentLocale)) {
                        index = i;
                    }
                    i++;
                }
            } else {
                index = (langType > 0) ? (langType - 1) : 0;
            }
            if (index == -1)
                index = 0;
        }

        Logger.v(Tag,"Country list: set position to "+index,false);
        CountryAdapter adapter = new CountryAdapter(getApplicationContext(),
                R.layout.spinner_row, countryArrayList);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(index);
    }


    private void setLangSpinner(Bundle savedInstanceState) {
        // Builds the language list from the language_values array and selects either the saved
        // position or langType - 1. Example: langType 1 selects position 0. Only after that is
        // isLangSelected set, which arms the listener.
        if (langSpinner != null) {
            langAdapter = new ArrayAdapter<>(this,
                    R.layout.spinner_row, getResources().getStringArray(R.array.language_values));
            langSpinner.setAdapter(langAdapter);
            if (savedInstanceState != null)
                langSpinner.setSelection(savedInstanceState.getInt("lang"));
            else
                langSpinner.setSelection(langType - 1);
            isLangSelected = true;
        }
    }

    /**
     * Each startForResult overload waits 100 ms on a Handler bound to the calling thread's looper,
     * then starts this activity with the flag and fade-in/fade-out animations. This overload uses
     * a request code on an Activity.
     */
    public static void startForResult(Activity activity, int flag, int requestCode) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, FirstRunActivity.class);
                intent.putExtra(EXTRA_FLAG, flag);
                Bundle options = ActivityOptions.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                activity.startActivityForResult(intent, requestCode, options);
            }
        }, 100);
    }

    /**
     * This overload launches through an ActivityResultLauncher, so the result reaches the
     * launcher's callback instead of onActivityResult.
     */
    public static void startForResult(Activity activity, int flag, ActivityResultLauncher<Intent> launcher) {
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(activity, FirstRunActivity.class);
            intent.putExtra(EXTRA_FLAG, flag);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out);
            launcher.launch(intent, options);
        }, 100);
    }

    /**
     * This overload starts from a Fragment, so the result returns to that fragment's
     * onActivityResult; it needs the fragment attached when the delayed task runs.
     */
    public static void startForResult(Fragment activity, int flag, int requestCode) {
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(activity.getContext(), FirstRunActivity.class);
            intent.putExtra(EXTRA_FLAG, flag);
            activity.startActivityForResult(
                    intent,
                    requestCode,
                    ActivityOptions.makeCustomAnimation(
                            activity.getContext(),
                            android.R.anim.fade_in,
                            android.R.anim.fade_out).toBundle());
        }, 100);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only platform mode saves the verified name; the spinner positions are saved for the
        // other screens, and setLangSpinner reads "lang" back.
        if (flag == FLAG_PLATFORM)
            outState.putString(VERIFIED_PLATFORM_NAME, verifiedPlatformName);
        if (langSpinner != null)
            outState.putInt("lang", langSpinner.getSelectedItemPosition());
        if (countrySpinner != null)
            outState.putInt("country", countrySpinner.getSelectedItemPosition());
    }

    /**
     * Runs the platform lookup off the main thread and exposes it as LiveData. The pending flag is
     * set by start and cleared by consume. A RuntimeException on the worker is turned into a
     * PROTOCOL_ERROR result, so an observer always receives a response and pending is always
     * cleared.
     */
    public static final class PlatformLookupViewModel extends ViewModel {
        final MutableLiveData<LookupResponse> response = new MutableLiveData<>();
        private boolean pending;

        boolean isPending() {
            return pending;
        }

        void start(@NonNull Context context, @NonNull String hostname) {
            pending = true;
            App_Application application = (App_Application) context.getApplicationContext();
            application.getExecutorService().execute(() -> {
                ApiResult<JsonObject> result;
                try {
                    // Runs on the application's executor. postValue is used below because this is
                    // not the main thread.
                    result = new PlatformApi(context).getPlatformInfo(hostname, null);
                } catch (RuntimeException ex) {
                    result = ApiResult.error(ApiResult.Kind.PROTOCOL_ERROR, null,
                            ex.getMessage(), 0);
                }
                response.postValue(new LookupResponse(result));
            });
        }

        void consume() {
            // Called from the LiveData observer on the main thread, where setValue is allowed.
            // Resetting to null keeps a stale response from being handled again.
            pending = false;
            response.setValue(null);
        }

        /**
         * Wraps the result so the LiveData can tell a real response from the cleared null value.
         */
        static final class LookupResponse {
            final ApiResult<JsonObject> result;

            LookupResponse(ApiResult<JsonObject> result) {
                this.result = result;
            }
        }
    }

    /**
     * Shows Country display names in the spinner. The row layout's root must be a TextView,
     * because the recycled or inflated view is cast to one in both the closed and dropdown views.
     */
    public class CountryAdapter extends ArrayAdapter<Country> {

        private Context context;
        private int resId;
        private List<Country> objects;

        public CountryAdapter(Context context, int textViewResourceId,
                              List<Country> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            this.context = context;
            this.resId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one and inflates a new row only when convertView is
            // null.
            if (convertView == null)
                convertView = View.inflate(context, resId, null);

            TextView t = (TextView) convertView;
            if (t != null)
                t.setText(objects.get(position).getCountry());

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {

            if (convertView == null)
                convertView = View.inflate(context, resId, null);

            TextView tv = (TextView) convertView;
            if (tv != null) {
                tv.setText(objects.get(position).getCountry());
            }
            return convertView;
        }

    }

    private void onBackCallBack() {
        // On the country screen, back asks for confirmation and names the selected language and
        // country. Edit just closes the dialog. Quit sets "select_country_dialog" true so the
        // choice is asked again, then finishes.
        if (flag == FLAG_COUNTRY_SCREEN) {
            String langItem = "";
            if (langSpinner != null && langSpinner.getSelectedItem() != null) {
                langItem = (String)langSpinner.getSelectedItem();
            }
            String countryItem = "";
            if (countrySpinner != null && countrySpinner.getSelectedItem() != null) {
                Country item = (Country) countrySpinner.getSelectedItem();
                countryItem = item.getCountry();
            }

            // The language falls back to langType when there is no spinner, and the country falls
            // back to "ru" when the spinner has no adapter.
            String lang = String.valueOf(langSpinner != null ? (langSpinner.getSelectedItemPosition() + 1) : langType);
            String country = "ru";
            if (countrySpinner != null && countrySpinner.getAdapter() != null) {
                country = ((Country) countrySpinner.getAdapter().getItem(countrySpinner.getSelectedItemPosition())).getCode().toLowerCase(Locale.ROOT);
            }
            String selectedCountry = country;

            new MaterialAlertDialogBuilder(FirstRunActivity.this).setTitle(com.lorvito.updater.R.string.warning_title).setMessage(getString(R.string.setcountry_message,
                            langSpinner != null ? (String)langSpinner.getSelectedItem() : "",
                            countrySpinner != null ? ((Country) countrySpinner.getSelectedItem()).getCountry() : ""))
                    .setPositiveButton(R.string.apply, (dialog, which) -> {
                        // In hosting onboarding, Apply reuses the agree button so domain and
                        // region are saved too. Otherwise only language and country are written,
                        // with apply() instead of commit().
                        if (getIntent().getBooleanExtra(EXTRA_HOSTING_ONBOARDING, false)) {
                            agreeButton.performClick();
                            return;
                        }
                        SharedPreferences.Editor editor = settings.edit();
                        if (!lang.isEmpty())
                            editor.putString("pref_language", lang);
                        else
                            editor.putString("pref_language", String.valueOf(langType));

                        if (!selectedCountry.isEmpty())
                            editor.putString("pref_country", selectedCountry);
                        editor.apply();
                        finish();
                    }).setNegativeButton(R.string.edit_button, null)
                    .setNeutralButton(R.string.quit_button, (dialog, which) -> {
                        settings.edit().putBoolean("select_country_dialog",true).commit();
                        finish();
                    })
                    .show();
        } else if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Builds the launch intent without the delay or animations of startForResult, for callers that
     * start the activity themselves.
     */
    public static Intent createIntent(Context context, int flag) {
        Intent intent = new Intent(context, FirstRunActivity.class);
        intent.putExtra(EXTRA_FLAG, flag);
        return intent;
    }

}
