/*
 * Gives the credit screen's fragment typed fields for its buttons, status texts, progress bar and
 * payments list. inflate() inflates without attaching, adds the root to the parent only on
 * request, and then calls bind(). bind() looks up ten ids in a fixed order and builds the binding
 * only when all ten are present. The root FrameLayout is stored twice, as rootView and as
 * mainContainer.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

/**
 * Binding for credit_fragment_layout, with the views that its fragment reads. Shared by the
 * document and the charges screens.
 */
public final class CreditFragmentLayoutBinding implements ViewBinding {
  /**
   * getRoot returns this, and bind casts its argument to FrameLayout, so the layout's root must be
   * one.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The same object as the root and not a child found by id, so changing its visibility or
   * children acts on the whole layout.
   */
  @NonNull
  public final FrameLayout mainContainer;

  @NonNull
  public final Button dateButton;

  @NonNull
  public final Button filterButton;

  @NonNull
  public final LinearLayout loadLastLayout;

  @NonNull
  public final TextView noDataText;

  @NonNull
  public final TextView noInternetText;

  @NonNull
  public final RecyclerView paymentsRecyclerView;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button reloadButton;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final Button updateButton;

  /**
   * Private, so only bind creates an instance, after every lookup has succeeded; each field is
   * therefore non-null.
   */
  private CreditFragmentLayoutBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout mainContainer, @NonNull Button dateButton, @NonNull Button filterButton, @NonNull LinearLayout loadLastLayout, @NonNull TextView noDataText, @NonNull TextView noInternetText, @NonNull RecyclerView paymentsRecyclerView, @NonNull ProgressBar progress, @NonNull Button reloadButton, @NonNull Button saveButton, @NonNull Button updateButton) {
    this.rootView = rootView;
    this.mainContainer = mainContainer;
    this.dateButton = dateButton;
    this.filterButton = filterButton;
    this.loadLastLayout = loadLastLayout;
    this.noDataText = noDataText;
    this.noInternetText = noInternetText;
    this.paymentsRecyclerView = paymentsRecyclerView;
    this.progress = progress;
    this.reloadButton = reloadButton;
    this.saveButton = saveButton;
    this.updateButton = updateButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * There is no one-argument overload, so callers always pass a parent and a flag. A true flag
   * with a null parent throws at addView.
   */
  @NonNull
  public static CreditFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached here, because with attachment inflate would return the parent,
    // and bind must receive the layout's own root.
    View root = inflater.inflate(R.layout.credit_fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreditFragmentLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its resource name.
    int id;
    // id sits outside the block, so after a break it still names the view that was missing.
    missingId: {
      id = R.id.date_button;
      Button dateButton = ViewBindings.findChildViewById(rootView, id);
      if (dateButton == null) {
        break missingId;
      }

      id = R.id.filter_button;
      Button filterButton = ViewBindings.findChildViewById(rootView, id);
      if (filterButton == null) {
        break missingId;
      }

      id = R.id.load_last_layout;
      LinearLayout loadLastLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadLastLayout == null) {
        break missingId;
      }

      id = R.id.no_data_text;
      TextView noDataText = ViewBindings.findChildViewById(rootView, id);
      if (noDataText == null) {
        break missingId;
      }

      id = R.id.no_internet_text;
      TextView noInternetText = ViewBindings.findChildViewById(rootView, id);
      if (noInternetText == null) {
        break missingId;
      }

      id = R.id.payments_recycler_view;
      RecyclerView paymentsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (paymentsRecyclerView == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.reload_button;
      Button reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.update_button;
      Button updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      // The root is passed twice, filling both rootView and mainContainer, and it is cast only
      // after all ten views have been found.
      return new CreditFragmentLayoutBinding((FrameLayout) rootView, (FrameLayout) rootView, dateButton, filterButton, loadLastLayout, noDataText, noInternetText, paymentsRecyclerView, progress, reloadButton, saveButton, updateButton);
    }
    // The name has the form package:id/name, so a missing reload button is reported with
    // ".../id/reload_button" after the message prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
