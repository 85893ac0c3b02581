/*
 * Gives typed access to the thirteen views of oil_report_fragment_layout beneath a LinearLayout
 * root: five TextInputEditText fields, four TextInputLayout fields, two LinearLayoutCompat
 * containers, a check box and a spinner. inflate inflates the layout and hands the root to bind.
 * bind finds each view by ID in a fixed order and builds the binding through the private
 * constructor, or throws a NullPointerException naming the first ID it could not find. The fields
 * are public and final, so callers read the views straight from the instance.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding of oil_report_fragment_layout, the fuel report settings.
 */
public final class OilReportFragmentLayoutBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText changeEdit;

  /**
   * distanceLayout and oilLayout are LinearLayoutCompat, which is not a LinearLayout subclass; a
   * plain LinearLayout under either ID would fail the cast on assignment in bind.
   */
  @NonNull
  public final LinearLayoutCompat distanceLayout;

  /**
   * The binding keeps TextInputLayout and TextInputEditText references apart; whether a layout
   * actually wraps a given edit text depends on the XML nesting, which bind does not check.
   */
  @NonNull
  public final TextInputLayout inputChangeLayout;

  @NonNull
  public final TextInputEditText inputEdit;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final AppCompatCheckBox lbsIgnoreCheckbox;

  @NonNull
  public final TextInputEditText maxOilEdit;

  @NonNull
  public final TextInputLayout maxRateLayout;

  @NonNull
  public final TextInputEditText minOilEdit;

  @NonNull
  public final TextInputLayout minRateLayout;

  @NonNull
  public final LinearLayoutCompat oilLayout;

  @NonNull
  public final TextInputEditText speedEdit;

  @NonNull
  public final AppCompatSpinner typeOilSpinner;

  /**
   * Private and positional: five TextInputEditText and four TextInputLayout parameters sit among
   * the others, so reordering the call in bind would compile but would bind fields to the wrong
   * views.
   */
  private OilReportFragmentLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText
      changeEdit, @NonNull LinearLayoutCompat distanceLayout, @NonNull TextInputLayout
      inputChangeLayout, @NonNull TextInputEditText inputEdit, @NonNull TextInputLayout inputLayout,
      @NonNull AppCompatCheckBox lbsIgnoreCheckbox, @NonNull TextInputEditText maxOilEdit, @NonNull
      TextInputLayout maxRateLayout, @NonNull TextInputEditText minOilEdit, @NonNull TextInputLayout
      minRateLayout, @NonNull LinearLayoutCompat oilLayout, @NonNull TextInputEditText speedEdit,
      @NonNull AppCompatSpinner typeOilSpinner) {
    this.rootView = rootView;
    this.changeEdit = changeEdit;
    this.distanceLayout = distanceLayout;
    this.inputChangeLayout = inputChangeLayout;
    this.inputEdit = inputEdit;
    this.inputLayout = inputLayout;
    this.lbsIgnoreCheckbox = lbsIgnoreCheckbox;
    this.maxOilEdit = maxOilEdit;
    this.maxRateLayout = maxRateLayout;
    this.minOilEdit = minOilEdit;
    this.minRateLayout = minRateLayout;
    this.oilLayout = oilLayout;
    this.speedEdit = speedEdit;
    this.typeOilSpinner = typeOilSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OilReportFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach: the root gets no layout parameters from a parent, and the caller
    // must add it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OilReportFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable
      ViewGroup parent,
      boolean attachToParent) {
    // Always inflates with attachToRoot false; attaching happens below only when attachToParent is
    // true, and in that case parent must not be null.
    View root = inflater.inflate(R.layout.oil_report_fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind sees the same root whether or not it was attached.
    return bind(root);
  }

  /**
   * A missing view is reported by its resource name.
   */
  @NonNull
  public static OilReportFragmentLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is updated before each lookup, so after a break it names the failed one; lookups stop
      // at the first null.
      id = R.id.change_edit;
      TextInputEditText changeEdit = ViewBindings.findChildViewById(rootView, id);
      if (changeEdit == null) {
        break missingId;
      }

      id = R.id.distance_layout;
      LinearLayoutCompat distanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (distanceLayout == null) {
        break missingId;
      }

      id = R.id.input_change_layout;
      TextInputLayout inputChangeLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputChangeLayout == null) {
        break missingId;
      }

      id = R.id.input_edit;
      TextInputEditText inputEdit = ViewBindings.findChildViewById(rootView, id);
      if (inputEdit == null) {
        break missingId;
      }

      id = R.id.input_layout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = R.id.lbs_ignore_checkbox;
      AppCompatCheckBox lbsIgnoreCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (lbsIgnoreCheckbox == null) {
        break missingId;
      }

      id = R.id.max_oil_edit;
      TextInputEditText maxOilEdit = ViewBindings.findChildViewById(rootView, id);
      if (maxOilEdit == null) {
        break missingId;
      }

      id = R.id.max_rate_layout;
      TextInputLayout maxRateLayout = ViewBindings.findChildViewById(rootView, id);
      if (maxRateLayout == null) {
        break missingId;
      }

      id = R.id.min_oil_edit;
      TextInputEditText minOilEdit = ViewBindings.findChildViewById(rootView, id);
      if (minOilEdit == null) {
        break missingId;
      }

      id = R.id.min_rate_layout;
      TextInputLayout minRateLayout = ViewBindings.findChildViewById(rootView, id);
      if (minRateLayout == null) {
        break missingId;
      }

      id = R.id.oil_layout;
      LinearLayoutCompat oilLayout = ViewBindings.findChildViewById(rootView, id);
      if (oilLayout == null) {
        break missingId;
      }

      id = R.id.speed_edit;
      TextInputEditText speedEdit = ViewBindings.findChildViewById(rootView, id);
      if (speedEdit == null) {
        break missingId;
      }

      id = R.id.type_oil_spinner;
      AppCompatSpinner typeOilSpinner = ViewBindings.findChildViewById(rootView, id);
      if (typeOilSpinner == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed; the LinearLayout cast of rootView happens
      // here, after them.
      return new OilReportFragmentLayoutBinding((LinearLayout) rootView, changeEdit, distanceLayout,
          inputChangeLayout, inputEdit, inputLayout, lbsIgnoreCheckbox, maxOilEdit, maxRateLayout,
          minOilEdit, minRateLayout, oilLayout, speedEdit, typeOilSpinner);
    }
    // getResourceName yields package:id/entry, so an absent type_oil_spinner gives a message
    // ending in :id/type_oil_spinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
