/*
 * Main viewer screen that routes touches, the back key and the closing of its overlay panels.
 * Every touch goes first to the map quick-actions layer, and only touches that layer declines
 * reach the normal view tree. The back key closes one UI layer per press, checking the drawer,
 * info dialog, bottom sheets, zone editing, shown tracks and top sheet in a fixed order. The
 * methods share the sheet behaviors, the blur overlay and the flags alreadyPressed and
 * isResizeZone. Closing the info dialog runs a slide-out animation before any of its state is torn
 * down.
 */
package com.app.rtt.viewer;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.deivcefragments.RttConfViewModel;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.maps.controls.MapQuickActions;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;
import com.lib.topsheetbehavior.TopSheetBehavior;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import org.osmdroid.tileprovider.IRegisterReceiver;

/**
 * Takes callbacks for thread completion, login checks and clicks in the top parameters list, and
 * as an osmdroid IRegisterReceiver it can register receivers for the map tile provider.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,
        CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener{

    private DrawerLayout drawer;
    private SharedPreferences.Editor settings_editor;
    private Toolbar toolbar;
    private BottomNavigationView bottomNavigation;
    /**
     * One behavior per bottom sheet; handleBack tests them in a fixed order, so when several are
     * open the one earliest in that chain closes first.
     */
    private BottomSheetBehavior<CardView> tracksSheetBehavior, trackSelectBeavior, mapSelectBehavior, zoneSheetBehavior,
            zoneBottomMenuBehavior, statObjectBehavior, tracksParamsBehavior, deviceSelectBehavior, createZoneBehavior,
            quickZoneBehavior;
    private TopSheetBehavior<CardView> topSheetBehavior;
    private CardView trackSelectCard, zoneBottomMenuSheet,statObjectSheet, trackOptionsCV, quickZoneSheet;
    private TrackerPathViewModel trackerPathViewModel;
    /**
     * oldParams is a snapshot of trackParams; backing out of the track params sheet copies it
     * back, which drops any unsaved edits.
     */
    private TrackPath.TrackParams trackParams, oldParams;
    private MaterialButton  detailButton;
    private MaterialAutoCompleteTextView onSpinner, offSpinner;
    private RelativeLayout langLayout;
    private MaterialCardView infoDialog;
    /**
     * alreadyPressed stays true while the info dialog's slide-out animation runs and is cleared in
     * hideInfoDialog. isResizeZone marks zone editing, which handleBack unwinds step by step.
     */
    private boolean alreadyPressed, isAlreadyShowing, isResizeZone;
    private BlurView blurView;
    private MaterialCardView zone_apply_cancel_panel;
    /**
     * Cleared to an empty string whenever the info dialog is hidden.
     */
    private String tempShowDeviceCode;
    private MapQuickActions mapQuickActions;

    /**
     * Warning dialog whose only button has an empty handler, so pressing it just dismisses the
     * dialog.
     */
    private void showMemoryDialogError() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.warning_title)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(R.string.track_write_error_message)
                .setPositiveButton(R.string.i_agree_button, (dialog, which) -> {
                })
                .show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is wrapped into the context before super so that resources of this activity
        // resolve in the chosen language; SplitCompat then makes split-installed module resources
        // available to the activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase, App_Application.getInstance().getSettings()));
        SplitCompat.installActivity(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Чтобы ловить надатие на слой манипулятора с картой вызываем его каждый раз
        updateQuickActionsAvailability();
        // The quick-actions layer gets every event first; when it reports the event as handled,
        // the normal view tree never sees the original.
        if (mapQuickActions != null && mapQuickActions.onTouch(ev))
        {
            // Нажатие обработано, отсылаем заглушку системному обработчику-предшественнику, чтобы отменить
            // дальнейшее выполнение
            MotionEvent motionEvent = MotionEvent.obtain(ev);
            motionEvent.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(motionEvent);
            motionEvent.recycle();
        }
        else
        {
            // Any touch not taken by quick actions counts as user activity: the map controls timer
            // is cancelled and the zoom time reset before the info panel swipe check and normal
            // dispatch.
            Logger.v("RTTViewer_Activity_Main", "Main activity touch.", false);
            cancelMapControlsTimer();
            setZoomTime();
            swipeInfoPanelOnTouch(ev);
            return super.dispatchTouchEvent(ev);
        }

        // Reached only on the consumed path, so the cancelled gesture is reported as handled.
        return true;
    }

    /**
     * Returns true when a press closed something and false when nothing is left to close, leaving
     * the default back behaviour to the caller. Each call closes at most one layer.
     */
    private boolean handleBack() {
        if (mapQuickActions != null && mapQuickActions.close())
        {
            return true;
        }

        // This local lookup shadows the drawer field.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START)){
            // With the language panel revealed inside the drawer, back closes only that panel and
            // leaves the drawer open for the next press.
            if(langLayout.getVisibility()==View.VISIBLE){
                exitReveal(false);
            }else {
                drawer.closeDrawer(GravityCompat.START);
            }
            return true;
        } else if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
            hideAnimationInfoDialog();
            return true;
        }else if (trackSelectBeavior.getState() != BottomSheetBehavior.STATE_HIDDEN
                && trackSelectCard.getVisibility() == View.VISIBLE) {
            trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            blurView.setVisibility(View.GONE);
            return true;
        }else if (statObjectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN
                && statObjectSheet.getVisibility() == View.VISIBLE) {
            statObjectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            blurView.setVisibility(View.GONE);
            return true;
        }else if (zoneBottomMenuBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN
                && zoneBottomMenuSheet.getVisibility() == View.VISIBLE) {
            blurView.setVisibility(View.GONE);
            zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            initTopSheetBehaviorVisibility();
            return true;
        }else if (quickZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN
                && quickZoneSheet.getVisibility() == View.VISIBLE) {
            blurView.setVisibility(View.GONE);
            quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }else if (createZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            exitFromCreateZone();
            return true;
        }else if (tracksParamsBehavior.getState()!=BottomSheetBehavior.STATE_HIDDEN){
            hideTrackParamsDialog();
            trackerPathViewModel.setParamDialogMode(false);
            trackParams = oldParams;
            return true;
        }else if (mapSelectBehavior.getState()!=BottomSheetBehavior.STATE_HIDDEN){
            blurView.setVisibility(View.GONE);
            mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }else if (deviceSelectBehavior.getState()!= BottomSheetBehavior.STATE_HIDDEN){
            hideDeviceSelectDialog();
            if (trackerPathViewModel.isBottomTrackMode())
                trackerPathViewModel.getSelectedBottomTrackers().setValue(trackerPathViewModel.getSelectedBottomTrackers().getValue());
            else if (trackerPathViewModel.isParamDialogMode())
                trackerPathViewModel.getSelectedTrackersForPath().setValue(trackerPathViewModel.getSelectedTrackersForPath().getValue());
            else if (trackerPathViewModel.getLaunchedDialog()!=null){
                if (trackerPathViewModel.getLaunchedDialog()==zoneBottomMenuBehavior){
                    blurView.setVisibility(View.VISIBLE);
                    zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
            return true;
        }else if (zoneSheetBehavior.getState()!=BottomSheetBehavior.STATE_HIDDEN){
            blurView.setVisibility(View.GONE);
            zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            initTopSheetBehaviorVisibility();
            return true;
        }else if (tracksSheetBehavior.getState()!=BottomSheetBehavior.STATE_HIDDEN){
            blurView.setVisibility(View.GONE);
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            resetTracksDialogState();
            trackerPathViewModel.setShowFromCache(false);
            initTopSheetBehaviorVisibility();
            return true;
        } else if(isResizeZone){

            final CustomPaintingSurface paintingSurface =
                    findViewById(R.id.paintingSurface);

            Fragment helpFragment = getSupportFragmentManager().findFragmentByTag("helpfragment");
            if (helpFragment!=null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(helpFragment);
                ft.commit();
                findViewById(R.id.help_fragment).setVisibility(View.GONE);
                zone_apply_cancel_panel.setVisibility(View.VISIBLE);
                paintingSurface.setVisibility(View.VISIBLE);
                return true;
            }

            MaterialCardView editPanel = findViewById(R.id.bottom_edit_panel);
            if(editPanel.getVisibility()==View.VISIBLE){
                editPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down));
                editPanel.setVisibility(View.GONE);
                return true;
            }

            //убираем любые возможные сдвиги элементов интерфейса
            zone_apply_cancel_panel.setVisibility(View.GONE);
            paintingSurface.setVisibility(View.GONE);

            findViewById(R.id.settings_zone_button).setVisibility(View.GONE);

            blurView.setVisibility(View.VISIBLE);

            findViewById(R.id.geozone_info_container).setVisibility(View.GONE);

            //восстановление шиторки
            if(trackerPathViewModel.getCreateZoneMode()==1)
                createZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            else if(trackerPathViewModel.getCreateZoneMode()==2)
                quickZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            isResizeZone = false;
            setButtonsVisibilityOnEditZone(true);
            return true;
        } else if (isTrackShown()){
            clearTracks();
            return true;
        }else if(topSheetBehavior.getState()==BottomSheetBehavior.STATE_EXPANDED){
            setTopSheetState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }else if (twoClickExit()){
            return true;
        }else {
            // Final fall-through: the bottom navigation is shown again and the temporary password
            // keys are removed with a synchronous commit before false is returned.
            showBottomNavigationView(bottomNavigation);

            isAlreadyShowing = false;
            settings_editor.remove("temp_pass_finance");
            settings_editor.remove("temp_pass_time");
            settings_editor.commit();

            return false;
        }
    }

    private void hideTrackParamsDialog() {
        blurView.setVisibility(View.GONE);
        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void hideAnimationInfoDialog() {
        alreadyPressed = true;
        if (onSpinner != null)
            onSpinner.dismissDropDown();
        if (offSpinner != null)
            offSpinner.dismissDropDown();
        // The display width is the slide distance, so the dialog moves fully off screen to the
        // right; on a 1080 px wide screen it travels from 0 to 1080 px in 300 ms.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        TranslateAnimation trans = new TranslateAnimation(
                0, dm.widthPixels, 0, 0);
        trans.setDuration(300); //1000 means 1 second
        // Because the view returns to its origin after the animation, onAnimationEnd must make it
        // invisible or it would reappear in place.
        trans.setFillAfter(false); //False - view shall be placed in its origin position

        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideInfoDialog();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        infoDialog.startAnimation(trans);
    }

    /**
     * Runs when the slide-out ends. It hides the dialog, restores tracker positions and the top
     * panel, tears down the dialog content, and clears alreadyPressed so that back can target the
     * dialog again.
     */
    private void hideInfoDialog() {
        infoDialog.setVisibility(View.INVISIBLE);
        tempShowDeviceCode = "";
        ShowTrackersPosition(true);
        showTopPanel();
        dismissInfoDialog();
        alreadyPressed = false;
        blurView.setVisibility(View.GONE);
    }

    private void dismissInfoDialog() {
        // Drops the shared RttConfViewModel instance, then removes the fragments tagged rtt_com
        // and rtt_conf if they exist; the removals are committed asynchronously.
        RttConfViewModel.setInstance(null);
        if (getSupportFragmentManager().findFragmentByTag("rtt_com") != null) {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("rtt_com")).commit();
        }
        if (getSupportFragmentManager().findFragmentByTag("rtt_conf") != null) {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("rtt_conf")).commit();
        }
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Selecting tab 0 and scrolling every tab's container to the top means the next opening
        // starts on the first tab at its top. This assumes the tab layout has at least one tab.
        tabLayout.getTabAt(0).select();
        NestedScrollView scrollMain = findViewById(R.id.scroll_main);
        ScrollView scrollZone = findViewById(R.id.scroll_zone);
        RelativeLayout scrollMessages = findViewById(R.id.track_layout);
        ScrollView scrollTrack = findViewById(R.id.scroll_track);
        ScrollView scrollFilter = findViewById(R.id.scroll_filter);
        scrollMain.scrollTo(0, 0);
        scrollZone.scrollTo(0, 0);
        scrollMessages.scrollTo(0, 0);
        scrollTrack.scrollTo(0, 0);
        scrollFilter.scrollTo(0, 0);
        // The drawer is unlocked here, after the info dialog has been torn down.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

    }

    /**
     * Passing true shows the track options panel and hides the toolbar, top sheet and info button.
     * Passing false reverses this, resets the detail button label and restores the top sheet to
     * its earlier state.
     */
    private void showTrackOptions(boolean flag){
        final FrameLayout mapView = findViewById(R.id.viewer_mapview);
        mapView.getLayoutParams();
        if(flag){
            trackOptionsCV.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
            hideTopSheet();//скрываем шторку
            setInfoButtonVisibility(View.GONE);
        }
        else{
            trackOptionsCV.setVisibility(View.GONE);
            detailButton.setText(getString(R.string.track_button_show));
            toolbar.setVisibility(View.VISIBLE);
            setInfoButtonVisibility(View.VISIBLE);
            if(topSheetBehavior.getState()!= BottomSheetBehavior.STATE_HIDDEN)
                setInfoButtonVisibility(View.VISIBLE);
            restoreTopSheetState();//воссанавливаем прошлое состояние шторки
        }
    }
}
