/*
 * Binds the views of report_stat_objects_layout. Inflating creates the layout and passes its root
 * to bind, which finds the text, the button and the list by id and builds the binding only when
 * all three exist. The root RelativeLayout serves as both rootView and statObjectsLayout.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.app.rtt.viewer.R;

/**
 * The included panel that lists the stationary objects to choose; its root is statObjectsLayout.
 */
public final class ReportStatObjectsLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the same object as rootView, so changes made through either field affect one view.
   */
  @NonNull
  public final RelativeLayout statObjectsLayout;

  @NonNull
  public final TextView noStatText;

  @NonNull
  public final Button saveStatButton;

  @NonNull
  public final RecyclerView statRecycler;

  private ReportStatObjectsLayoutBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout
      statObjectsLayout, @NonNull TextView noStatText, @NonNull Button saveStatButton, @NonNull
      RecyclerView statRecycler) {
    this.rootView = rootView;
    this.statObjectsLayout = statObjectsLayout;
    this.noStatText = noStatText;
    this.saveStatButton = saveStatButton;
    this.statRecycler = statRecycler;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReportStatObjectsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReportStatObjectsLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable
      ViewGroup parent,
      boolean attachToParent) {
    // Always inflated without attaching, so that bind receives the layout's own root; attaching is
    // done separately by addView.
    View root = inflater.inflate(R.layout.report_stat_objects_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing view is reported by its resource name.
   */
  @NonNull
  public static ReportStatObjectsLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first, so when several views are missing the message names no_stat_text.
      id = R.id.no_stat_text;
      TextView noStatText = ViewBindings.findChildViewById(rootView, id);
      if (noStatText == null) {
        break missingId;
      }

      id = R.id.save_stat_button;
      Button saveStatButton = ViewBindings.findChildViewById(rootView, id);
      if (saveStatButton == null) {
        break missingId;
      }

      id = R.id.stat_recycler;
      RecyclerView statRecycler = ViewBindings.findChildViewById(rootView, id);
      if (statRecycler == null) {
        break missingId;
      }

      // The root is passed twice. statObjectsLayout is not looked up, because findChildViewById
      // searches only below rootView and would never match the root itself.
      return new ReportStatObjectsLayoutBinding((RelativeLayout) rootView, (RelativeLayout)
          rootView, noStatText, saveStatButton, statRecycler);
    }
    // The name comes from the id of the first failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
