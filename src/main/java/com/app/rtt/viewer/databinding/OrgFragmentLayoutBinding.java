/*
 * Gives typed access to the views of org_fragment_layout beneath a FrameLayout root: nineteen
 * TextInputEditText fields, fourteen TextInputLayout fields and four Buttons, plus one check box,
 * drop-down text view, status text, progress bar and scroll view, and two LinearLayout containers.
 * Its one inflate method takes the inflater, an optional parent and the attach flag; it inflates
 * the layout and passes the root to bind. bind looks up each of the forty-four views by ID in
 * field order and either builds the binding through the private constructor or throws a
 * NullPointerException naming the first absent ID. All fields are final and fixed once bind
 * returns.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding for org_fragment_layout, with the views that its fragment reads.
 */
public final class OrgFragmentLayoutBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to FrameLayout; getRoot returns it as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * One of four Button fields, along with invoiceButton, repeatButton and saveButton; because they
   * share a type, their order in the constructor call matters.
   */
  @NonNull
  public final Button actButton;

  /**
   * A MaterialCheckBox, unlike the AppCompatCheckBox fields of the other bindings here; a view of
   * another class under agree_check fails the cast in bind.
   */
  @NonNull
  public final MaterialCheckBox agreeCheck;

  /**
   * A NestedScrollView; the views inside it are still found by ID from the root, because the
   * lookups search the whole tree below rootView.
   */
  @NonNull
  public final NestedScrollView dataLayout;

  @NonNull
  public final LinearLayout edfLayout;

  @NonNull
  public final Button invoiceButton;

  /**
   * noDataLayout and edfLayout are both LinearLayout, so they too are told apart only by their
   * position in the constructor call.
   */
  @NonNull
  public final LinearLayout noDataLayout;

  /**
   * A ProgressBar that is only referenced here; its visibility and progress are left to the code
   * that holds the binding.
   */
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button repeatButton;

  @NonNull
  public final Button saveButton;

  /**
   * Typed as MaterialAutoCompleteTextView, so bind requires that class or a subclass under
   * send_type.
   */
  @NonNull
  public final MaterialAutoCompleteTextView sendType;

  /**
   * The only field declared as a plain TextView.
   */
  @NonNull
  public final TextView statusEdoText;

  /**
   * First of nineteen TextInputEditText fields, all found by ID and all required, whether or not a
   * TextInputLayout field goes with them.
   */
  @NonNull
  public final TextInputEditText orgNameEdit;

  @NonNull
  public final TextInputEditText directorNameEdit;

  @NonNull
  public final TextInputEditText jobTitleEdit;

  @NonNull
  public final TextInputEditText innEdit;

  @NonNull
  public final TextInputEditText kppEdit;

  @NonNull
  public final TextInputEditText ogrnEdit;

  @NonNull
  public final TextInputEditText okpoEdit;

  @NonNull
  public final TextInputEditText phoneEdit;

  @NonNull
  public final TextInputEditText emailEdit;

  @NonNull
  public final TextInputEditText indexEdit;

  @NonNull
  public final TextInputEditText regionEdit;

  @NonNull
  public final TextInputEditText cityEdit;

  @NonNull
  public final TextInputEditText streetEdit;

  @NonNull
  public final TextInputEditText houseEdit;

  @NonNull
  public final TextInputEditText officeEdit;

  @NonNull
  public final TextInputEditText bankEdit;

  @NonNull
  public final TextInputEditText rsEdit;

  @NonNull
  public final TextInputEditText ksEdit;

  @NonNull
  public final TextInputEditText bikEdit;

  /**
   * First of fourteen TextInputLayout fields; kppEdit, phoneEdit, regionEdit, officeEdit and
   * ksEdit have no layout field of the same name, and bind does not check that any layout wraps
   * the edit text it is named after.
   */
  @NonNull
  public final TextInputLayout orgNameLayout;

  @NonNull
  public final TextInputLayout directorNameLayout;

  @NonNull
  public final TextInputLayout jobTitleLayout;

  @NonNull
  public final TextInputLayout innLayout;

  @NonNull
  public final TextInputLayout ogrnLayout;

  @NonNull
  public final TextInputLayout okpoLayout;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextInputLayout indexLayout;

  @NonNull
  public final TextInputLayout cityLayout;

  @NonNull
  public final TextInputLayout streetLayout;

  @NonNull
  public final TextInputLayout houseLayout;

  @NonNull
  public final TextInputLayout bankLayout;

  @NonNull
  public final TextInputLayout rsLayout;

  @NonNull
  public final TextInputLayout bikLayout;

  /**
   * Private, with forty-four view parameters after the root; thirty-three of them are
   * TextInputEditText or TextInputLayout, so only their position in the call from bind decides
   * which field gets which view, and a swapped pair would still compile.
   */
  private OrgFragmentLayoutBinding(@NonNull FrameLayout rootView, @NonNull Button actButton, @NonNull MaterialCheckBox agreeCheck, @NonNull NestedScrollView dataLayout, @NonNull LinearLayout edfLayout, @NonNull Button invoiceButton, @NonNull LinearLayout noDataLayout, @NonNull ProgressBar progress, @NonNull Button repeatButton, @NonNull Button saveButton, @NonNull MaterialAutoCompleteTextView sendType, @NonNull TextView statusEdoText, @NonNull TextInputEditText orgNameEdit, @NonNull TextInputEditText directorNameEdit, @NonNull TextInputEditText jobTitleEdit, @NonNull TextInputEditText innEdit, @NonNull TextInputEditText kppEdit, @NonNull TextInputEditText ogrnEdit, @NonNull TextInputEditText okpoEdit, @NonNull TextInputEditText phoneEdit, @NonNull TextInputEditText emailEdit, @NonNull TextInputEditText indexEdit, @NonNull TextInputEditText regionEdit, @NonNull TextInputEditText cityEdit, @NonNull TextInputEditText streetEdit, @NonNull TextInputEditText houseEdit, @NonNull TextInputEditText officeEdit, @NonNull TextInputEditText bankEdit, @NonNull TextInputEditText rsEdit, @NonNull TextInputEditText ksEdit, @NonNull TextInputEditText bikEdit, @NonNull TextInputLayout orgNameLayout, @NonNull TextInputLayout directorNameLayout, @NonNull TextInputLayout jobTitleLayout, @NonNull TextInputLayout innLayout, @NonNull TextInputLayout ogrnLayout, @NonNull TextInputLayout okpoLayout, @NonNull TextInputLayout emailLayout, @NonNull TextInputLayout indexLayout, @NonNull TextInputLayout cityLayout, @NonNull TextInputLayout streetLayout, @NonNull TextInputLayout houseLayout, @NonNull TextInputLayout bankLayout, @NonNull TextInputLayout rsLayout, @NonNull TextInputLayout bikLayout) {
    this.rootView = rootView;
    this.actButton = actButton;
    this.agreeCheck = agreeCheck;
    this.dataLayout = dataLayout;
    this.edfLayout = edfLayout;
    this.invoiceButton = invoiceButton;
    this.noDataLayout = noDataLayout;
    this.progress = progress;
    this.repeatButton = repeatButton;
    this.saveButton = saveButton;
    this.sendType = sendType;
    this.statusEdoText = statusEdoText;
    this.orgNameEdit = orgNameEdit;
    this.directorNameEdit = directorNameEdit;
    this.jobTitleEdit = jobTitleEdit;
    this.innEdit = innEdit;
    this.kppEdit = kppEdit;
    this.ogrnEdit = ogrnEdit;
    this.okpoEdit = okpoEdit;
    this.phoneEdit = phoneEdit;
    this.emailEdit = emailEdit;
    this.indexEdit = indexEdit;
    this.regionEdit = regionEdit;
    this.cityEdit = cityEdit;
    this.streetEdit = streetEdit;
    this.houseEdit = houseEdit;
    this.officeEdit = officeEdit;
    this.bankEdit = bankEdit;
    this.rsEdit = rsEdit;
    this.ksEdit = ksEdit;
    this.bikEdit = bikEdit;
    this.orgNameLayout = orgNameLayout;
    this.directorNameLayout = directorNameLayout;
    this.jobTitleLayout = jobTitleLayout;
    this.innLayout = innLayout;
    this.ogrnLayout = ogrnLayout;
    this.okpoLayout = okpoLayout;
    this.emailLayout = emailLayout;
    this.indexLayout = indexLayout;
    this.cityLayout = cityLayout;
    this.streetLayout = streetLayout;
    this.houseLayout = houseLayout;
    this.bankLayout = bankLayout;
    this.rsLayout = rsLayout;
    this.bikLayout = bikLayout;
  }

  /**
   * Narrows the View return type of ViewBinding to FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * The only factory that inflates; callers without a parent pass null and false.
   */
  @NonNull
  public static OrgFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given, so the parent only supplies layout
    // parameters for the root.
    View root = inflater.inflate(R.layout.org_fragment_layout, parent, false);
    // Attaching is done here instead; with attachToParent true, a null parent makes addView throw
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the inflated root whether or not it was added to the parent.
    return bind(root);
  }

  @NonNull
  public static OrgFragmentLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block and is reported by its resource name.
    int id;
    missingId: {
      // Lookups follow the field order, starting with the buttons and containers; since the walk
      // stops at the first null, an absent act_button hides any later absent IDs.
      id = R.id.act_button;
      Button actButton = ViewBindings.findChildViewById(rootView, id);
      if (actButton == null) {
        break missingId;
      }

      id = R.id.agree_check;
      MaterialCheckBox agreeCheck = ViewBindings.findChildViewById(rootView, id);
      if (agreeCheck == null) {
        break missingId;
      }

      // The lookup searches every level below rootView, so data_layout need not be a direct child
      // of the root.
      id = R.id.data_layout;
      NestedScrollView dataLayout = ViewBindings.findChildViewById(rootView, id);
      if (dataLayout == null) {
        break missingId;
      }

      id = R.id.edf_layout;
      LinearLayout edfLayout = ViewBindings.findChildViewById(rootView, id);
      if (edfLayout == null) {
        break missingId;
      }

      id = R.id.invoice_button;
      Button invoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (invoiceButton == null) {
        break missingId;
      }

      id = R.id.no_data_layout;
      LinearLayout noDataLayout = ViewBindings.findChildViewById(rootView, id);
      if (noDataLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.repeat_button;
      Button repeatButton = ViewBindings.findChildViewById(rootView, id);
      if (repeatButton == null) {
        break missingId;
      }

      // save_button is also used by JournalFilterActivityLayoutBinding; each lookup is scoped to
      // its own rootView, so the shared name does not clash.
      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.send_type;
      MaterialAutoCompleteTextView sendType = ViewBindings.findChildViewById(rootView, id);
      if (sendType == null) {
        break missingId;
      }

      id = R.id.status_edo_text;
      TextView statusEdoText = ViewBindings.findChildViewById(rootView, id);
      if (statusEdoText == null) {
        break missingId;
      }

      // From here the nineteen edit-text IDs are checked, then the fourteen layout IDs; a view of
      // the wrong class under any of them throws ClassCastException on assignment instead of
      // breaking out.
      id = R.id.org_name_edit;
      TextInputEditText orgNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (orgNameEdit == null) {
        break missingId;
      }

      id = R.id.director_name_edit;
      TextInputEditText directorNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (directorNameEdit == null) {
        break missingId;
      }

      id = R.id.job_title_edit;
      TextInputEditText jobTitleEdit = ViewBindings.findChildViewById(rootView, id);
      if (jobTitleEdit == null) {
        break missingId;
      }

      id = R.id.inn_edit;
      TextInputEditText innEdit = ViewBindings.findChildViewById(rootView, id);
      if (innEdit == null) {
        break missingId;
      }

      // kpp_edit is required like every other edit text, although no kpp_layout is looked up
      // further down.
      id = R.id.kpp_edit;
      TextInputEditText kppEdit = ViewBindings.findChildViewById(rootView, id);
      if (kppEdit == null) {
        break missingId;
      }

      id = R.id.ogrn_edit;
      TextInputEditText ogrnEdit = ViewBindings.findChildViewById(rootView, id);
      if (ogrnEdit == null) {
        break missingId;
      }

      id = R.id.okpo_edit;
      TextInputEditText okpoEdit = ViewBindings.findChildViewById(rootView, id);
      if (okpoEdit == null) {
        break missingId;
      }

      id = R.id.phone_edit;
      TextInputEditText phoneEdit = ViewBindings.findChildViewById(rootView, id);
      if (phoneEdit == null) {
        break missingId;
      }

      id = R.id.email_edit;
      TextInputEditText emailEdit = ViewBindings.findChildViewById(rootView, id);
      if (emailEdit == null) {
        break missingId;
      }

      id = R.id.index_edit;
      TextInputEditText indexEdit = ViewBindings.findChildViewById(rootView, id);
      if (indexEdit == null) {
        break missingId;
      }

      id = R.id.region_edit;
      TextInputEditText regionEdit = ViewBindings.findChildViewById(rootView, id);
      if (regionEdit == null) {
        break missingId;
      }

      id = R.id.city_edit;
      TextInputEditText cityEdit = ViewBindings.findChildViewById(rootView, id);
      if (cityEdit == null) {
        break missingId;
      }

      id = R.id.street_edit;
      TextInputEditText streetEdit = ViewBindings.findChildViewById(rootView, id);
      if (streetEdit == null) {
        break missingId;
      }

      id = R.id.house_edit;
      TextInputEditText houseEdit = ViewBindings.findChildViewById(rootView, id);
      if (houseEdit == null) {
        break missingId;
      }

      id = R.id.office_edit;
      TextInputEditText officeEdit = ViewBindings.findChildViewById(rootView, id);
      if (officeEdit == null) {
        break missingId;
      }

      id = R.id.bank_edit;
      TextInputEditText bankEdit = ViewBindings.findChildViewById(rootView, id);
      if (bankEdit == null) {
        break missingId;
      }

      id = R.id.rs_edit;
      TextInputEditText rsEdit = ViewBindings.findChildViewById(rootView, id);
      if (rsEdit == null) {
        break missingId;
      }

      id = R.id.ks_edit;
      TextInputEditText ksEdit = ViewBindings.findChildViewById(rootView, id);
      if (ksEdit == null) {
        break missingId;
      }

      id = R.id.bik_edit;
      TextInputEditText bikEdit = ViewBindings.findChildViewById(rootView, id);
      if (bikEdit == null) {
        break missingId;
      }

      // The layout lookups start here, in the same order as their fields; the five edit texts
      // without a layout field get no lookup in this section.
      id = R.id.org_name_layout;
      TextInputLayout orgNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (orgNameLayout == null) {
        break missingId;
      }

      id = R.id.director_name_layout;
      TextInputLayout directorNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (directorNameLayout == null) {
        break missingId;
      }

      id = R.id.job_title_layout;
      TextInputLayout jobTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (jobTitleLayout == null) {
        break missingId;
      }

      id = R.id.inn_layout;
      TextInputLayout innLayout = ViewBindings.findChildViewById(rootView, id);
      if (innLayout == null) {
        break missingId;
      }

      id = R.id.ogrn_layout;
      TextInputLayout ogrnLayout = ViewBindings.findChildViewById(rootView, id);
      if (ogrnLayout == null) {
        break missingId;
      }

      id = R.id.okpo_layout;
      TextInputLayout okpoLayout = ViewBindings.findChildViewById(rootView, id);
      if (okpoLayout == null) {
        break missingId;
      }

      id = R.id.email_layout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.index_layout;
      TextInputLayout indexLayout = ViewBindings.findChildViewById(rootView, id);
      if (indexLayout == null) {
        break missingId;
      }

      id = R.id.city_layout;
      TextInputLayout cityLayout = ViewBindings.findChildViewById(rootView, id);
      if (cityLayout == null) {
        break missingId;
      }

      id = R.id.street_layout;
      TextInputLayout streetLayout = ViewBindings.findChildViewById(rootView, id);
      if (streetLayout == null) {
        break missingId;
      }

      id = R.id.house_layout;
      TextInputLayout houseLayout = ViewBindings.findChildViewById(rootView, id);
      if (houseLayout == null) {
        break missingId;
      }

      id = R.id.bank_layout;
      TextInputLayout bankLayout = ViewBindings.findChildViewById(rootView, id);
      if (bankLayout == null) {
        break missingId;
      }

      id = R.id.rs_layout;
      TextInputLayout rsLayout = ViewBindings.findChildViewById(rootView, id);
      if (rsLayout == null) {
        break missingId;
      }

      id = R.id.bik_layout;
      TextInputLayout bikLayout = ViewBindings.findChildViewById(rootView, id);
      if (bikLayout == null) {
        break missingId;
      }

      // Reached only after all forty-four lookups succeed; rootView is cast to FrameLayout here,
      // so a root of another type throws ClassCastException at this point.
      return new OrgFragmentLayoutBinding((FrameLayout) rootView, actButton, agreeCheck, dataLayout, edfLayout, invoiceButton, noDataLayout, progress, repeatButton, saveButton, sendType, statusEdoText, orgNameEdit, directorNameEdit, jobTitleEdit, innEdit, kppEdit, ogrnEdit, okpoEdit, phoneEdit, emailEdit, indexEdit, regionEdit, cityEdit, streetEdit, houseEdit, officeEdit, bankEdit, rsEdit, ksEdit, bikEdit, orgNameLayout, directorNameLayout, jobTitleLayout, innLayout, ogrnLayout, okpoLayout, emailLayout, indexLayout, cityLayout, streetLayout, houseLayout, bankLayout, rsLayout, bikLayout);
    }
    // id still holds the failed ID, and getResourceName gives package:id/entry, so an absent
    // bik_layout ends the message with :id/bik_layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Not caught here, so the exception reaches whoever called bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
