/*
 * Binds the views of stat_fragment_layout, whose root is a LinearLayout. The inflate overloads
 * create the layout and then call bind. bind fetches the two spinners, the radius field and its
 * layout, the two texts and the RelativeLayout container in a fixed order. Only when every lookup
 * succeeds are the views handed to the private constructor, so every public field is non-null for
 * the life of the instance.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding of stat_fragment_layout, the object visits report settings.
 */
public final class StatFragmentLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatSpinner calcSpinner;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final TextInputEditText radiusEdit;

  @NonNull
  public final TextInputLayout radiusLayout;

  @NonNull
  public final TextView statCount;

  /**
   * A plain container view, not a nested binding; its children are not bound here.
   */
  @NonNull
  public final RelativeLayout statObjectLayout;

  @NonNull
  public final AppCompatSpinner typeSpinner;

  /**
   * Only bind calls this constructor, after every view has been found.
   */
  private StatFragmentLayoutBinding(@NonNull LinearLayout rootView, @NonNull AppCompatSpinner
      calcSpinner, @NonNull TextView hintText, @NonNull TextInputEditText radiusEdit, @NonNull
      TextInputLayout radiusLayout, @NonNull TextView statCount, @NonNull RelativeLayout
      statObjectLayout, @NonNull AppCompatSpinner typeSpinner) {
    this.rootView = rootView;
    this.calcSpinner = calcSpinner;
    this.hintText = hintText;
    this.radiusEdit = radiusEdit;
    this.radiusLayout = radiusLayout;
    this.statCount = statCount;
    this.statObjectLayout = statObjectLayout;
    this.typeSpinner = typeSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StatFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable
      ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent false the parent is used only for layout params; bind always gets the
    // layout's own root.
    View root = inflater.inflate(R.layout.stat_fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing view is reported by its resource name.
   */
  @NonNull
  public static StatFragmentLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves id at the failed lookup. Ordering matters for the message: if radius_edit
    // and type_spinner are both missing, only radius_edit is named.
    missingId: {
      id = R.id.calc_spinner;
      AppCompatSpinner calcSpinner = ViewBindings.findChildViewById(rootView, id);
      if (calcSpinner == null) {
        break missingId;
      }

      id = R.id.hint_text;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.radius_edit;
      TextInputEditText radiusEdit = ViewBindings.findChildViewById(rootView, id);
      if (radiusEdit == null) {
        break missingId;
      }

      id = R.id.radius_layout;
      TextInputLayout radiusLayout = ViewBindings.findChildViewById(rootView, id);
      if (radiusLayout == null) {
        break missingId;
      }

      id = R.id.stat_count;
      TextView statCount = ViewBindings.findChildViewById(rootView, id);
      if (statCount == null) {
        break missingId;
      }

      id = R.id.stat_object_layout;
      // The declared type is checked when the result is assigned, so a view of another class under
      // this id throws ClassCastException rather than reporting a missing view.
      RelativeLayout statObjectLayout = ViewBindings.findChildViewById(rootView, id);
      if (statObjectLayout == null) {
        break missingId;
      }

      id = R.id.type_spinner;
      AppCompatSpinner typeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (typeSpinner == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout; a different root type throws ClassCastException
      // here.
      return new StatFragmentLayoutBinding((LinearLayout) rootView, calcSpinner, hintText,
          radiusEdit, radiusLayout, statCount, statObjectLayout, typeSpinner);
    }
    // Reached only by a break, and id names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
