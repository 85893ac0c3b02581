/*
 * Binds the views of stat_object_manage_actvivity: the add, delete, update and retry controls, a
 * list, a progress bar and a layout with its text for the empty state. The inflate methods build
 * the view tree, and bind resolves every child by id before one constructor call stores them.
 * Because a missing view aborts with an exception, a returned binding never has a null field, and
 * callers can use any field without checks.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.app.rtt.viewer.R;

/**
 * Binding for stat_object_manage_actvivity, the list of statobjects/StatObjectManageActivity.
 */
public final class StatObjectManageActvivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button addButton;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final LinearLayout noItemLayout;

  @NonNull
  public final TextView noItemText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final RecyclerView statObjectRv;

  @NonNull
  public final ImageButton updateButton;

  /**
   * Reachable only from bind, which has already verified each argument.
   */
  private StatObjectManageActvivityBinding(@NonNull RelativeLayout rootView,
      @NonNull Button addButton,
      @NonNull ImageButton deleteButton,
      @NonNull LinearLayout noItemLayout,
      @NonNull TextView noItemText,
      @NonNull ProgressBar progressBar,
      @NonNull Button retryButton,
      @NonNull RecyclerView statObjectRv,
      @NonNull ImageButton updateButton) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.deleteButton = deleteButton;
    this.noItemLayout = noItemLayout;
    this.noItemText = noItemText;
    this.progressBar = progressBar;
    this.retryButton = retryButton;
    this.statObjectRv = statObjectRv;
    this.updateButton = updateButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StatObjectManageActvivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent; the root then has no parent layout params until it
    // is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatObjectManageActvivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attachToParent is true; addView then attaches it, so that the
    // returned binding wraps the inflated root and not the parent.
    View root = inflater.inflate(R.layout.stat_object_manage_actvivity, parent, false);
    // A true flag requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing view is reported by its resource name.
   */
  @NonNull
  public static StatObjectManageActvivityBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in declaration order, and the first failure ends the block: with
    // no_item_text and stat_object_rv both missing, the message names no_item_text only.
    missingId: {
      id = R.id.add_button;
      Button addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.delete_button;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.no_item_layout;
      LinearLayout noItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (noItemLayout == null) {
        break missingId;
      }

      id = R.id.no_item_text;
      TextView noItemText = ViewBindings.findChildViewById(rootView, id);
      if (noItemText == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.stat_object_rv;
      RecyclerView statObjectRv = ViewBindings.findChildViewById(rootView, id);
      if (statObjectRv == null) {
        break missingId;
      }

      id = R.id.update_button;
      ImageButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; it runs only after all lookups succeed, so a
      // wrong root type fails here and not in the lookups.
      return new StatObjectManageActvivityBinding((RelativeLayout) rootView,
          addButton, deleteButton, noItemLayout, noItemText, progressBar, retryButton, statObjectRv, updateButton);
    }
    // Converts the stored id into a resource name for the message; the NullPointerException
    // carries it to the caller.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
