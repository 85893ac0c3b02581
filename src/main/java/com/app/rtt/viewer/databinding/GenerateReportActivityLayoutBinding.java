/*
 * Binds generate_report_activity_layout into a RelativeLayout root, its form controls and two
 * nested bindings for the included trackers and stat_objects views. bind looks up fifteen direct
 * views by id in a fixed order, then finds each included view and hands it to the nested class's
 * own bind, so the whole tree is resolved in one pass. A missing view among those looked up here
 * ends in a NullPointerException naming it, while a missing child of the trackers include fails
 * inside FreeTrackersLayoutBinding.bind instead. Every public field is non-null once a binding
 * exists.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding of generate_report_activity_layout, the form that builds a report file.
 */
public final class GenerateReportActivityLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextInputEditText dateEndEdit;

  @NonNull
  public final TextInputEditText dateStartEdit;

  @NonNull
  public final AppCompatSpinner formatReportSpinner;

  @NonNull
  public final FrameLayout fragmentLayout;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final TextInputEditText nameReportEdit;

  @NonNull
  public final TextInputLayout nameReportLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final AppCompatSpinner saveReportSpinner;

  @NonNull
  public final TextView trackerCount;

  @NonNull
  public final RelativeLayout trackerLayout;

  @NonNull
  public final AppCompatSpinner typeReportSpinner;

  @NonNull
  public final CardView formCard;

  @NonNull
  public final AppCompatCheckBox saveTemplateCheck;

  /**
   * Binding of the included trackers view; its views are reached as trackers.saveButton and so on,
   * not as fields of this class.
   */
  @NonNull
  public final FreeTrackersLayoutBinding trackers;

  /**
   * Built from the stat_objects include by ReportStatObjectsLayoutBinding.bind.
   */
  @NonNull
  public final ReportStatObjectsLayoutBinding statObjects;

  private GenerateReportActivityLayoutBinding(@NonNull RelativeLayout rootView, @NonNull
      TextInputEditText dateEndEdit, @NonNull TextInputEditText dateStartEdit, @NonNull
      AppCompatSpinner formatReportSpinner, @NonNull FrameLayout fragmentLayout, @NonNull TextView
      hintText, @NonNull TextInputEditText nameReportEdit, @NonNull TextInputLayout
      nameReportLayout, @NonNull ProgressBar progress, @NonNull Button saveButton, @NonNull
      AppCompatSpinner saveReportSpinner, @NonNull TextView trackerCount, @NonNull RelativeLayout
      trackerLayout, @NonNull AppCompatSpinner typeReportSpinner, @NonNull CardView formCard,
      @NonNull AppCompatCheckBox saveTemplateCheck, @NonNull FreeTrackersLayoutBinding trackers,
      @NonNull ReportStatObjectsLayoutBinding statObjects) {
    this.rootView = rootView;
    this.dateEndEdit = dateEndEdit;
    this.dateStartEdit = dateStartEdit;
    this.formatReportSpinner = formatReportSpinner;
    this.fragmentLayout = fragmentLayout;
    this.hintText = hintText;
    this.nameReportEdit = nameReportEdit;
    this.nameReportLayout = nameReportLayout;
    this.progress = progress;
    this.saveButton = saveButton;
    this.saveReportSpinner = saveReportSpinner;
    this.trackerCount = trackerCount;
    this.trackerLayout = trackerLayout;
    this.typeReportSpinner = typeReportSpinner;
    this.formCard = formCard;
    this.saveTemplateCheck = saveTemplateCheck;
    this.trackers = trackers;
    this.statObjects = statObjects;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GenerateReportActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the returned root keeps no layout parameters until the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GenerateReportActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Not attaching here keeps the returned view the layout root rather than parent, which is what
    // bind and its final cast expect.
    View root = inflater.inflate(R.layout.generate_report_activity_layout, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing view is reported by its resource name.
   */
  @NonNull
  public static GenerateReportActivityLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is updated before each lookup so that after a break it holds the failing id; with
      // date_start_edit missing, the first lookup passes, the second returns null and the message
      // names date_start_edit.
      id = R.id.date_end_edit;
      TextInputEditText dateEndEdit = ViewBindings.findChildViewById(rootView, id);
      if (dateEndEdit == null) {
        break missingId;
      }

      id = R.id.date_start_edit;
      TextInputEditText dateStartEdit = ViewBindings.findChildViewById(rootView, id);
      if (dateStartEdit == null) {
        break missingId;
      }

      id = R.id.format_report_spinner;
      AppCompatSpinner formatReportSpinner = ViewBindings.findChildViewById(rootView, id);
      if (formatReportSpinner == null) {
        break missingId;
      }

      id = R.id.fragment_layout;
      FrameLayout fragmentLayout = ViewBindings.findChildViewById(rootView, id);
      if (fragmentLayout == null) {
        break missingId;
      }

      id = R.id.hint_text;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.name_report_edit;
      TextInputEditText nameReportEdit = ViewBindings.findChildViewById(rootView, id);
      if (nameReportEdit == null) {
        break missingId;
      }

      id = R.id.name_report_layout;
      TextInputLayout nameReportLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameReportLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // FreeTrackersLayoutBinding.bind also looks up R.id.save_button inside the trackers include,
      // and findChildViewById walks rootView's children in order and returns the first match in
      // any subtree, so which save_button is found here depends on child order.
      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.save_report_spinner;
      AppCompatSpinner saveReportSpinner = ViewBindings.findChildViewById(rootView, id);
      if (saveReportSpinner == null) {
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

      id = R.id.type_report_spinner;
      AppCompatSpinner typeReportSpinner = ViewBindings.findChildViewById(rootView, id);
      if (typeReportSpinner == null) {
        break missingId;
      }

      id = R.id.form_card;
      CardView formCard = ViewBindings.findChildViewById(rootView, id);
      if (formCard == null) {
        break missingId;
      }

      id = R.id.save_template_check;
      AppCompatCheckBox saveTemplateCheck = ViewBindings.findChildViewById(rootView, id);
      if (saveTemplateCheck == null) {
        break missingId;
      }

      id = R.id.trackers;
      // Looked up as a plain View because only its id is needed here; the typed children come from
      // the nested bind.
      View trackersView = ViewBindings.findChildViewById(rootView, id);
      if (trackersView == null) {
        break missingId;
      }
      // FreeTrackersLayoutBinding.bind throws its own NullPointerException for a missing child, so
      // the id variable here is not what gets reported in that case; it also casts trackersView to
      // RelativeLayout.
      FreeTrackersLayoutBinding trackers = FreeTrackersLayoutBinding.bind(trackersView);

      id = R.id.stat_objects;
      View statObjectsView = ViewBindings.findChildViewById(rootView, id);
      if (statObjectsView == null) {
        break missingId;
      }
      // As with trackers, the included view is resolved by its own binding class rather than field
      // by field here.
      ReportStatObjectsLayoutBinding statObjects =
          ReportStatObjectsLayoutBinding.bind(statObjectsView);

      // Eighteen positional arguments, several of the same type (three TextInputEditText, three
      // AppCompatSpinner), so the order must match the constructor exactly; rootView must be a
      // RelativeLayout or the cast throws.
      return new GenerateReportActivityLayoutBinding((RelativeLayout) rootView, dateEndEdit,
          dateStartEdit, formatReportSpinner, fragmentLayout, hintText, nameReportEdit,
          nameReportLayout, progress, saveButton, saveReportSpinner, trackerCount, trackerLayout,
          typeReportSpinner, formCard, saveTemplateCheck, trackers, statObjects);
    }
    // Reached only through a break, with id holding the last id tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
