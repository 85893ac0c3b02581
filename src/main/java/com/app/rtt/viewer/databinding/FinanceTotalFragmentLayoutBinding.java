/*
 * Holds the views of an inflated finance_total_fragment_layout: a CoordinatorLayout root, seven
 * CardViews, four TextViews, two Buttons, a NestedScrollView, a LinearLayout and a ProgressBar.
 * inflate creates the tree and passes it to bind, which looks up the sixteen children one by one
 * in alphabetical id order and stops at the first one missing. A NullPointerException carrying
 * that view's resource name is thrown instead of building a binding with absent views, so every
 * public field is non-null once an instance exists. The class reads and writes no view state
 * itself.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

/**
 * Binding for finance_total_fragment_layout, with the views that its fragment reads.
 */
public final class FinanceTotalFragmentLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as a CoordinatorLayout rather
   * than a plain View.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CardView balanceCard;

  @NonNull
  public final TextView balanceText;

  @NonNull
  public final CardView certCard;

  @NonNull
  public final CardView creditCard;

  @NonNull
  public final CardView creditHistoryCard;

  @NonNull
  public final TextView creditText;

  @NonNull
  public final CardView debitCard;

  @NonNull
  public final Button debitCreditButton;

  @NonNull
  public final CardView debitCreditCard;

  @NonNull
  public final TextView debitCreditTitle;

  @NonNull
  public final CardView debitHistoryCard;

  @NonNull
  public final TextView debitText;

  @NonNull
  public final NestedScrollView mainScroll;

  @NonNull
  public final LinearLayout noLoadLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button reloadButton;

  private FinanceTotalFragmentLayoutBinding(@NonNull CoordinatorLayout rootView, @NonNull CardView balanceCard, @NonNull TextView balanceText, @NonNull CardView certCard, @NonNull CardView creditCard, @NonNull CardView creditHistoryCard, @NonNull TextView creditText, @NonNull CardView debitCard, @NonNull Button debitCreditButton, @NonNull CardView debitCreditCard, @NonNull TextView debitCreditTitle, @NonNull CardView debitHistoryCard, @NonNull TextView debitText, @NonNull NestedScrollView mainScroll, @NonNull LinearLayout noLoadLayout, @NonNull ProgressBar progress, @NonNull Button reloadButton) {
    this.rootView = rootView;
    this.balanceCard = balanceCard;
    this.balanceText = balanceText;
    this.certCard = certCard;
    this.creditCard = creditCard;
    this.creditHistoryCard = creditHistoryCard;
    this.creditText = creditText;
    this.debitCard = debitCard;
    this.debitCreditButton = debitCreditButton;
    this.debitCreditCard = debitCreditCard;
    this.debitCreditTitle = debitCreditTitle;
    this.debitHistoryCard = debitHistoryCard;
    this.debitText = debitText;
    this.mainScroll = mainScroll;
    this.noLoadLayout = noLoadLayout;
    this.progress = progress;
    this.reloadButton = reloadButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FinanceTotalFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so that it returns this layout's root instead of parent;
    // parent is used only to build the root's layout parameters.
    View root = inflater.inflate(R.layout.finance_total_fragment_layout, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FinanceTotalFragmentLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its resource name.
    int id;
    missingId: {
      // id is reassigned before each lookup, so when a break leaves the block it still holds the
      // id that failed; e.g. if cert_card is missing, balance_card and balance_text are found, the
      // third lookup returns null and the exception names cert_card.
      id = R.id.balance_card;
      CardView balanceCard = ViewBindings.findChildViewById(rootView, id);
      if (balanceCard == null) {
        break missingId;
      }

      id = R.id.balance_text;
      TextView balanceText = ViewBindings.findChildViewById(rootView, id);
      if (balanceText == null) {
        break missingId;
      }

      id = R.id.cert_card;
      CardView certCard = ViewBindings.findChildViewById(rootView, id);
      if (certCard == null) {
        break missingId;
      }

      id = R.id.credit_card;
      CardView creditCard = ViewBindings.findChildViewById(rootView, id);
      if (creditCard == null) {
        break missingId;
      }

      id = R.id.credit_history_card;
      CardView creditHistoryCard = ViewBindings.findChildViewById(rootView, id);
      if (creditHistoryCard == null) {
        break missingId;
      }

      id = R.id.credit_text;
      TextView creditText = ViewBindings.findChildViewById(rootView, id);
      if (creditText == null) {
        break missingId;
      }

      id = R.id.debit_card;
      CardView debitCard = ViewBindings.findChildViewById(rootView, id);
      if (debitCard == null) {
        break missingId;
      }

      id = R.id.debit_credit_button;
      Button debitCreditButton = ViewBindings.findChildViewById(rootView, id);
      if (debitCreditButton == null) {
        break missingId;
      }

      id = R.id.debit_credit_card;
      CardView debitCreditCard = ViewBindings.findChildViewById(rootView, id);
      if (debitCreditCard == null) {
        break missingId;
      }

      id = R.id.debit_credit_title;
      TextView debitCreditTitle = ViewBindings.findChildViewById(rootView, id);
      if (debitCreditTitle == null) {
        break missingId;
      }

      id = R.id.debit_history_card;
      CardView debitHistoryCard = ViewBindings.findChildViewById(rootView, id);
      if (debitHistoryCard == null) {
        break missingId;
      }

      id = R.id.debit_text;
      TextView debitText = ViewBindings.findChildViewById(rootView, id);
      if (debitText == null) {
        break missingId;
      }

      id = R.id.main_scroll;
      NestedScrollView mainScroll = ViewBindings.findChildViewById(rootView, id);
      if (mainScroll == null) {
        break missingId;
      }

      id = R.id.no_load_layout;
      LinearLayout noLoadLayout = ViewBindings.findChildViewById(rootView, id);
      if (noLoadLayout == null) {
        break missingId;
      }

      // R.id.progress is one constant shared by every layout that uses the name, but the search is
      // confined to views under this rootView, so a progress bar with that id in another inflated
      // layout is not picked up.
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

      // Arguments are positional and seven of them share the CardView type, so swapping two cards
      // would still compile; the order must follow the constructor's parameter list. rootView must
      // also be a CoordinatorLayout or the cast throws.
      return new FinanceTotalFragmentLayoutBinding((CoordinatorLayout) rootView, balanceCard, balanceText, certCard, creditCard, creditHistoryCard, creditText, debitCard, debitCreditButton, debitCreditCard, debitCreditTitle, debitHistoryCard, debitText, mainScroll, noLoadLayout, progress, reloadButton);
    }
    // getResourceName gives the full package:type/entry form, so for a missing reload button the
    // message ends in id/reload_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
