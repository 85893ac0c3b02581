/*
 * Reads branding extras from an Intent (service name, subtitle, primary and surface colors) and
 * restyles a fixed set of views under a root view: it fills the logo title and caption, tints
 * buttons, links, checkable controls, text inputs and login method cards, then registers a layout
 * listener that switches top margins between compact and regular values by available height. The
 * public apply overloads funnel into one method that resolves the strings first, then calls
 * applyColors and applyResponsiveSpacing; every view is found by id, and ids the layout lacks are
 * skipped. When hosting-name forcing is requested, the title comes from the stored
 * PlatformConfig's site name instead of the extra. copyTo forwards the same extras from one Intent
 * to the next, so a chain of screens keeps one branding.
 */
package com.app.lgtregistration;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.CompoundButtonCompat;

import com.app.platformconnection.PlatformConfig;
import com.app.platformconnection.PlatformRepository;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class AccountBranding {
    /**
     * Keys for Intent extras that copyTo forwards; the two color keys hold ARGB ints and the rest
     * hold strings, and within this class only the name, subtitle and both color keys are actually
     * read.
     */
    public static final String EXTRA_SERVICE_NAME = "lgt_account_service_name";
    public static final String EXTRA_SERVICE_SUBTITLE = "lgt_account_service_subtitle";
    public static final String EXTRA_REGISTRATION_DESCRIPTION = "lgt_account_registration_description";
    public static final String EXTRA_PRIMARY_ACTION_COLOR = "lgt_account_primary_action_color";
    public static final String EXTRA_SURFACE_COLOR = "lgt_account_surface_color";
    public static final String EXTRA_RECOVERY_SUPPORT_EMAIL = "lgt_recovery_support_email";
    public static final String EXTRA_RECOVERY_SUPPORT_SUBJECT = "lgt_recovery_support_subject";
    public static final String EXTRA_RECOVERY_SUPPORT_BODY = "lgt_recovery_support_body";
    public static final String EXTRA_RECOVERY_SUPPORT_MESSAGE = "lgt_recovery_support_message";
    public static final String EXTRA_RECOVERY_NO_EMAIL_MESSAGE = "lgt_recovery_no_email_message";

    /**
     * Views styled as filled primary buttons; an id missing from the layout, or one whose view is
     * not a MaterialButton, is ignored by the loop in applyColors.
     */
    private static final int[] PRIMARY_BUTTON_IDS = {
            R.id.signin_button, R.id.next_button, R.id.btn_registr, R.id.btn_confirm,
            R.id.btn_new_code, R.id.send_button, R.id.confirm_button, R.id.restore_success_button,
            R.id.identifier_conflict_try_another, R.id.platform_scan_button,
            R.id.platform_check_button, R.id.account_access_update_password, R.id.paid_connect
    };

    /**
     * Text views recolored with the link tone, both for their text and for any links inside them.
     */
    private static final int[] ACTION_TEXT_IDS = {
            R.id.lost_paswword_button, R.id.signup_button, R.id.select_another_system,
            R.id.delete_account_button, R.id.reg_code_again, R.id.reg_again, R.id.reg_code_cancel,
            R.id.write_support, R.id.btn_supprt, R.id.clear_confirm_button,
            R.id.access_code_help, R.id.identifier_conflict_support,
            R.id.account_update_password_button, R.id.account_access_recover
    };

    /**
     * Checkable controls that get the checked, unchecked and disabled tint from selectionColors.
     */
    private static final int[] COMPOUND_BUTTON_IDS = {
            R.id.policy_check, R.id.news_check, R.id.full_button, R.id.pin_button,
            R.id.reg_button, R.id.paid_terms_check
    };

    /**
     * TextInputLayout containers whose box stroke, hints, end icon and inner EditText text are
     * recolored.
     */
    private static final int[] TEXT_INPUT_IDS = {
            R.id.name_layout, R.id.password_layout, R.id.email_layout, R.id.imei_layout,
            R.id.server_layout, R.id.answer_layout, R.id.newpass_layout,
            R.id.operator_prefix_layout, R.id.platform_code_layout
    };

    /**
     * Headline-style text views set to the theme's primary text color.
     */
    private static final int[] PRIMARY_TEXT_IDS = {
            R.id.logo_text, R.id.account_action_title, R.id.text_reg_code, R.id.title_text,
            R.id.password_login_method_title, R.id.access_code_login_method_title,
            R.id.operator_login_method_title
    };

    /**
     * Captions and helper text set to the theme's secondary text color.
     */
    private static final int[] SECONDARY_TEXT_IDS = {
            R.id.logo_caption, R.id.account_action_description, R.id.login_caption_view,
            R.id.footer, R.id.alternative_login_section_title, R.id.password_login_method_subtitle,
            R.id.access_code_login_method_subtitle, R.id.operator_login_method_subtitle,
            R.id.identifier_conflict_support_hint, R.id.account_access_error,
            R.id.account_access_login, R.id.account_access_logout
    };

    /**
     * Only static helpers exist here, so the class is never instantiated.
     */
    private AccountBranding() {
    }

    /**
     * Uses the activity's own Intent and no hosting-name forcing.
     */
    public static void apply(Activity activity, View root, String defaultSubtitle) {
        apply(activity, root, defaultSubtitle, false);
    }

    public static void apply(Activity activity, View root, String defaultSubtitle,
                             boolean forceHostingServiceName) {
        apply(activity, root, defaultSubtitle, forceHostingServiceName, activity.getIntent());
    }

    /**
     * Resolves the title and caption, writes them to the logo views, then styles colors and
     * spacing; intent may differ from the activity's own Intent.
     */
    public static void apply(Activity activity, View root, String defaultSubtitle,
                             boolean forceHostingServiceName, Intent intent) {
        // A null intent behaves like one without these extras, leaving both values null.
        String serviceName = intent != null ? intent.getStringExtra(EXTRA_SERVICE_NAME) : null;
        String subtitle = intent != null ? intent.getStringExtra(EXTRA_SERVICE_SUBTITLE) : null;
        // The service-name extra doubles as the platform id to match; when a stored platform name
        // is found it replaces the title and the caption becomes the hosting category string.
        if (forceHostingServiceName) {
            String platformName = getPlatformServiceName(activity, serviceName);
            if (platformName != null) {
                serviceName = platformName;
                subtitle = activity.getString(R.string.account_hosting_service_category);
            }
        }
        // True only when forcing was requested but neither the platform nor the extra gave a name;
        // for example force on, no stored config and no extra gives the category string as the
        // title at 21sp with the caption hidden, while force on with extra "X" and no config gives
        // title "X" and a visible caption.
        boolean hostingService = forceHostingServiceName && TextUtils.isEmpty(serviceName);
        if (hostingService) {
            serviceName = activity.getString(R.string.account_hosting_service_category);
        } else if (TextUtils.isEmpty(serviceName)) {
            serviceName = activity.getString(R.string.account_service_name);
        }
        // Caption fallback order is the extra (or hosting category), then defaultSubtitle, then
        // the subtitle resource; empty strings count as missing.
        if (TextUtils.isEmpty(subtitle)) {
            subtitle = TextUtils.isEmpty(defaultSubtitle)
                    ? activity.getString(R.string.account_service_subtitle)
                    : defaultSubtitle;
        }

        // Either view may be absent from the given layout, so each is updated only when found.
        TextView logoText = root.findViewById(R.id.logo_text);
        TextView logoCaption = root.findViewById(R.id.logo_caption);
        if (logoText != null) {
            logoText.setText(serviceName);
            if (hostingService) {
                logoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f);
            }
        }
        if (logoCaption != null) {
            logoCaption.setText(subtitle);
            logoCaption.setVisibility(hostingService ? View.GONE : View.VISIBLE);
        }
        // Colors are applied immediately, while spacing waits for the first measured layout inside
        // the listener.
        applyColors(activity, root, intent);
        applyResponsiveSpacing(activity, root);
    }

    /**
     * Returns the title apply would show, except that when forcing is on and no platform name is
     * found it returns the raw extra, which may be null or empty, instead of the hosting category
     * string.
     */
    public static String resolveServiceName(Activity activity, boolean forceHostingServiceName) {
        Intent intent = activity.getIntent();
        String serviceName = intent == null ? null : intent.getStringExtra(EXTRA_SERVICE_NAME);
        if (forceHostingServiceName) {
            String platformName = getPlatformServiceName(activity, serviceName);
            if (platformName != null) {
                return platformName;
            }
        } else if (TextUtils.isEmpty(serviceName)) {
            return activity.getString(R.string.account_service_name);
        }
        return serviceName;
    }

    /**
     * Returns the string at site.name in the stored config's data, or null when there is no
     * config, when a non-empty requested id names a different platform (compared after trimming,
     * ignoring case), or when site or name is missing, not a string, or blank; the returned name
     * itself is not trimmed.
     */
    private static String getPlatformServiceName(Activity activity, String requestedPlatformId) {
        PlatformConfig config = new PlatformRepository(activity).get();
        if (config == null) {
            return null;
        }
        // An empty requested id matches whatever platform is stored.
        if (!TextUtils.isEmpty(requestedPlatformId)
                && !config.getPlatformId().equalsIgnoreCase(requestedPlatformId.trim())) {
            return null;
        }
        JsonElement siteElement = config.getData().get("site");
        JsonObject siteObject = siteElement != null && siteElement.isJsonObject()
                ? siteElement.getAsJsonObject() : null;
        JsonElement nameElement = siteObject == null ? null : siteObject.get("name");
        return nameElement != null
                && nameElement.isJsonPrimitive()
                && nameElement.getAsJsonPrimitive().isString()
                && !TextUtils.isEmpty(nameElement.getAsString().trim())
                ? nameElement.getAsString() : null;
    }

    /**
     * Copies each known extra that source holds; keys absent from source leave any existing value
     * in target untouched, and a null intent on either side makes this do nothing.
     */
    public static void copyTo(Intent source, Intent target) {
        if (source == null || target == null) {
            return;
        }
        copyExtra(source, target, EXTRA_SERVICE_NAME);
        copyExtra(source, target, EXTRA_SERVICE_SUBTITLE);
        copyExtra(source, target, EXTRA_REGISTRATION_DESCRIPTION);
        copyExtra(source, target, EXTRA_RECOVERY_SUPPORT_EMAIL);
        copyExtra(source, target, EXTRA_RECOVERY_SUPPORT_SUBJECT);
        copyExtra(source, target, EXTRA_RECOVERY_SUPPORT_BODY);
        copyExtra(source, target, EXTRA_RECOVERY_SUPPORT_MESSAGE);
        copyExtra(source, target, EXTRA_RECOVERY_NO_EMAIL_MESSAGE);
        // Colors are copied as ints; the 0 default is never used because hasExtra is checked
        // first.
        if (source.hasExtra(EXTRA_PRIMARY_ACTION_COLOR)) {
            target.putExtra(EXTRA_PRIMARY_ACTION_COLOR, source.getIntExtra(EXTRA_PRIMARY_ACTION_COLOR, 0));
        }
        if (source.hasExtra(EXTRA_SURFACE_COLOR)) {
            target.putExtra(EXTRA_SURFACE_COLOR, source.getIntExtra(EXTRA_SURFACE_COLOR, 0));
        }
    }

    /**
     * Copies one string extra only when the key is present, so an absent key is never written as
     * null.
     */
    private static void copyExtra(Intent source, Intent target, String key) {
        if (source.hasExtra(key)) {
            target.putExtra(key, source.getStringExtra(key));
        }
    }

    /**
     * Builds a palette from the primary extra and the theme's surface colors, turns it into state
     * lists, and applies them to every matching view in the id arrays and the login method views.
     */
    private static void applyColors(Activity activity, View root, Intent intent) {
        // Without the extra, the primary color is the accountDefaultAccent resource.
        int primary = intent != null && intent.hasExtra(EXTRA_PRIMARY_ACTION_COLOR)
                ? intent.getIntExtra(EXTRA_PRIMARY_ACTION_COLOR,
                ContextCompat.getColor(activity, R.color.accountDefaultAccent))
                : ContextCompat.getColor(activity, R.color.accountDefaultAccent);
        // Forces full opacity so a color passed without alpha still shows; for example 0x3366CC
        // becomes 0xFF3366CC.
        primary = ColorUtils.setAlphaComponent(primary, 0xFF);

        // A provided surface also paints the root background; otherwise the theme's colorSurface
        // only feeds the derived colors and the root keeps its background.
        boolean providedSurface = intent != null && intent.hasExtra(EXTRA_SURFACE_COLOR);
        int surface = providedSurface
                ? intent.getIntExtra(EXTRA_SURFACE_COLOR, Color.BLACK)
                : MaterialColors.getColor(root, com.google.android.material.R.attr.colorSurface, Color.BLACK);
        if (providedSurface) {
            root.setBackgroundColor(surface);
        }

        // Theme lookups each carry a fallback: onSurface defaults to white, onSurfaceVariant to
        // onSurface at alpha 0xB8 (about 72%), and the primary and secondary text colors to those
        // two.
        int onSurface = MaterialColors.getColor(root,
                com.google.android.material.R.attr.colorOnSurface, Color.WHITE);
        int onSurfaceVariant = MaterialColors.getColor(root,
                com.google.android.material.R.attr.colorOnSurfaceVariant,
                ColorUtils.setAlphaComponent(onSurface, 0xB8));
        int primaryText = MaterialColors.getColor(root,
                android.R.attr.textColorPrimary, onSurface);
        int secondaryText = MaterialColors.getColor(root,
                android.R.attr.textColorSecondary, onSurfaceVariant);

        // Button text is black when the primary luminance exceeds 0.48 and white otherwise; pure
        // yellow (luminance about 0.93) gets black, pure blue (about 0.07) gets white.
        int onPrimary = ColorUtils.calculateLuminance(primary) > 0.48
                ? Color.BLACK : Color.WHITE;
        // A 12% blend of onSurface into surface, used as the disabled button tint; disabled text
        // is primary text at alpha 0x61, about 38%.
        int fieldBackground = ColorUtils.blendARGB(surface, onSurface, 0.12f);
        int disabledText = ColorUtils.setAlphaComponent(primaryText, 0x61);
        int disabledHint = ColorUtils.setAlphaComponent(secondaryText, 0xAA);
        int disabledLine = ColorUtils.setAlphaComponent(onSurfaceVariant, 0x80);
        int error = MaterialColors.getColor(root,
                com.google.android.material.R.attr.colorError, Color.RED);
        // The link resource is picked by surface luminance, so a dark intent-provided surface gets
        // the on-dark link color.
        int linkTone = ContextCompat.getColor(activity,
                ColorUtils.calculateLuminance(surface) < 0.5
                        ? R.color.accountLinkOnDarkSurface
                        : R.color.accountLinkOnLightSurface);

        // Reusable state lists; each is shared by every view of its kind below.
        ColorStateList primaryTint = enabledColors(primary, fieldBackground);
        ColorStateList onPrimaryText = enabledColors(onPrimary, disabledText);
        ColorStateList actionText = enabledColors(linkTone, disabledText);
        ColorStateList choiceTint = selectionColors(primary, onSurfaceVariant, disabledText);
        ColorStateList inputStroke = inputStrokeColors(primary, disabledLine, disabledText);

        for (int id : PRIMARY_BUTTON_IDS) {
            View view = root.findViewById(id);
            if (view instanceof MaterialButton) {
                MaterialButton button = (MaterialButton) view;
                button.setBackgroundTintList(primaryTint);
                button.setTextColor(onPrimaryText);
                // Ripple is the on-primary color at alpha 0x28, about 16%, so it stays visible on
                // the filled button.
                button.setRippleColor(ColorStateList.valueOf(
                        ColorUtils.setAlphaComponent(onPrimary, 0x28)));
            }
        }
        for (int id : ACTION_TEXT_IDS) {
            View view = root.findViewById(id);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                text.setTextColor(actionText);
                text.setLinkTextColor(actionText);
            }
        }
        // findViewById yields null for icons the layout lacks, and those entries are skipped
        // below.
        ImageView[] loginIcons = new ImageView[]{
                root.findViewById(R.id.password_login_method_icon),
                root.findViewById(R.id.access_code_login_method_icon),
                root.findViewById(R.id.operator_login_method_icon)
        };
        for (ImageView icon : loginIcons) {
            if (icon != null) {
                icon.setImageTintList(ColorStateList.valueOf(secondaryText));
            }
        }
        // Method cards sit on an 8% blend of onSurface into surface, with their stroke removed so
        // only the fill marks them.
        int methodSurface = ColorUtils.blendARGB(surface, onSurface, 0.08f);
        int[] methodCardIds = {
                R.id.password_login_method,
                R.id.access_code_login_method,
                R.id.operator_login_method
        };
        for (int id : methodCardIds) {
            View view = root.findViewById(id);
            if (view instanceof MaterialCardView) {
                MaterialCardView card = (MaterialCardView) view;
                card.setCardBackgroundColor(methodSurface);
                card.setStrokeWidth(0);
            }
        }
        for (int id : COMPOUND_BUTTON_IDS) {
            View view = root.findViewById(id);
            if (view instanceof CompoundButton) {
                CompoundButton button = (CompoundButton) view;
                CompoundButtonCompat.setButtonTintList(button, choiceTint);
                if (view instanceof TextView) {
                    TextView text = (TextView) view;
                    // Checkbox labels dim when disabled, while links inside them keep the plain
                    // link tone.
                    text.setTextColor(enabledColors(primaryText, disabledText));
                    text.setLinkTextColor(linkTone);
                }
            }
        }
        applyTextColors(root, PRIMARY_TEXT_IDS, ColorStateList.valueOf(primaryText));
        applyTextColors(root, SECONDARY_TEXT_IDS, ColorStateList.valueOf(secondaryText));
        // Default and focused hints share the primary text color; placeholders use secondary text
        // at alpha 0xAA.
        ColorStateList primaryHint = ColorStateList.valueOf(primaryText);
        ColorStateList secondaryHint = ColorStateList.valueOf(disabledHint);
        for (int id : TEXT_INPUT_IDS) {
            View view = root.findViewById(id);
            if (view instanceof TextInputLayout) {
                TextInputLayout layout = (TextInputLayout) view;
                // Box background is cleared so the root or surface shows through; the end icon
                // follows the same state list as the stroke.
                layout.setBoxBackgroundColor(Color.TRANSPARENT);
                layout.setBoxStrokeColorStateList(inputStroke);
                layout.setBoxStrokeErrorColor(ColorStateList.valueOf(error));
                layout.setDefaultHintTextColor(primaryHint);
                layout.setHintTextColor(primaryHint);
                layout.setPlaceholderTextColor(secondaryHint);
                layout.setEndIconTintList(inputStroke);
                // The layout may hold no EditText, in which case only the box is styled.
                if (layout.getEditText() != null) {
                    layout.getEditText().setTextColor(primaryText);
                }
            }
        }
    }

    /**
     * Sets one color list on each listed view that exists and is a TextView.
     */
    private static void applyTextColors(View root, int[] ids, ColorStateList colors) {
        for (int id : ids) {
            View view = root.findViewById(id);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(colors);
            }
        }
    }

    /**
     * Adds a new listener on every call, so applying twice to one root registers two; the
     * one-element arrays let the lambda keep state across layouts.
     */
    private static void applyResponsiveSpacing(Activity activity, View root) {
        final boolean[] initialized = {false};
        final boolean[] compact = {false};
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            // Zero or negative height means not yet measured, so nothing is decided until a real
            // layout arrives.
            int availableHeight = view.getHeight() - view.getPaddingTop()
                    - view.getPaddingBottom();
            if (availableHeight <= 0) {
                return;
            }
            // Compact when the padded height is under 700dp; for example 1800px at density 3 is
            // 600dp, so compact.
            boolean nextCompact = availableHeight
                    / activity.getResources().getDisplayMetrics().density < 700f;
            // Spacing is reapplied only on the first measured layout or when compact flips;
            // setLayoutParams triggers another layout, and this guard keeps that from looping.
            if (!initialized[0] || compact[0] != nextCompact) {
                initialized[0] = true;
                compact[0] = nextCompact;
                applySpacing(activity, root, nextCompact);
            }
        });
    }

    /**
     * Sets dp top margins by root id: the registration form, the restore or access-failure form,
     * or otherwise the login layout's ids; shared field ids are set first for every root.
     */
    private static void applySpacing(Activity activity, View root, boolean compact) {
        boolean registrationForm = root.getId() == R.id.registration_form_root;
        boolean restoreForm = root.getId() == R.id.restore_form_root;
        setTopMargin(activity, root, R.id.logo_frame, compact ? 0 : 4);
        setTopMargin(activity, root, R.id.name_layout, compact ? 12 : 24);
        setTopMargin(activity, root, R.id.password_layout, compact ? 10 : 14);
        setTopMargin(activity, root, R.id.operator_prefix_layout, compact ? 10 : 14);
        setTopMargin(activity, root, R.id.email_layout, compact ? 10 : 14);
        setTopMargin(activity, root, R.id.server_layout, compact ? 10 : 14);
        setTopMargin(activity, root, R.id.answer_layout, compact ? 12 : 24);
        setTopMargin(activity, root, R.id.newpass_layout, compact ? 10 : 14);

        if (registrationForm) {
            setTopMargin(activity, root, R.id.account_action_title, compact ? 12 : 24);
            setTopMargin(activity, root, R.id.account_action_description, compact ? 6 : 10);
            setTopMargin(activity, root, R.id.select_another_system, compact ? 12 : 20);
            setTopMargin(activity, root, R.id.news_check, compact ? 8 : 14);
        } else if (restoreForm || root.getId() == R.id.account_access_failure_root) {
            setTopMargin(activity, root, R.id.account_action_title, compact ? 12 : 24);
            setTopMargin(activity, root, R.id.account_action_description, compact ? 6 : 10);
            setTopMargin(activity, root, R.id.clear_confirm_button, compact ? 4 : 8);
        } else {
            setTopMargin(activity, root, R.id.first, compact ? 12 : 24);
            setTopMargin(activity, root, R.id.full, compact ? 12 : 24);
            setTopMargin(activity, root, R.id.login_caption_view, compact ? 6 : 10);
            setTopMargin(activity, root, R.id.imei_main_layout, compact ? 10 : 14);
            setTopMargin(activity, root, R.id.signup_button, compact ? 8 : 12);
        }

        // Only the bottom padding of the scroll content changes, to 8 or 16dp; the other sides
        // keep their values.
        View scrollContent = root.findViewById(R.id.account_scroll_content);
        if (scrollContent != null) {
            scrollContent.setPadding(
                    scrollContent.getPaddingLeft(),
                    scrollContent.getPaddingTop(),
                    scrollContent.getPaddingRight(),
                    dp(activity, compact ? 8 : 16)
            );
        }
    }

    /**
     * Skips views that are missing or lack margin params, and writes back only when the margin
     * changes, so an unchanged value causes no extra layout.
     */
    private static void setTopMargin(Activity activity, View root, int id, int dp) {
        View view = root.findViewById(id);
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int value = dp(activity, dp);
        if (params.topMargin != value) {
            params.topMargin = value;
            view.setLayoutParams(params);
        }
    }

    /**
     * Converts dp to pixels with rounding; for example 14dp at density 2.625 is 36.75, which
     * becomes 37px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The enabled state is listed first and the disabled state second; the first matching state
     * set picks the color.
     */
    private static ColorStateList enabledColors(int enabledColor, int disabledColor) {
        return new ColorStateList(new int[][]{
                {android.R.attr.state_enabled}, {-android.R.attr.state_enabled}},
                new int[]{enabledColor, disabledColor});
    }

    /**
     * Enabled controls choose by checked state, and any disabled control uses the disabled color
     * whatever its checked state.
     */
    private static ColorStateList selectionColors(int checkedColor,
                                                  int uncheckedColor,
                                                  int disabledColor) {
        return new ColorStateList(new int[][]{
                {android.R.attr.state_enabled, android.R.attr.state_checked},
                {android.R.attr.state_enabled, -android.R.attr.state_checked},
                {-android.R.attr.state_enabled}
        }, new int[]{checkedColor, uncheckedColor, disabledColor});
    }

    /**
     * Order matters: the disabled set is tested first so a disabled focused field stays dim, and
     * the empty set matches any state, so the idle color must stay last as the fallback.
     */
    private static ColorStateList inputStrokeColors(int activeColor,
                                                    int idleColor,
                                                    int disabledColor) {
        return new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_enabled, android.R.attr.state_focused},
                {android.R.attr.state_enabled, android.R.attr.state_hovered},
                {}
        }, new int[]{disabledColor, activeColor, activeColor, idleColor});
    }
}
