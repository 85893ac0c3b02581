/*
 * Gives typed access to the views of the journal_events_layout resource: sixteen AppCompatCheckBox
 * fields, one CardView and one ImageView beneath a LinearLayout root. An instance comes either
 * from inflate, which inflates the layout and then calls bind, or from bind on a tree that is
 * already inflated, as JournalFilterActivityLayoutBinding does with its events view. bind looks up
 * every view by ID in a fixed order and builds the binding only when all of them are found;
 * otherwise it throws. The fields are final, so the references stay fixed for the life of the
 * instance.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.app.rtt.viewer.R;

/**
 * The included event boxes of the journal filter; the phone app's events are in rttEventsLayout.
 */
public final class JournalEventsLayoutBinding implements ViewBinding {
  /**
   * The same object that bind received, cast to LinearLayout; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatCheckBox accelCheck;

  @NonNull
  public final AppCompatCheckBox changeCheck;

  @NonNull
  public final AppCompatCheckBox chargeCheck;

  @NonNull
  public final AppCompatCheckBox customCheck;

  @NonNull
  public final AppCompatCheckBox disableCheck;

  @NonNull
  public final AppCompatCheckBox enableCheck;

  @NonNull
  public final AppCompatCheckBox gpsCheck;

  @NonNull
  public final AppCompatCheckBox gpslostCheck;

  @NonNull
  public final AppCompatCheckBox inetCheck;

  @NonNull
  public final AppCompatCheckBox otherEventsCheck;

  @NonNull
  public final AppCompatCheckBox rttCheck;

  @NonNull
  public final CardView rttEventsLayout;

  @NonNull
  public final AppCompatCheckBox screenCheck;

  @NonNull
  public final ImageView selectButton;

  @NonNull
  public final AppCompatCheckBox settingsCheck;

  @NonNull
  public final AppCompatCheckBox sosCheck;

  @NonNull
  public final AppCompatCheckBox startCheck;

  @NonNull
  public final AppCompatCheckBox stopCheck;

  /**
   * Private, so bind is the only way to build an instance. Sixteen parameters share the type
   * AppCompatCheckBox and are matched by position, so swapping two of them in the call from bind
   * would still compile but would point fields at the wrong boxes.
   */
  private JournalEventsLayoutBinding(@NonNull LinearLayout rootView, @NonNull AppCompatCheckBox accelCheck, @NonNull AppCompatCheckBox changeCheck, @NonNull AppCompatCheckBox chargeCheck, @NonNull AppCompatCheckBox customCheck, @NonNull AppCompatCheckBox disableCheck, @NonNull AppCompatCheckBox enableCheck, @NonNull AppCompatCheckBox gpsCheck, @NonNull AppCompatCheckBox gpslostCheck, @NonNull AppCompatCheckBox inetCheck, @NonNull AppCompatCheckBox otherEventsCheck, @NonNull AppCompatCheckBox rttCheck, @NonNull CardView rttEventsLayout, @NonNull AppCompatCheckBox screenCheck, @NonNull ImageView selectButton, @NonNull AppCompatCheckBox settingsCheck, @NonNull AppCompatCheckBox sosCheck, @NonNull AppCompatCheckBox startCheck, @NonNull AppCompatCheckBox stopCheck) {
    this.rootView = rootView;
    this.accelCheck = accelCheck;
    this.changeCheck = changeCheck;
    this.chargeCheck = chargeCheck;
    this.customCheck = customCheck;
    this.disableCheck = disableCheck;
    this.enableCheck = enableCheck;
    this.gpsCheck = gpsCheck;
    this.gpslostCheck = gpslostCheck;
    this.inetCheck = inetCheck;
    this.otherEventsCheck = otherEventsCheck;
    this.rttCheck = rttCheck;
    this.rttEventsLayout = rttEventsLayout;
    this.screenCheck = screenCheck;
    this.selectButton = selectButton;
    this.settingsCheck = settingsCheck;
    this.sosCheck = sosCheck;
    this.startCheck = startCheck;
    this.stopCheck = stopCheck;
  }

