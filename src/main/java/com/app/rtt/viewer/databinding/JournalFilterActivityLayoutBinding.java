/*
 * Gives typed access to the views of journal_filter_activity_layout under a RelativeLayout root,
 * including two included subtrees that get bindings of their own. bind looks up each view by ID in
 * a fixed order. For the events and trackers IDs it finds the included root, passes it to
 * JournalEventsLayoutBinding.bind and FreeTrackersLayoutBinding.bind, and keeps the returned
 * bindings as fields. A lookup that returns null stops the walk and throws a NullPointerException
 * naming the ID, and a failure inside a nested bind propagates out of this one. inflate only
 * inflates the layout and hands the root to bind.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.app.rtt.viewer.R;

/**
 * Binding of journal_filter_activity_layout, the filter of the event journal.
 */
public final class JournalFilterActivityLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatCheckBox ch1;

  @NonNull
  public final AppCompatCheckBox ch2;

  @NonNull
  public final AppCompatCheckBox ch3;

  @NonNull
  public final AppCompatCheckBox ch4;

  @NonNull
  public final AppCompatCheckBox ch5;

  @NonNull
  public final AppCompatCheckBox ch6;

  /**
   * A nested binding, not a view. Its own views are reached through it, and its getRoot returns
   * the view found under the events ID.
   */
  @NonNull
  public final JournalEventsLayoutBinding events;

  @NonNull
  public final AppCompatCheckBox geozoneCheck;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextView trackerCount;

  @NonNull
  public final RelativeLayout trackerLayout;

  /**
   * Also a nested binding, built by FreeTrackersLayoutBinding.bind from the view found under the
   * trackers ID.
   */
  @NonNull
  public final FreeTrackersLayoutBinding trackers;

  @NonNull
  public final AppCompatSpinner typeJournalSpinner;

  /**
   * Private and positional; ch1 to ch6 and geozoneCheck share one type, so their order in the call
   * from bind must match this parameter list.
   */
  private JournalFilterActivityLayoutBinding(@NonNull RelativeLayout rootView, @NonNull AppCompatCheckBox ch1, @NonNull AppCompatCheckBox ch2, @NonNull AppCompatCheckBox ch3, @NonNull AppCompatCheckBox ch4, @NonNull AppCompatCheckBox ch5, @NonNull AppCompatCheckBox ch6, @NonNull JournalEventsLayoutBinding events, @NonNull AppCompatCheckBox geozoneCheck, @NonNull Button saveButton, @NonNull TextView trackerCount, @NonNull RelativeLayout trackerLayout, @NonNull FreeTrackersLayoutBinding trackers, @NonNull AppCompatSpinner typeJournalSpinner) {
    this.rootView = rootView;
    this.ch1 = ch1;
    this.ch2 = ch2;
    this.ch3 = ch3;
    this.ch4 = ch4;
    this.ch5 = ch5;
    this.ch6 = ch6;
    this.events = events;
    this.geozoneCheck = geozoneCheck;
    this.saveButton = saveButton;
    this.trackerCount = trackerCount;
    this.trackerLayout = trackerLayout;
    this.trackers = trackers;
    this.typeJournalSpinner = typeJournalSpinner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JournalFilterActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JournalFilterActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false; a true attachToParent adds the root just below, and in that case the
    // parent must not be null.
    View root = inflater.inflate(R.layout.journal_filter_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing view is reported by its resource name.
   */
  @NonNull
  public static JournalFilterActivityLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ch1;
      AppCompatCheckBox ch1 = ViewBindings.findChildViewById(rootView, id);
      if (ch1 == null) {
        break missingId;
      }

      id = R.id.ch2;
      AppCompatCheckBox ch2 = ViewBindings.findChildViewById(rootView, id);
      if (ch2 == null) {
        break missingId;
      }

      id = R.id.ch3;
      AppCompatCheckBox ch3 = ViewBindings.findChildViewById(rootView, id);
      if (ch3 == null) {
        break missingId;
      }

      id = R.id.ch4;
      AppCompatCheckBox ch4 = ViewBindings.findChildViewById(rootView, id);
      if (ch4 == null) {
        break missingId;
      }

      id = R.id.ch5;
      AppCompatCheckBox ch5 = ViewBindings.findChildViewById(rootView, id);
      if (ch5 == null) {
        break missingId;
      }

      id = R.id.ch6;
      AppCompatCheckBox ch6 = ViewBindings.findChildViewById(rootView, id);
      if (ch6 == null) {
        break missingId;
      }

      id = R.id.events;
      // Looked up as a plain View because only its presence is checked here; the nested bind then
      // casts it to that binding's LinearLayout root.
      View eventsView = ViewBindings.findChildViewById(rootView, id);
      if (eventsView == null) {
        break missingId;
      }
      // Runs before the remaining outer lookups, so an absent view inside the include throws with
      // that inner ID before geozone_check and the later IDs are checked.
      JournalEventsLayoutBinding events = JournalEventsLayoutBinding.bind(eventsView);

      id = R.id.geozone_check;
      AppCompatCheckBox geozoneCheck = ViewBindings.findChildViewById(rootView, id);
      if (geozoneCheck == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.tracker_count;
      TextView trackerCount = ViewBindings.findChildViewById(rootView, id);
      if (trackerCount == null) {
        break missingId;
      }

      id = R.id.tracker_layout;
      RelativeLayout trackerLayout = ViewBindings.findChildViewById(rootView, id);
      if (trackerLayout == null) {
        break missingId;
      }

      id = R.id.trackers;
      View trackersView = ViewBindings.findChildViewById(rootView, id);
      if (trackersView == null) {
        break missingId;
      }
      // Called with the included root; any check it makes is its own and is not caught here.
      FreeTrackersLayoutBinding trackers = FreeTrackersLayoutBinding.bind(trackersView);

      id = R.id.type_journal_spinner;
      AppCompatSpinner typeJournalSpinner = ViewBindings.findChildViewById(rootView, id);
      if (typeJournalSpinner == null) {
        break missingId;
      }

      // rootView is cast to RelativeLayout only after every lookup and both nested binds have
      // succeeded.
      return new JournalFilterActivityLayoutBinding((RelativeLayout) rootView, ch1, ch2, ch3, ch4, ch5, ch6, events, geozoneCheck, saveButton, trackerCount, trackerLayout, trackers, typeJournalSpinner);
    }
    // The name comes from the last ID assigned before the break; for example, it ends in
    // :id/tracker_count if that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
