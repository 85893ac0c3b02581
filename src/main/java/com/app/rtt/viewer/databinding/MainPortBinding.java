/*
 * Holds typed references to the views of the main_port layout, so callers can reach them without
 * their own findViewById calls. A caller either inflates the layout through one of the inflate
 * methods or passes an already inflated tree to bind. Both paths end in bind, which looks up the
 * required ids beneath the root in field order, stops at the first one that is absent, and
 * otherwise hands all views to the private constructor. The resulting object cannot change: every
 * field is final and points into the one view tree returned by getRoot. The app_bar view is
 * wrapped in its own AppBarBinding instead of being stored as a view.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.viewer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.navigation.NavigationView;

import eightbitlab.com.blurview.BlurView;

public final class MainPortBinding implements ViewBinding {
    /**
     * Private root of the tree, returned by getRoot. bind passes the same object both here and to
     * the public root field, so the two always refer to one CoordinatorLayout.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * Not a view but the nested binding that AppBarBinding.bind returns for the view with id
     * app_bar. The app_bar view itself is not kept. app_bar is the first id bind checks, so its
     * absence is reported before any other missing id.
     */
    @NonNull
    public final AppBarBinding appBar;

    /**
     * Bound from the id blurView, whose resource name stays in camel case unlike most ids in this
     * layout. Its type comes from the blurview library imported above, so the layout must hold
     * that class or a subclass at this id.
     */
    @NonNull
    public final BlurView blurView;

    /**
     * Material BottomNavigationView found under bottom_navigation. Like every field here it is
     * final, so a new view tree needs a fresh bind; this reference cannot be repointed.
     */
    @NonNull
    public final BottomNavigationView bottomNavigation;

    /**
     * Although the name reads like a button, the view at btn_find_me is declared as a
     * LinearLayout. The layout must keep a LinearLayout or a subclass at that id, or the typed
     * lookup in bind fails with a ClassCastException.
     */
    @NonNull
    public final LinearLayout btnFindMe;

    /**
     * Same LinearLayout contract as btnFindMe, bound from btn_go_to_device. Changing the element
     * type in main_port means changing this field type and the matching constructor parameter
     * together.
     */
    @NonNull
    public final LinearLayout btnGoToDevice;

    /**
     * LinearLayout from btn_rotate_map. The AppCompatImageView rotateMapImg is looked up on its
     * own id, independently of this container.
     */
    @NonNull
    public final LinearLayout btnRotateMap;

    /**
     * FrameLayout at chart_layout, held only as a container type. Children a caller adds to or
     * removes from it later are not reflected in any field of this binding.
     */
    @NonNull
    public final FrameLayout chartLayout;

    /**
     * ConstraintLayout found by id constraint_root during the search beneath the root view.
     * getRoot and the root field return the outer CoordinatorLayout, not this one.
     */
    @NonNull
    public final ConstraintLayout constraintRoot;

    /**
     * LinearLayout from device_alert_buttons. Only the container is bound, so any child without a
     * field of its own has to be reached through it.
     */
    @NonNull
    public final LinearLayout deviceAlertButtons;

    /**
     * DrawerLayout found by id drawer_layout during the search beneath rootView. This makes it a
     * descendant of the CoordinatorLayout root rather than the root itself.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    /**
     * RelativeLayout at id en. It belongs to four parallel groups, en, es, et and ru. Each group
     * is made of a RelativeLayout, a MaterialCheckBox with the Check suffix, a TextView with the
     * Text suffix, and a TextView with the icon prefix.
     */
    @NonNull
    public final RelativeLayout en;

    /**
     * MaterialCheckBox at en_check. bind does not touch its checked state, so it starts with
     * whatever state the inflated layout gives it.
     */
    @NonNull
    public final MaterialCheckBox enCheck;

    /**
     * TextView at en_text, a separate view from iconEn. Both are TextViews, so if the two were
     * swapped in the constructor call, the code would still compile and the error would show only
     * at run time.
     */
    @NonNull
    public final TextView enText;

    /**
     * CardView at error_card. errorMessage and imageError are bound as separate fields, each
     * looked up on its own id.
     */
    @NonNull
    public final CardView errorCard;

    /**
     * TextView at error_message. bind only locates it and leaves its text as inflated.
     */
    @NonNull
    public final TextView errorMessage;

    /**
     * RelativeLayout of the es group. It matches en in type and is looked up the same way, under
     * its own id es.
     */
    @NonNull
    public final RelativeLayout es;

    /**
     * MaterialCheckBox at es_check. Its checked state is left untouched by bind, as in the en
     * group.
     */
    @NonNull
    public final MaterialCheckBox esCheck;

    /**
     * TextView at es_text. It is bound separately from iconEs, which is looked up later in bind
     * under icon_es.
     */
    @NonNull
    public final TextView esText;

    /**
     * RelativeLayout of the et group, bound from id et. A missing et makes bind throw with a
     * message that names et.
     */
    @NonNull
    public final RelativeLayout et;

    /**
     * MaterialCheckBox at et_check. It is declared with the Material type, so a plain CheckBox at
     * this id fails the cast in bind.
     */
    @NonNull
    public final MaterialCheckBox etCheck;

    /**
     * TextView at et_text, the last member of the et group found before help_fragment in the
     * lookup order.
     */
    @NonNull
    public final TextView etText;

    /**
     * Declared as a FrameLayout, not a Fragment: it is the container view at help_fragment. Any
     * fragment placed into it is handled outside this class.
     */
    @NonNull
    public final FrameLayout helpFragment;

    /**
     * One of four nested CoordinatorLayouts, together with hidePanelsRoot, hideZonePanelsRoot and
     * topPanelRoot. Each is separate from the root CoordinatorLayout and is found by id; this one
     * comes from hide_bottom_panels_root.
     */
    @NonNull
    public final CoordinatorLayout hideBottomPanelsRoot;

    /**
     * CoordinatorLayout at hide_panels_root. It is looked up between hide_bottom_panels_root and
     * hide_zone_panels_root, following field order.
     */
    @NonNull
    public final CoordinatorLayout hidePanelsRoot;

    /**
     * CoordinatorLayout at hide_zone_panels_root. After it the lookups move on to the icon ids.
     */
    @NonNull
    public final CoordinatorLayout hideZonePanelsRoot;

    /**
     * Declared as a TextView, not an ImageView, despite the icon prefix. It is bound from icon_en,
     * apart from the en, en_check and en_text lookups that ran earlier.
     */
    @NonNull
    public final TextView iconEn;

    /**
     * TextView at icon_es, the icon member of the es group.
     */
    @NonNull
    public final TextView iconEs;

    /**
     * TextView at icon_et, the icon member of the et group.
     */
    @NonNull
    public final TextView iconEt;

    /**
     * Unlike iconEn, iconEs, iconEt and iconRu, this field is declared as an ImageView. The view
     * at icon_image must be an ImageView or a subclass.
     */
    @NonNull
    public final ImageView iconImage;

    /**
     * TextView at icon_ru. It is bound well before the rest of the ru group, because icon_ru
     * precedes ru in field order.
     */
    @NonNull
    public final TextView iconRu;

    /**
     * ImageView at image_close, found by the same child search as the other fields.
     */
    @NonNull
    public final ImageView imageClose;

    /**
     * ImageView at image_error, bound separately from errorCard and errorMessage.
     */
    @NonNull
    public final ImageView imageError;

    /**
     * Required like every other id, so main_port must contain landscape_map_actions as a
     * LinearLayout. If it is missing, bind throws and no binding is returned.
     */
    @NonNull
    public final LinearLayout landscapeMapActions;

    /**
     * RelativeLayout at lang_layout. It is a separate lookup from the en, es, et and ru
     * RelativeLayouts, which have their own ids.
     */
    @NonNull
    public final RelativeLayout langLayout;

    /**
     * LinearLayout at layer_button. As with the btn ids, the element must be a LinearLayout, not a
     * Button.
     */
    @NonNull
    public final LinearLayout layerButton;

    /**
     * TextView at map_heading_label. bind leaves its text as inflated.
     */
    @NonNull
    public final TextView mapHeadingLabel;

    /**
     * Typed only as View, so any view class at map_quick_actions_grip satisfies bind. Callers get
     * no subtype methods without casting it themselves.
     */
    @NonNull
    public final View mapQuickActionsGrip;

    /**
     * FrameLayout at map_quick_actions_handle, looked up right after the grip.
     */
    @NonNull
    public final FrameLayout mapQuickActionsHandle;

    /**
     * AppCompatImageButton at map_zoom_in. A plain ImageButton there would fail the cast, because
     * the declared type is the AppCompat subclass.
     */
    @NonNull
    public final AppCompatImageButton mapZoomIn;

    /**
     * AppCompatImageButton at map_zoom_out, with the same type requirement as mapZoomIn.
     */
    @NonNull
    public final AppCompatImageButton mapZoomOut;

    /**
     * Material NavigationView at nav_view, found during the same search beneath the root as
     * drawerLayout.
     */
    @NonNull
    public final NavigationView navView;

    /**
     * CardView at nodevice_card. Its close control is bound as the separate field
     * nodeviceCloseButton.
     */
    @NonNull
    public final CardView nodeviceCard;

    /**
     * Declared as android.widget.Button, so a MaterialButton at nodevice_close_button also
     * satisfies it, since MaterialButton is a Button subclass.
     */
    @NonNull
    public final Button nodeviceCloseButton;

    /**
     * View of the app's own CustomPaintingSurface class from the Geofences package, bound from the
     * camel case id paintingSurface. The view at that id must be this class or a subclass.
     */
    @NonNull
    public final CustomPaintingSurface paintingSurface;

    /**
     * ProgressBar at progress. It is the last lookup before bind casts rootView to obtain root.
     */
    @NonNull
    public final ProgressBar progress;

    /**
     * Public alias of the root CoordinatorLayout. bind gets it by casting rootView rather than by
     * an id lookup, so it is the same object getRoot returns.
     */
    @NonNull
    public final CoordinatorLayout root;

    /**
     * AppCompatImageView at rotate_map_img. It is the first lookup after the root cast.
     */
    @NonNull
    public final AppCompatImageView rotateMapImg;

    /**
     * RelativeLayout of the ru group, bound from id ru.
     */
    @NonNull
    public final RelativeLayout ru;

    /**
     * MaterialCheckBox at ru_check. As in the other groups, bind leaves its checked state as
     * inflated.
     */
    @NonNull
    public final MaterialCheckBox ruCheck;

    /**
     * TextView at ru_text, which completes the ru group together with iconRu bound earlier.
     */
    @NonNull
    public final TextView ruText;

    /**
     * CardView at speed_card. It uses the plain CardView type, unlike trackCard, which is a
     * MaterialCardView.
     */
    @NonNull
    public final CardView speedCard;

    /**
     * TextView at text_distance. bind leaves its content as inflated.
     */
    @NonNull
    public final TextView textDistance;

    /**
     * TextView at id title. This is a separate lookup and view from titleText.
     */
    @NonNull
    public final TextView title;

    /**
     * TextView at title_text. It shares the TextView type with title, so the two must not be
     * swapped in the constructor call.
     */
    @NonNull
    public final TextView titleText;

    /**
     * Nested CoordinatorLayout at top_panel_root, separate from the root and from the three hide
     * roots.
     */
    @NonNull
    public final CoordinatorLayout topPanelRoot;

    /**
     * MaterialCardView at track_card. A plain CardView at this id would fail the cast in bind.
     */
    @NonNull
    public final MaterialCardView trackCard;

    /**
     * ConstraintLayout at track_card_root, a separate view from constraintRoot and
     * trackOptionsLayout.
     */
    @NonNull
    public final ConstraintLayout trackCardRoot;

    /**
     * MaterialButton at track_detail_button. It is the first of three consecutive MaterialButton
     * lookups.
     */
    @NonNull
    public final MaterialButton trackDetailButton;

    /**
     * MaterialButton at track_info_button.
     */
    @NonNull
    public final MaterialButton trackInfoButton;

    /**
     * MaterialButton at track_loaded_button, the last of the three MaterialButton lookups.
     */
    @NonNull
    public final MaterialButton trackLoadedButton;

    /**
     * ConstraintLayout at track_options_layout.
     */
    @NonNull
    public final ConstraintLayout trackOptionsLayout;

    /**
     * Plain Button at tracker_button. A MaterialButton there also passes, because it is a
     * subclass.
     */
    @NonNull
    public final Button trackerButton;

    /**
     * FrameLayout at viewer_mapview, held only as a container. Whatever is placed inside it is not
     * tracked by this binding.
     */
    @NonNull
    public final FrameLayout viewerMapview;

    /**
     * LinearLayout at warning_layout. The text is bound separately as warningText.
     */
    @NonNull
    public final LinearLayout warningLayout;

    /**
     * TextView at warning_text. bind leaves its text as inflated.
     */
    @NonNull
    public final TextView warningText;

    /**
     * ConstraintLayout at zoom_layout. It is looked up separately from the zoom buttons and
     * zoomcontrols.
     */
    @NonNull
    public final ConstraintLayout zoomLayout;

    /**
     * LinearLayout at zoomcontrols, the last id bind checks. Only after it is found is the
     * constructor called.
     */
    @NonNull
    public final LinearLayout zoomcontrols;

    /**
     * Private, so bind is the only way to build an instance, and each view argument has passed its
     * null check before the call; root comes from a cast instead. The parameter order matches the
     * fields. Many neighbouring parameters share a type, such as the TextViews and
     * MaterialCheckBoxes, so a reordered call in bind still compiles but wires views to the wrong
     * fields.
     */
    private MainPortBinding(
        @NonNull final CoordinatorLayout rootView,
        @NonNull final AppBarBinding appBar,
        @NonNull final BlurView blurView,
        @NonNull final BottomNavigationView bottomNavigation,
        @NonNull final LinearLayout btnFindMe,
        @NonNull final LinearLayout btnGoToDevice,
        @NonNull final LinearLayout btnRotateMap,
        @NonNull final FrameLayout chartLayout,
        @NonNull final ConstraintLayout constraintRoot,
        @NonNull final LinearLayout deviceAlertButtons,
        @NonNull final DrawerLayout drawerLayout,
        @NonNull final RelativeLayout en,
        @NonNull final MaterialCheckBox enCheck,
        @NonNull final TextView enText,
        @NonNull final CardView errorCard,
        @NonNull final TextView errorMessage,
        @NonNull final RelativeLayout es,
        @NonNull final MaterialCheckBox esCheck,
        @NonNull final TextView esText,
        @NonNull final RelativeLayout et,
        @NonNull final MaterialCheckBox etCheck,
        @NonNull final TextView etText,
        @NonNull final FrameLayout helpFragment,
        @NonNull final CoordinatorLayout hideBottomPanelsRoot,
        @NonNull final CoordinatorLayout hidePanelsRoot,
        @NonNull final CoordinatorLayout hideZonePanelsRoot,
        @NonNull final TextView iconEn,
        @NonNull final TextView iconEs,
        @NonNull final TextView iconEt,
        @NonNull final ImageView iconImage,
        @NonNull final TextView iconRu,
        @NonNull final ImageView imageClose,
        @NonNull final ImageView imageError,
        @NonNull final LinearLayout landscapeMapActions,
        @NonNull final RelativeLayout langLayout,
        @NonNull final LinearLayout layerButton,
        @NonNull final TextView mapHeadingLabel,
        @NonNull final View mapQuickActionsGrip,
        @NonNull final FrameLayout mapQuickActionsHandle,
        @NonNull final AppCompatImageButton mapZoomIn,
        @NonNull final AppCompatImageButton mapZoomOut,
        @NonNull final NavigationView navView,
        @NonNull final CardView nodeviceCard,
        @NonNull final Button nodeviceCloseButton,
        @NonNull final CustomPaintingSurface paintingSurface,
        @NonNull final ProgressBar progress,
        @NonNull final CoordinatorLayout root,
        @NonNull final AppCompatImageView rotateMapImg,
        @NonNull final RelativeLayout ru,
        @NonNull final MaterialCheckBox ruCheck,
        @NonNull final TextView ruText,
        @NonNull final CardView speedCard,
        @NonNull final TextView textDistance,
        @NonNull final TextView title,
        @NonNull final TextView titleText,
        @NonNull final CoordinatorLayout topPanelRoot,
        @NonNull final MaterialCardView trackCard,
        @NonNull final ConstraintLayout trackCardRoot,
        @NonNull final MaterialButton trackDetailButton,
        @NonNull final MaterialButton trackInfoButton,
        @NonNull final MaterialButton trackLoadedButton,
        @NonNull final ConstraintLayout trackOptionsLayout,
        @NonNull final Button trackerButton,
        @NonNull final FrameLayout viewerMapview,
        @NonNull final LinearLayout warningLayout,
        @NonNull final TextView warningText,
        @NonNull final ConstraintLayout zoomLayout,
        @NonNull final LinearLayout zoomcontrols
    ) {
        // rootView and root receive the same object from bind. rootView backs getRoot, while root
        // is the public field.
        this.rootView = rootView;
        // Stores the nested binding, not the app_bar view.
        this.appBar = appBar;
        this.blurView = blurView;
        this.bottomNavigation = bottomNavigation;
        this.btnFindMe = btnFindMe;
        this.btnGoToDevice = btnGoToDevice;
        this.btnRotateMap = btnRotateMap;
        this.chartLayout = chartLayout;
        this.constraintRoot = constraintRoot;
        this.deviceAlertButtons = deviceAlertButtons;
        this.drawerLayout = drawerLayout;
        // The four grouped sets, en, es, et and ru, are assigned in declaration order, which is
        // also the order of the arguments bind passes.
        this.en = en;
        this.enCheck = enCheck;
        this.enText = enText;
        this.errorCard = errorCard;
        this.errorMessage = errorMessage;
        this.es = es;
        this.esCheck = esCheck;
        this.esText = esText;
        this.et = et;
        this.etCheck = etCheck;
        this.etText = etText;
        this.helpFragment = helpFragment;
        this.hideBottomPanelsRoot = hideBottomPanelsRoot;
        this.hidePanelsRoot = hidePanelsRoot;
        this.hideZonePanelsRoot = hideZonePanelsRoot;
        this.iconEn = iconEn;
        this.iconEs = iconEs;
        this.iconEt = iconEt;
        this.iconImage = iconImage;
        this.iconRu = iconRu;
        this.imageClose = imageClose;
        this.imageError = imageError;
        this.landscapeMapActions = landscapeMapActions;
        this.langLayout = langLayout;
        this.layerButton = layerButton;
        this.mapHeadingLabel = mapHeadingLabel;
        this.mapQuickActionsGrip = mapQuickActionsGrip;
        this.mapQuickActionsHandle = mapQuickActionsHandle;
        this.mapZoomIn = mapZoomIn;
        this.mapZoomOut = mapZoomOut;
        this.navView = navView;
        this.nodeviceCard = nodeviceCard;
        this.nodeviceCloseButton = nodeviceCloseButton;
        this.paintingSurface = paintingSurface;
        this.progress = progress;
        // Gets the same CoordinatorLayout already stored in rootView, because bind passes root in
        // both positions.
        this.root = root;
        this.rotateMapImg = rotateMapImg;
        this.ru = ru;
        this.ruCheck = ruCheck;
        this.ruText = ruText;
        this.speedCard = speedCard;
        this.textDistance = textDistance;
        this.title = title;
        this.titleText = titleText;
        this.topPanelRoot = topPanelRoot;
        this.trackCard = trackCard;
        this.trackCardRoot = trackCardRoot;
        this.trackDetailButton = trackDetailButton;
        this.trackInfoButton = trackInfoButton;
        this.trackLoadedButton = trackLoadedButton;
        this.trackOptionsLayout = trackOptionsLayout;
        this.trackerButton = trackerButton;
        this.viewerMapview = viewerMapview;
        this.warningLayout = warningLayout;
        this.warningText = warningText;
        this.zoomLayout = zoomLayout;
        this.zoomcontrols = zoomcontrols;
    }

    /**
     * Meets the ViewBinding contract with the narrower CoordinatorLayout return type, so callers
     * need no cast to use the root as a CoordinatorLayout.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Form for a detached tree: it delegates with no parent and no attaching. With a null parent,
     * the inflater has no parent to build layout params for the root from, and the caller must
     * place the returned root in a hierarchy itself.
     */
    @NonNull
    public static MainPortBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates main_port and binds it. parent may be null only when attachToParent is false. When
     * attachToParent is true, parent.addView is called, and a null parent throws
     * NullPointerException there.
     */
    @NonNull
    public static MainPortBinding inflate(
        @NonNull final LayoutInflater inflater,
        @Nullable final ViewGroup parent,
        final boolean attachToParent
    ) {
        // attachToRoot is passed as false even when attaching, so inflate returns the layout's own
        // root instead of parent. A non-null parent still supplies the layout params for that
        // root.
        final View root = inflater.inflate(R.layout.main_port, parent, false);
        // Attaching is done here by hand so that the view passed to bind is the layout root. It
        // happens before bind, so if bind throws over a missing id, the tree has already been
        // added to parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binds the same tree that parent now holds when attachToParent is true, so the fields
        // point at views that are on screen.
        return bind(root);
    }

    /**
     * Works on an already inflated main_port tree. Ids are looked up beneath rootView in field
     * order, and the first missing one ends the chain and falls through to the exception at the
     * bottom. When two descendants share an id, the first match found is returned, so ids in
     * main_port must be unique for each field to get its intended view.
     */
    @NonNull
    public static MainPortBinding bind(@NonNull final View rootView) {
        // viewId always holds the id currently being checked, so when a lookup returns null the
        // exception below reports that id. It starts at app_bar because app_bar is the first
        // lookup.
        int viewId = R.id.app_bar;
        // A null result here skips the whole nested chain, and none of the later ids are searched.
        final View appBar = ViewBindings.findChildViewById(rootView, R.id.app_bar);
        if (appBar != null) {
            // The nested binding is built before any other lookup, so any exception
            // AppBarBinding.bind raises surfaces before blurView is checked.
            final AppBarBinding appBarBinding = AppBarBinding.bind(appBar);
            // This is the pattern for each step: record the id in viewId, look it up, and go
            // deeper only if the result is non-null. Trace: with blurView absent, viewId stays at
            // blurView, the if fails, control drops out of the enclosing ifs to the throw, and the
            // message names blurView.
            viewId = R.id.blurView;
            // findChildViewById is generic, so the result is cast to BlurView at this assignment.
            // A view of another class at blurView throws ClassCastException here instead of
            // producing null.
            final BlurView blurView = ViewBindings.findChildViewById(rootView, R.id.blurView);
            if (blurView != null) {
                viewId = R.id.bottom_navigation;
                // Like each lookup, this searches the whole tree beneath rootView, not only its
                // direct children. A bottom_navigation nested deep inside other containers is
                // still found.
                final BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, R.id.bottom_navigation);
                if (bottomNavigation != null) {
                    viewId = R.id.btn_find_me;
                    // btn_find_me must resolve to a LinearLayout. A Button at that id would be
                    // found but would then fail the cast on this line.
                    final LinearLayout btnFindMe = ViewBindings.findChildViewById(rootView, R.id.btn_find_me);
                    if (btnFindMe != null) {
                        viewId = R.id.btn_go_to_device;
                        // Runs only if btn_find_me was found. With several ids missing, only the
                        // first in this order ever appears in the exception message.
                        final LinearLayout btnGoToDevice = ViewBindings.findChildViewById(rootView, R.id.btn_go_to_device);
                        if (btnGoToDevice != null) {
                            viewId = R.id.btn_rotate_map;
                            // LinearLayout lookup for btn_rotate_map. rotate_map_img is checked
                            // much later, after the root cast.
                            final LinearLayout btnRotateMap = ViewBindings.findChildViewById(rootView, R.id.btn_rotate_map);
                            if (btnRotateMap != null) {
                                viewId = R.id.chart_layout;
                                // chart_layout is looked up as a FrameLayout container, and its
                                // children are not inspected.
                                final FrameLayout chartLayout = ViewBindings.findChildViewById(rootView, R.id.chart_layout);
                                if (chartLayout != null) {
                                    viewId = R.id.constraint_root;
                                    // Finds the ConstraintLayout with id constraint_root beneath
                                    // the root. The outer CoordinatorLayout is never returned by a
                                    // lookup, since it is taken from rootView directly further
                                    // down.
                                    final ConstraintLayout constraintRoot = ViewBindings.findChildViewById(rootView, R.id.constraint_root);
                                    if (constraintRoot != null) {
                                        viewId = R.id.device_alert_buttons;
                                        // The same null check-and-descend step for
                                        // device_alert_buttons. Its children are not searched for
                                        // by this binding.
                                        final LinearLayout deviceAlertButtons = ViewBindings.findChildViewById(rootView, R.id.device_alert_buttons);
                                        if (deviceAlertButtons != null) {
                                            viewId = R.id.drawer_layout;
                                            // DrawerLayout found by the search beneath rootView.
                                            // The drawer is therefore nested inside the
                                            // CoordinatorLayout root rather than being the root.
                                            final DrawerLayout drawerLayout = ViewBindings.findChildViewById(rootView, R.id.drawer_layout);
                                            if (drawerLayout != null) {
                                                viewId = R.id.en;
                                                // The grouped ids are checked together only where
                                                // field order puts them together: en, en_check and
                                                // en_text come now, but icon_en comes much later,
                                                // after hide_zone_panels_root.
                                                final RelativeLayout en = ViewBindings.findChildViewById(rootView, R.id.en);
                                                if (en != null) {
                                                    viewId = R.id.en_check;
                                                    // MaterialCheckBox cast for en_check. A plain
                                                    // CheckBox at this id would throw ClassCastException
                                                    // instead of reaching the null check.
                                                    final MaterialCheckBox enCheck = ViewBindings.findChildViewById(rootView, R.id.en_check);
                                                    if (enCheck != null) {
                                                        viewId = R.id.en_text;
                                                        // en_text completes the en, en_check and en_text
                                                        // run; the next lookups move to the error ids.
                                                        final TextView enText = ViewBindings.findChildViewById(rootView, R.id.en_text);
                                                        if (enText != null) {
                                                            viewId = R.id.error_card;
                                                            // CardView cast for error_card. A MaterialCardView
                                                            // would also pass, because it extends CardView.
                                                            final CardView errorCard = ViewBindings.findChildViewById(rootView, R.id.error_card);
                                                            if (errorCard != null) {
                                                                viewId = R.id.error_message;
                                                                // TextView lookup for error_message. Its text is not
                                                                // read or changed here.
                                                                final TextView errorMessage = ViewBindings.findChildViewById(rootView, R.id.error_message);
                                                                if (errorMessage != null) {
                                                                    viewId = R.id.es;
                                                                    // The es group starts here and mirrors the en
                                                                    // lookups in type and order.
                                                                    final RelativeLayout es = ViewBindings.findChildViewById(rootView, R.id.es);
                                                                    if (es != null) {
                                                                        viewId = R.id.es_check;
                                                                        // MaterialCheckBox lookup for es_check.
                                                                        final MaterialCheckBox esCheck = ViewBindings.findChildViewById(rootView, R.id.es_check);
                                                                        if (esCheck != null) {
                                                                            viewId = R.id.es_text;
                                                                            // TextView lookup for es_text.
                                                                            final TextView esText = ViewBindings.findChildViewById(rootView, R.id.es_text);
                                                                            if (esText != null) {
                                                                                viewId = R.id.et;
                                                                                // The et group starts here with the same three step
                                                                                // sequence.
                                                                                final RelativeLayout et = ViewBindings.findChildViewById(rootView, R.id.et);
                                                                                if (et != null) {
                                                                                    viewId = R.id.et_check;
                                                                                    // MaterialCheckBox lookup for et_check.
                                                                                    final MaterialCheckBox etCheck = ViewBindings.findChildViewById(rootView, R.id.et_check);
                                                                                    if (etCheck != null) {
                                                                                        viewId = R.id.et_text;
                                                                                        // TextView lookup for et_text, the last of the three
                                                                                        // group runs before help_fragment.
                                                                                        final TextView etText = ViewBindings.findChildViewById(rootView, R.id.et_text);
                                                                                        if (etText != null) {
                                                                                            viewId = R.id.help_fragment;
                                                                                            // Only the FrameLayout container at help_fragment is
                                                                                            // found. No fragment is looked up or attached by
                                                                                            // bind.
                                                                                            final FrameLayout helpFragment = ViewBindings.findChildViewById(rootView, R.id.help_fragment);
                                                                                            if (helpFragment != null) {
                                                                                                viewId = R.id.hide_bottom_panels_root;
                                                                                                // The nested CoordinatorLayouts are found by id like
                                                                                                // any other view, while the outer one is taken from
                                                                                                // rootView itself further down.
                                                                                                final CoordinatorLayout hideBottomPanelsRoot = ViewBindings.findChildViewById(rootView, R.id.hide_bottom_panels_root);
                                                                                                if (hideBottomPanelsRoot != null) {
                                                                                                    viewId = R.id.hide_panels_root;
                                                                                                    // CoordinatorLayout lookup for hide_panels_root.
                                                                                                    final CoordinatorLayout hidePanelsRoot = ViewBindings.findChildViewById(rootView, R.id.hide_panels_root);
                                                                                                    if (hidePanelsRoot != null) {
                                                                                                        viewId = R.id.hide_zone_panels_root;
                                                                                                        // CoordinatorLayout lookup for
                                                                                                        // hide_zone_panels_root, the last of the hide roots.
                                                                                                        final CoordinatorLayout hideZonePanelsRoot = ViewBindings.findChildViewById(rootView, R.id.hide_zone_panels_root);
                                                                                                        if (hideZonePanelsRoot != null) {
                                                                                                            viewId = R.id.icon_en;
                                                                                                            // Starts the icon lookups. icon_en, icon_es and
                                                                                                            // icon_et are cast to TextView, and icon_image to
                                                                                                            // ImageView.
                                                                                                            final TextView iconEn = ViewBindings.findChildViewById(rootView, R.id.icon_en);
                                                                                                            if (iconEn != null) {
                                                                                                                viewId = R.id.icon_es;
                                                                                                                // TextView lookup for icon_es.
                                                                                                                final TextView iconEs = ViewBindings.findChildViewById(rootView, R.id.icon_es);
                                                                                                                if (iconEs != null) {
                                                                                                                    viewId = R.id.icon_et;
                                                                                                                    // TextView lookup for icon_et.
                                                                                                                    final TextView iconEt = ViewBindings.findChildViewById(rootView, R.id.icon_et);
                                                                                                                    if (iconEt != null) {
                                                                                                                        viewId = R.id.icon_image;
                                                                                                                        // ImageView cast for icon_image. A TextView at this
                                                                                                                        // id would throw ClassCastException, unlike at the
                                                                                                                        // other icon ids.
                                                                                                                        final ImageView iconImage = ViewBindings.findChildViewById(rootView, R.id.icon_image);
                                                                                                                        if (iconImage != null) {
                                                                                                                            viewId = R.id.icon_ru;
                                                                                                                            // TextView lookup for icon_ru. The rest of the ru
                                                                                                                            // group waits until after the root cast.
                                                                                                                            final TextView iconRu = ViewBindings.findChildViewById(rootView, R.id.icon_ru);
                                                                                                                            if (iconRu != null) {
                                                                                                                                viewId = R.id.image_close;
                                                                                                                                // ImageView lookup for image_close.
                                                                                                                                final ImageView imageClose = ViewBindings.findChildViewById(rootView, R.id.image_close);
                                                                                                                                if (imageClose != null) {
                                                                                                                                    viewId = R.id.image_error;
                                                                                                                                    // ImageView lookup for image_error.
                                                                                                                                    final ImageView imageError = ViewBindings.findChildViewById(rootView, R.id.image_error);
                                                                                                                                    if (imageError != null) {
                                                                                                                                        viewId = R.id.landscape_map_actions;
                                                                                                                                        // landscape_map_actions is required, so a layout
                                                                                                                                        // without it cannot be bound by this class at all.
                                                                                                                                        final LinearLayout landscapeMapActions = ViewBindings.findChildViewById(rootView, R.id.landscape_map_actions);
                                                                                                                                        if (landscapeMapActions != null) {
                                                                                                                                            viewId = R.id.lang_layout;
                                                                                                                                            // RelativeLayout lookup for lang_layout.
                                                                                                                                            final RelativeLayout langLayout = ViewBindings.findChildViewById(rootView, R.id.lang_layout);
                                                                                                                                            if (langLayout != null) {
                                                                                                                                                viewId = R.id.layer_button;
                                                                                                                                                // LinearLayout lookup for layer_button.
                                                                                                                                                final LinearLayout layerButton = ViewBindings.findChildViewById(rootView, R.id.layer_button);
                                                                                                                                                if (layerButton != null) {
                                                                                                                                                    viewId = R.id.map_heading_label;
                                                                                                                                                    // TextView lookup for map_heading_label.
                                                                                                                                                    final TextView mapHeadingLabel = ViewBindings.findChildViewById(rootView, R.id.map_heading_label);
                                                                                                                                                    if (mapHeadingLabel != null) {
                                                                                                                                                        viewId = R.id.map_quick_actions_grip;
                                                                                                                                                        // The target type is plain View, so no class
                                                                                                                                                        // restriction applies here beyond existing; only a
                                                                                                                                                        // missing map_quick_actions_grip stops the chain.
                                                                                                                                                        final View mapQuickActionsGrip = ViewBindings.findChildViewById(rootView, R.id.map_quick_actions_grip);
                                                                                                                                                        if (mapQuickActionsGrip != null) {
                                                                                                                                                            viewId = R.id.map_quick_actions_handle;
                                                                                                                                                            // FrameLayout lookup for map_quick_actions_handle.
                                                                                                                                                            final FrameLayout mapQuickActionsHandle = ViewBindings.findChildViewById(rootView, R.id.map_quick_actions_handle);
                                                                                                                                                            if (mapQuickActionsHandle != null) {
                                                                                                                                                                viewId = R.id.map_zoom_in;
                                                                                                                                                                // AppCompatImageButton cast for map_zoom_in. A plain
                                                                                                                                                                // ImageButton fails here.
                                                                                                                                                                final AppCompatImageButton mapZoomIn = ViewBindings.findChildViewById(rootView, R.id.map_zoom_in);
                                                                                                                                                                if (mapZoomIn != null) {
                                                                                                                                                                    viewId = R.id.map_zoom_out;
                                                                                                                                                                    // AppCompatImageButton lookup for map_zoom_out.
                                                                                                                                                                    final AppCompatImageButton mapZoomOut = ViewBindings.findChildViewById(rootView, R.id.map_zoom_out);
                                                                                                                                                                    if (mapZoomOut != null) {
                                                                                                                                                                        viewId = R.id.nav_view;
                                                                                                                                                                        // NavigationView lookup for nav_view.
                                                                                                                                                                        final NavigationView navView = ViewBindings.findChildViewById(rootView, R.id.nav_view);
                                                                                                                                                                        if (navView != null) {
                                                                                                                                                                            viewId = R.id.nodevice_card;
                                                                                                                                                                            // CardView lookup for nodevice_card.
                                                                                                                                                                            final CardView nodeviceCard = ViewBindings.findChildViewById(rootView, R.id.nodevice_card);
                                                                                                                                                                            if (nodeviceCard != null) {
                                                                                                                                                                                viewId = R.id.nodevice_close_button;
                                                                                                                                                                                // Button cast for nodevice_close_button. Any Button
                                                                                                                                                                                // subclass is accepted.
                                                                                                                                                                                final Button nodeviceCloseButton = ViewBindings.findChildViewById(rootView, R.id.nodevice_close_button);
                                                                                                                                                                                if (nodeviceCloseButton != null) {
                                                                                                                                                                                    viewId = R.id.paintingSurface;
                                                                                                                                                                                    // Cast to the app's CustomPaintingSurface class. A
                                                                                                                                                                                    // view of another class at paintingSurface fails
                                                                                                                                                                                    // here, before progress is checked.
                                                                                                                                                                                    final CustomPaintingSurface paintingSurface = ViewBindings.findChildViewById(rootView, R.id.paintingSurface);
                                                                                                                                                                                    if (paintingSurface != null) {
                                                                                                                                                                                        viewId = R.id.progress;
                                                                                                                                                                                        // ProgressBar lookup for progress, the last id
                                                                                                                                                                                        // checked before the root cast.
                                                                                                                                                                                        final ProgressBar progress = ViewBindings.findChildViewById(rootView, R.id.progress);
                                                                                                                                                                                        if (progress != null) {
                                                                                                                                                                                            // Not a lookup: rootView itself is cast, with no
                                                                                                                                                                                            // null check and no change to viewId. If the tree's
                                                                                                                                                                                            // root is not a CoordinatorLayout,
                                                                                                                                                                                            // ClassCastException is thrown here after all the
                                                                                                                                                                                            // lookups above succeeded. The cast sits here
                                                                                                                                                                                            // because root follows progress in field order.
                                                                                                                                                                                            final CoordinatorLayout root = (CoordinatorLayout) rootView;
                                                                                                                                                                                            // viewId updates resume after the cast, so a missing
                                                                                                                                                                                            // id from here on is still reported by name.
                                                                                                                                                                                            viewId = R.id.rotate_map_img;
                                                                                                                                                                                            final AppCompatImageView rotateMapImg = ViewBindings.findChildViewById(rootView, R.id.rotate_map_img);
                                                                                                                                                                                            if (rotateMapImg != null) {
                                                                                                                                                                                                viewId = R.id.ru;
                                                                                                                                                                                                // The ru group starts here and is checked in the
                                                                                                                                                                                                // same three step sequence as en, es and et.
                                                                                                                                                                                                final RelativeLayout ru = ViewBindings.findChildViewById(rootView, R.id.ru);
                                                                                                                                                                                                if (ru != null) {
                                                                                                                                                                                                    viewId = R.id.ru_check;
                                                                                                                                                                                                    // MaterialCheckBox lookup for ru_check.
                                                                                                                                                                                                    final MaterialCheckBox ruCheck = ViewBindings.findChildViewById(rootView, R.id.ru_check);
                                                                                                                                                                                                    if (ruCheck != null) {
                                                                                                                                                                                                        viewId = R.id.ru_text;
                                                                                                                                                                                                        // TextView lookup for ru_text.
                                                                                                                                                                                                        final TextView ruText = ViewBindings.findChildViewById(rootView, R.id.ru_text);
                                                                                                                                                                                                        if (ruText != null) {
                                                                                                                                                                                                            viewId = R.id.speed_card;
                                                                                                                                                                                                            // CardView lookup for speed_card.
                                                                                                                                                                                                            final CardView speedCard = ViewBindings.findChildViewById(rootView, R.id.speed_card);
                                                                                                                                                                                                            if (speedCard != null) {
                                                                                                                                                                                                                viewId = R.id.text_distance;
                                                                                                                                                                                                                // TextView lookup for text_distance.
                                                                                                                                                                                                                final TextView textDistance = ViewBindings.findChildViewById(rootView, R.id.text_distance);
                                                                                                                                                                                                                if (textDistance != null) {
                                                                                                                                                                                                                    viewId = R.id.title;
                                                                                                                                                                                                                    // TextView lookup for the id title, separate from
                                                                                                                                                                                                                    // title_text below.
                                                                                                                                                                                                                    final TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
                                                                                                                                                                                                                    if (title != null) {
                                                                                                                                                                                                                        viewId = R.id.title_text;
                                                                                                                                                                                                                        // TextView lookup for title_text.
                                                                                                                                                                                                                        final TextView titleText = ViewBindings.findChildViewById(rootView, R.id.title_text);
                                                                                                                                                                                                                        if (titleText != null) {
                                                                                                                                                                                                                            viewId = R.id.top_panel_root;
                                                                                                                                                                                                                            // CoordinatorLayout lookup for top_panel_root.
                                                                                                                                                                                                                            final CoordinatorLayout topPanelRoot = ViewBindings.findChildViewById(rootView, R.id.top_panel_root);
                                                                                                                                                                                                                            if (topPanelRoot != null) {
                                                                                                                                                                                                                                viewId = R.id.track_card;
                                                                                                                                                                                                                                // MaterialCardView cast for track_card. A plain
                                                                                                                                                                                                                                // CardView here would throw ClassCastException.
                                                                                                                                                                                                                                final MaterialCardView trackCard = ViewBindings.findChildViewById(rootView, R.id.track_card);
                                                                                                                                                                                                                                if (trackCard != null) {
                                                                                                                                                                                                                                    viewId = R.id.track_card_root;
                                                                                                                                                                                                                                    // ConstraintLayout lookup for track_card_root.
                                                                                                                                                                                                                                    final ConstraintLayout trackCardRoot = ViewBindings.findChildViewById(rootView, R.id.track_card_root);
                                                                                                                                                                                                                                    if (trackCardRoot != null) {
                                                                                                                                                                                                                                        viewId = R.id.track_detail_button;
                                                                                                                                                                                                                                        // MaterialButton cast for track_detail_button. A
                                                                                                                                                                                                                                        // plain Button at this id fails the cast.
                                                                                                                                                                                                                                        final MaterialButton trackDetailButton = ViewBindings.findChildViewById(rootView, R.id.track_detail_button);
                                                                                                                                                                                                                                        if (trackDetailButton != null) {
                                                                                                                                                                                                                                            viewId = R.id.track_info_button;
                                                                                                                                                                                                                                            // MaterialButton lookup for track_info_button.
                                                                                                                                                                                                                                            final MaterialButton trackInfoButton = ViewBindings.findChildViewById(rootView, R.id.track_info_button);
                                                                                                                                                                                                                                            if (trackInfoButton != null) {
                                                                                                                                                                                                                                                viewId = R.id.track_loaded_button;
                                                                                                                                                                                                                                                // MaterialButton lookup for track_loaded_button.
                                                                                                                                                                                                                                                final MaterialButton trackLoadedButton = ViewBindings.findChildViewById(rootView, R.id.track_loaded_button);
                                                                                                                                                                                                                                                if (trackLoadedButton != null) {
                                                                                                                                                                                                                                                    viewId = R.id.track_options_layout;
                                                                                                                                                                                                                                                    // ConstraintLayout lookup for track_options_layout.
                                                                                                                                                                                                                                                    final ConstraintLayout trackOptionsLayout = ViewBindings.findChildViewById(rootView, R.id.track_options_layout);
                                                                                                                                                                                                                                                    if (trackOptionsLayout != null) {
                                                                                                                                                                                                                                                        viewId = R.id.tracker_button;
                                                                                                                                                                                                                                                        // Button lookup for tracker_button. A MaterialButton
                                                                                                                                                                                                                                                        // there would also pass.
                                                                                                                                                                                                                                                        final Button trackerButton = ViewBindings.findChildViewById(rootView, R.id.tracker_button);
                                                                                                                                                                                                                                                        if (trackerButton != null) {
                                                                                                                                                                                                                                                            viewId = R.id.viewer_mapview;
                                                                                                                                                                                                                                                            // FrameLayout lookup for viewer_mapview. Only the
                                                                                                                                                                                                                                                            // container is found, and its children are not
                                                                                                                                                                                                                                                            // inspected.
                                                                                                                                                                                                                                                            final FrameLayout viewerMapview = ViewBindings.findChildViewById(rootView, R.id.viewer_mapview);
                                                                                                                                                                                                                                                            if (viewerMapview != null) {
                                                                                                                                                                                                                                                                viewId = R.id.warning_layout;
                                                                                                                                                                                                                                                                // LinearLayout lookup for warning_layout.
                                                                                                                                                                                                                                                                final LinearLayout warningLayout = ViewBindings.findChildViewById(rootView, R.id.warning_layout);
                                                                                                                                                                                                                                                                if (warningLayout != null) {
                                                                                                                                                                                                                                                                    viewId = R.id.warning_text;
                                                                                                                                                                                                                                                                    // TextView lookup for warning_text.
                                                                                                                                                                                                                                                                    final TextView warningText = ViewBindings.findChildViewById(rootView, R.id.warning_text);
                                                                                                                                                                                                                                                                    if (warningText != null) {
                                                                                                                                                                                                                                                                        viewId = R.id.zoom_layout;
                                                                                                                                                                                                                                                                        // ConstraintLayout lookup for zoom_layout.
                                                                                                                                                                                                                                                                        final ConstraintLayout zoomLayout = ViewBindings.findChildViewById(rootView, R.id.zoom_layout);
                                                                                                                                                                                                                                                                        if (zoomLayout != null) {
                                                                                                                                                                                                                                                                            viewId = R.id.zoomcontrols;
                                                                                                                                                                                                                                                                            // Last lookup. A missing zoomcontrols makes the
                                                                                                                                                                                                                                                                            // exception name zoomcontrols, even though every
                                                                                                                                                                                                                                                                            // earlier lookup succeeded.
                                                                                                                                                                                                                                                                            final LinearLayout zoomcontrols = ViewBindings.findChildViewById(rootView, R.id.zoomcontrols);
                                                                                                                                                                                                                                                                            // Reached only when each null check above has
                                                                                                                                                                                                                                                                            // passed.
                                                                                                                                                                                                                                                                            if (zoomcontrols != null) {
                                                                                                                                                                                                                                                                                // root is passed twice, first as rootView and again
                                                                                                                                                                                                                                                                                // in the root position. Arguments must follow the
                                                                                                                                                                                                                                                                                // constructor's parameter list exactly, since many
                                                                                                                                                                                                                                                                                // neighbouring arguments share a type.
                                                                                                                                                                                                                                                                                return new MainPortBinding(
                                                                                                                                                                                                                                                                                    root,
                                                                                                                                                                                                                                                                                    appBarBinding,
                                                                                                                                                                                                                                                                                    blurView,
                                                                                                                                                                                                                                                                                    bottomNavigation,
                                                                                                                                                                                                                                                                                    btnFindMe,
                                                                                                                                                                                                                                                                                    btnGoToDevice,
                                                                                                                                                                                                                                                                                    btnRotateMap,
                                                                                                                                                                                                                                                                                    chartLayout,
                                                                                                                                                                                                                                                                                    constraintRoot,
                                                                                                                                                                                                                                                                                    deviceAlertButtons,
                                                                                                                                                                                                                                                                                    drawerLayout,
                                                                                                                                                                                                                                                                                    en,
                                                                                                                                                                                                                                                                                    enCheck,
                                                                                                                                                                                                                                                                                    enText,
                                                                                                                                                                                                                                                                                    errorCard,
                                                                                                                                                                                                                                                                                    errorMessage,
                                                                                                                                                                                                                                                                                    es,
                                                                                                                                                                                                                                                                                    esCheck,
                                                                                                                                                                                                                                                                                    esText,
                                                                                                                                                                                                                                                                                    et,
                                                                                                                                                                                                                                                                                    etCheck,
                                                                                                                                                                                                                                                                                    etText,
                                                                                                                                                                                                                                                                                    helpFragment,
                                                                                                                                                                                                                                                                                    hideBottomPanelsRoot,
                                                                                                                                                                                                                                                                                    hidePanelsRoot,
                                                                                                                                                                                                                                                                                    hideZonePanelsRoot,
                                                                                                                                                                                                                                                                                    iconEn,
                                                                                                                                                                                                                                                                                    iconEs,
                                                                                                                                                                                                                                                                                    iconEt,
                                                                                                                                                                                                                                                                                    iconImage,
                                                                                                                                                                                                                                                                                    iconRu,
                                                                                                                                                                                                                                                                                    imageClose,
                                                                                                                                                                                                                                                                                    imageError,
                                                                                                                                                                                                                                                                                    landscapeMapActions,
                                                                                                                                                                                                                                                                                    langLayout,
                                                                                                                                                                                                                                                                                    layerButton,
                                                                                                                                                                                                                                                                                    mapHeadingLabel,
                                                                                                                                                                                                                                                                                    mapQuickActionsGrip,
                                                                                                                                                                                                                                                                                    mapQuickActionsHandle,
                                                                                                                                                                                                                                                                                    mapZoomIn,
                                                                                                                                                                                                                                                                                    mapZoomOut,
                                                                                                                                                                                                                                                                                    navView,
                                                                                                                                                                                                                                                                                    nodeviceCard,
                                                                                                                                                                                                                                                                                    nodeviceCloseButton,
                                                                                                                                                                                                                                                                                    paintingSurface,
                                                                                                                                                                                                                                                                                    progress,
                                                                                                                                                                                                                                                                                    root,
                                                                                                                                                                                                                                                                                    rotateMapImg,
                                                                                                                                                                                                                                                                                    ru,
                                                                                                                                                                                                                                                                                    ruCheck,
                                                                                                                                                                                                                                                                                    ruText,
                                                                                                                                                                                                                                                                                    speedCard,
                                                                                                                                                                                                                                                                                    textDistance,
                                                                                                                                                                                                                                                                                    title,
                                                                                                                                                                                                                                                                                    titleText,
                                                                                                                                                                                                                                                                                    topPanelRoot,
                                                                                                                                                                                                                                                                                    trackCard,
                                                                                                                                                                                                                                                                                    trackCardRoot,
                                                                                                                                                                                                                                                                                    trackDetailButton,
                                                                                                                                                                                                                                                                                    trackInfoButton,
                                                                                                                                                                                                                                                                                    trackLoadedButton,
                                                                                                                                                                                                                                                                                    trackOptionsLayout,
                                                                                                                                                                                                                                                                                    trackerButton,
                                                                                                                                                                                                                                                                                    viewerMapview,
                                                                                                                                                                                                                                                                                    warningLayout,
                                                                                                                                                                                                                                                                                    warningText,
                                                                                                                                                                                                                                                                                    zoomLayout,
                                                                                                                                                                                                                                                                                    zoomcontrols
                                                                                                                                                                                                                                                                                );
                                                                                                                                                                                                                                                                            }
                                                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                                                }
                                                                                                                                                                                                                                                            }
                                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                                }
                                                                                                                                                                                                                                            }
                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                }
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                    }
                                                                                                                                                                                                                }
                                                                                                                                                                                                            }
                                                                                                                                                                                                        }
                                                                                                                                                                                                    }
                                                                                                                                                                                                }
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached from any failed null check, including app_bar. getResourceName turns the int id
        // into its full package:type/entry name; for example, a missing warning_text yields a
        // message ending in id/warning_text. Callers see a NullPointerException, not a custom
        // exception type.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
    }

}