  /**
   * Narrows the View return type of ViewBinding to LinearLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the root is left unattached and the layout_ attributes
   * on its XML root yield no layout parameters; the caller must add it to a container.
   */
  @NonNull
  public static JournalEventsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JournalEventsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: the parent only supplies layout parameters for the root,
    // and attaching, when asked for, is done below by addView.
    View root = inflater.inflate(R.layout.journal_events_layout, parent, false);
    // With attachToParent true the parent must not be null, because addView is called on it and a
    // null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing view is reported by its resource name.
   */
  @NonNull
  public static JournalEventsLayoutBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so it is still readable after a break; every break
    // follows an assignment, so at that point it holds the ID whose lookup returned null.
    int id;
    missingId: {
      // Lookups run in this order and stop at the first null, so only the first absent ID is
      // reported. The generic result of findChildViewById is cast to the declared type on
      // assignment, so a view of another class under this ID throws ClassCastException instead of
      // breaking out.
      id = R.id.accel_check;
      AppCompatCheckBox accelCheck = ViewBindings.findChildViewById(rootView, id);
      if (accelCheck == null) {
        break missingId;
      }

      id = R.id.change_check;
      AppCompatCheckBox changeCheck = ViewBindings.findChildViewById(rootView, id);
      if (changeCheck == null) {
        break missingId;
      }

      id = R.id.charge_check;
      AppCompatCheckBox chargeCheck = ViewBindings.findChildViewById(rootView, id);
      if (chargeCheck == null) {
        break missingId;
      }

      id = R.id.custom_check;
      AppCompatCheckBox customCheck = ViewBindings.findChildViewById(rootView, id);
      if (customCheck == null) {
        break missingId;
      }

      id = R.id.disable_check;
      AppCompatCheckBox disableCheck = ViewBindings.findChildViewById(rootView, id);
      if (disableCheck == null) {
        break missingId;
      }

      id = R.id.enable_check;
      AppCompatCheckBox enableCheck = ViewBindings.findChildViewById(rootView, id);
      if (enableCheck == null) {
        break missingId;
      }

      id = R.id.gps_check;
      AppCompatCheckBox gpsCheck = ViewBindings.findChildViewById(rootView, id);
      if (gpsCheck == null) {
        break missingId;
      }

      id = R.id.gpslost_check;
      AppCompatCheckBox gpslostCheck = ViewBindings.findChildViewById(rootView, id);
      if (gpslostCheck == null) {
        break missingId;
      }

      id = R.id.inet_check;
      AppCompatCheckBox inetCheck = ViewBindings.findChildViewById(rootView, id);
      if (inetCheck == null) {
        break missingId;
      }

      id = R.id.other_events_check;
      AppCompatCheckBox otherEventsCheck = ViewBindings.findChildViewById(rootView, id);
      if (otherEventsCheck == null) {
        break missingId;
      }

      id = R.id.rtt_check;
      AppCompatCheckBox rttCheck = ViewBindings.findChildViewById(rootView, id);
      if (rttCheck == null) {
        break missingId;
      }

      id = R.id.rtt_events_layout;
      CardView rttEventsLayout = ViewBindings.findChildViewById(rootView, id);
      if (rttEventsLayout == null) {
        break missingId;
      }

      id = R.id.screen_check;
      AppCompatCheckBox screenCheck = ViewBindings.findChildViewById(rootView, id);
      if (screenCheck == null) {
        break missingId;
      }

      id = R.id.select_button;
      ImageView selectButton = ViewBindings.findChildViewById(rootView, id);
      if (selectButton == null) {
        break missingId;
      }

      id = R.id.settings_check;
      AppCompatCheckBox settingsCheck = ViewBindings.findChildViewById(rootView, id);
      if (settingsCheck == null) {
        break missingId;
      }

      id = R.id.sos_check;
      AppCompatCheckBox sosCheck = ViewBindings.findChildViewById(rootView, id);
      if (sosCheck == null) {
        break missingId;
      }

      id = R.id.start_check;
      AppCompatCheckBox startCheck = ViewBindings.findChildViewById(rootView, id);
      if (startCheck == null) {
        break missingId;
      }

      id = R.id.stop_check;
      AppCompatCheckBox stopCheck = ViewBindings.findChildViewById(rootView, id);
      if (stopCheck == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded. rootView is cast to LinearLayout only
      // here, so a root of another type throws ClassCastException after the lookups have passed.
      return new JournalEventsLayoutBinding((LinearLayout) rootView, accelCheck, changeCheck, chargeCheck, customCheck, disableCheck, enableCheck, gpsCheck, gpslostCheck, inetCheck, otherEventsCheck, rttCheck, rttEventsLayout, screenCheck, selectButton, settingsCheck, sosCheck, startCheck, stopCheck);
    }
    // getResourceName turns the numeric ID into a name of the form package:id/entry; if
    // accel_check is absent, the message ends with the package name followed by :id/accel_check.
    String missingId = rootView.getResources().getResourceName(id);
    // The unchecked exception is not caught here, so it reaches the caller of bind or inflate, or
    // the outer bind that called this one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
