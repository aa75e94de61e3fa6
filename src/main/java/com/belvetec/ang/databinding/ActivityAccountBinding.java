/*
 * Looks up the 45 id-bearing views of R.layout.activity_account under a ScrollView root and holds
 * them as public final fields, so screen code can reach them without its own findViewById calls.
 * Both inflate overloads lead into bind, which checks every id in a fixed order and only then
 * calls the private constructor, so a binding never exists with a null field. A missing view ends
 * bind with a NullPointerException naming the first absent id, and a root that is not a ScrollView
 * fails at the cast. The binding keeps no other state, and because its fields are final it does
 * not follow later changes to the hierarchy.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belvetec.ang.R;

/**
 * Meets the ViewBinding contract by returning the ScrollView that was handed to bind. Instances
 * come only from the static factories, because the constructor is private.
 */
public final class ActivityAccountBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed only through getRoot; bind casts the
   * view it was given to ScrollView before storing it here.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView accountBillingContainer;

  @NonNull
  public final MaterialCardView accountCredentialsContainer;

  @NonNull
  public final LinearLayout accountLoginContainer;

  @NonNull
  public final LinearLayout accountRegistrationContainer;

  @NonNull
  public final MaterialCardView accountSessionContainer;

  @NonNull
  public final LinearLayout accountTrafficContainer;

  @NonNull
  public final MaterialButton btnAccountLogin;

  @NonNull
  public final MaterialButton btnAccountLogout;

  @NonNull
  public final MaterialButton btnAccountRegister;

  @NonNull
  public final MaterialButton btnAccountSync;

  @NonNull
  public final MaterialButton btnBackToLogin;

  @NonNull
  public final MaterialButton btnBillingCancel;

  @NonNull
  public final MaterialButton btnBillingPay;

  @NonNull
  public final MaterialButton btnBillingRefresh;

  @NonNull
  public final MaterialButton btnBillingReopen;

  @NonNull
  public final MaterialButton btnCopyGeneratedLogin;

  @NonNull
  public final MaterialButton btnCopyGeneratedPassword;

  @NonNull
  public final MaterialButton btnDismissGeneratedCredentials;

  @NonNull
  public final MaterialButton btnShowRegistration;

  @NonNull
  public final MaterialAutoCompleteTextView dropdownBillingPeriod;

  @NonNull
  public final MaterialAutoCompleteTextView dropdownBillingTariff;

  /**
   * The edit texts are fetched by their own ids rather than through the TextInputLayout fields
   * below, so each text field and each layout must carry its own id in the layout.
   */
  @NonNull
  public final TextInputEditText etAccountLogin;

  @NonNull
  public final TextInputEditText etAccountPassword;

  @NonNull
  public final TextInputEditText etAccountRegistrationEmail;

  @NonNull
  public final TextInputLayout layoutAccountLogin;

  @NonNull
  public final TextInputLayout layoutAccountPassword;

  @NonNull
  public final TextInputLayout layoutAccountRegistrationEmail;

  @NonNull
  public final TextInputLayout layoutBillingPeriod;

  @NonNull
  public final TextInputLayout layoutBillingTariff;

  @NonNull
  public final LinearProgressIndicator progressAccountTraffic;

  @NonNull
  public final LinearProgressIndicator progressBilling;

  @NonNull
  public final MaterialRadioButton radioBillingCard;

  @NonNull
  public final MaterialRadioButton radioBillingSbp;

  /**
   * The radio group is a separate field from the two radio buttons, and bind looks it up after
   * them. The binding sets no checked state itself.
   */
  @NonNull
  public final RadioGroup radioGroupBillingMethod;

  @NonNull
  public final TextView tvAccountExpiry;

  @NonNull
  public final TextView tvAccountStatus;

  @NonNull
  public final TextView tvAccountTraffic;

  @NonNull
  public final TextView tvAccountUsername;

  @NonNull
  public final TextView tvBillingCurrentSubscription;

  @NonNull
  public final TextView tvBillingPaymentMethodTitle;

  @NonNull
  public final TextView tvBillingPrice;

  @NonNull
  public final TextView tvBillingStatus;

  @NonNull
  public final TextView tvBillingTariffDescription;

  @NonNull
  public final TextView tvGeneratedLogin;

  @NonNull
  public final TextView tvGeneratedPassword;

  /**
   * Takes the root plus all 45 views in the same alphabetical-by-field order that bind uses for
   * its lookups. Many parameters share a type, so a shifted argument would still compile and would
   * pair the wrong view with the wrong field. Keep the order here, in bind's call and in the
   * assignments aligned.
   */
  private ActivityAccountBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView accountBillingContainer,
      @NonNull MaterialCardView accountCredentialsContainer,
      @NonNull LinearLayout accountLoginContainer,
      @NonNull LinearLayout accountRegistrationContainer,
      @NonNull MaterialCardView accountSessionContainer,
      @NonNull LinearLayout accountTrafficContainer, @NonNull MaterialButton btnAccountLogin,
      @NonNull MaterialButton btnAccountLogout, @NonNull MaterialButton btnAccountRegister,
      @NonNull MaterialButton btnAccountSync, @NonNull MaterialButton btnBackToLogin,
      @NonNull MaterialButton btnBillingCancel, @NonNull MaterialButton btnBillingPay,
      @NonNull MaterialButton btnBillingRefresh, @NonNull MaterialButton btnBillingReopen,
      @NonNull MaterialButton btnCopyGeneratedLogin,
      @NonNull MaterialButton btnCopyGeneratedPassword,
      @NonNull MaterialButton btnDismissGeneratedCredentials,
      @NonNull MaterialButton btnShowRegistration,
      @NonNull MaterialAutoCompleteTextView dropdownBillingPeriod,
      @NonNull MaterialAutoCompleteTextView dropdownBillingTariff,
      @NonNull TextInputEditText etAccountLogin, @NonNull TextInputEditText etAccountPassword,
      @NonNull TextInputEditText etAccountRegistrationEmail,
      @NonNull TextInputLayout layoutAccountLogin,
      @NonNull TextInputLayout layoutAccountPassword,
      @NonNull TextInputLayout layoutAccountRegistrationEmail,
      @NonNull TextInputLayout layoutBillingPeriod, @NonNull TextInputLayout layoutBillingTariff,
      @NonNull LinearProgressIndicator progressAccountTraffic,
      @NonNull LinearProgressIndicator progressBilling,
      @NonNull MaterialRadioButton radioBillingCard,
      @NonNull MaterialRadioButton radioBillingSbp,
      @NonNull RadioGroup radioGroupBillingMethod, @NonNull TextView tvAccountExpiry,
      @NonNull TextView tvAccountStatus, @NonNull TextView tvAccountTraffic,
      @NonNull TextView tvAccountUsername, @NonNull TextView tvBillingCurrentSubscription,
      @NonNull TextView tvBillingPaymentMethodTitle, @NonNull TextView tvBillingPrice,
      @NonNull TextView tvBillingStatus, @NonNull TextView tvBillingTariffDescription,
      @NonNull TextView tvGeneratedLogin, @NonNull TextView tvGeneratedPassword) {
    // These are plain field copies with no null checks. Non-null inputs come from bind, the only
    // caller of this private constructor.
    this.rootView = rootView;
    this.accountBillingContainer = accountBillingContainer;
    this.accountCredentialsContainer = accountCredentialsContainer;
    this.accountLoginContainer = accountLoginContainer;
    this.accountRegistrationContainer = accountRegistrationContainer;
    this.accountSessionContainer = accountSessionContainer;
    this.accountTrafficContainer = accountTrafficContainer;
    this.btnAccountLogin = btnAccountLogin;
    this.btnAccountLogout = btnAccountLogout;
    this.btnAccountRegister = btnAccountRegister;
    this.btnAccountSync = btnAccountSync;
    this.btnBackToLogin = btnBackToLogin;
    this.btnBillingCancel = btnBillingCancel;
    this.btnBillingPay = btnBillingPay;
    this.btnBillingRefresh = btnBillingRefresh;
    this.btnBillingReopen = btnBillingReopen;
    this.btnCopyGeneratedLogin = btnCopyGeneratedLogin;
    this.btnCopyGeneratedPassword = btnCopyGeneratedPassword;
    this.btnDismissGeneratedCredentials = btnDismissGeneratedCredentials;
    this.btnShowRegistration = btnShowRegistration;
    this.dropdownBillingPeriod = dropdownBillingPeriod;
    this.dropdownBillingTariff = dropdownBillingTariff;
    this.etAccountLogin = etAccountLogin;
    this.etAccountPassword = etAccountPassword;
    this.etAccountRegistrationEmail = etAccountRegistrationEmail;
    this.layoutAccountLogin = layoutAccountLogin;
    this.layoutAccountPassword = layoutAccountPassword;
    this.layoutAccountRegistrationEmail = layoutAccountRegistrationEmail;
    this.layoutBillingPeriod = layoutBillingPeriod;
    this.layoutBillingTariff = layoutBillingTariff;
    this.progressAccountTraffic = progressAccountTraffic;
    this.progressBilling = progressBilling;
    this.radioBillingCard = radioBillingCard;
    this.radioBillingSbp = radioBillingSbp;
    this.radioGroupBillingMethod = radioGroupBillingMethod;
    this.tvAccountExpiry = tvAccountExpiry;
    this.tvAccountStatus = tvAccountStatus;
    this.tvAccountTraffic = tvAccountTraffic;
    this.tvAccountUsername = tvAccountUsername;
    this.tvBillingCurrentSubscription = tvBillingCurrentSubscription;
    this.tvBillingPaymentMethodTitle = tvBillingPaymentMethodTitle;
    this.tvBillingPrice = tvBillingPrice;
    this.tvBillingStatus = tvBillingStatus;
    this.tvBillingTariffDescription = tvBillingTariffDescription;
    this.tvGeneratedLogin = tvGeneratedLogin;
    this.tvGeneratedPassword = tvGeneratedPassword;
  }

  /**
   * Narrows ViewBinding's View return type to ScrollView, so callers get the scroll container
   * without casting. Every call returns the same instance that was stored at construction.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut that inflates with no parent and no attaching. With no parent, LayoutInflater has
   * nothing to build LayoutParams from, so the root's own layout_* attributes are not applied
   * until something attaches the view.
   */
  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent with attachToParent false lets LayoutInflater use that parent to build the
   * root's LayoutParams without adding the view. attachToParent true requires a non-null parent,
   * because addView is then called on it.
   */
  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than the
    // parent. That root is the view bind needs to search and cast.
    View root = inflater.inflate(R.layout.activity_account, parent, false);
    // Attaching is done by hand after inflation and before bind runs. If bind then throws, the
    // view has already been added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Every inflate path ends here, so both overloads get the same missing-view checks.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds all 45 ids, whether it came from inflate or from an
   * existing hierarchy; the root itself must be a ScrollView. The lookups stop at the first absent
   * id, and none of the later ids are checked.
   */
  @NonNull
  public static ActivityAccountBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // The block ends in a return, so control can never fall off its end on success. The code after
    // the block runs only after a break.
    missingId: {
      // id is reassigned before each lookup so that, at any break, it still holds the id that
      // failed. For example, if only btn_billing_pay is absent, the twelve lookups before it
      // succeed, the thirteenth breaks with id equal to R.id.btn_billing_pay, and nothing after it
      // is searched.
      id = R.id.account_billing_container;
      // findChildViewById returning null is the only thing that triggers the break. Its generic
      // result is checked against the local's declared type, so a view found with the wrong class
      // throws ClassCastException at this assignment instead of producing the missing-view
      // message.
      MaterialCardView accountBillingContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountBillingContainer == null) {
        break missingId;
      }

      id = R.id.account_credentials_container;
      MaterialCardView accountCredentialsContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountCredentialsContainer == null) {
        break missingId;
      }

      id = R.id.account_login_container;
      LinearLayout accountLoginContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountLoginContainer == null) {
        break missingId;
      }

      id = R.id.account_registration_container;
      LinearLayout accountRegistrationContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountRegistrationContainer == null) {
        break missingId;
      }

      id = R.id.account_session_container;
      MaterialCardView accountSessionContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountSessionContainer == null) {
        break missingId;
      }

      id = R.id.account_traffic_container;
      LinearLayout accountTrafficContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountTrafficContainer == null) {
        break missingId;
      }

      id = R.id.btn_account_login;
      MaterialButton btnAccountLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnAccountLogin == null) {
        break missingId;
      }

      id = R.id.btn_account_logout;
      MaterialButton btnAccountLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnAccountLogout == null) {
        break missingId;
      }

      id = R.id.btn_account_register;
      MaterialButton btnAccountRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnAccountRegister == null) {
        break missingId;
      }

      id = R.id.btn_account_sync;
      MaterialButton btnAccountSync = ViewBindings.findChildViewById(rootView, id);
      if (btnAccountSync == null) {
        break missingId;
      }

      id = R.id.btn_back_to_login;
      MaterialButton btnBackToLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToLogin == null) {
        break missingId;
      }

      id = R.id.btn_billing_cancel;
      MaterialButton btnBillingCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnBillingCancel == null) {
        break missingId;
      }

      id = R.id.btn_billing_pay;
      MaterialButton btnBillingPay = ViewBindings.findChildViewById(rootView, id);
      if (btnBillingPay == null) {
        break missingId;
      }

      id = R.id.btn_billing_refresh;
      MaterialButton btnBillingRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnBillingRefresh == null) {
        break missingId;
      }

      id = R.id.btn_billing_reopen;
      MaterialButton btnBillingReopen = ViewBindings.findChildViewById(rootView, id);
      if (btnBillingReopen == null) {
        break missingId;
      }

      id = R.id.btn_copy_generated_login;
      MaterialButton btnCopyGeneratedLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyGeneratedLogin == null) {
        break missingId;
      }

      id = R.id.btn_copy_generated_password;
      MaterialButton btnCopyGeneratedPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyGeneratedPassword == null) {
        break missingId;
      }

      id = R.id.btn_dismiss_generated_credentials;
      MaterialButton btnDismissGeneratedCredentials = ViewBindings.findChildViewById(rootView, id);
      if (btnDismissGeneratedCredentials == null) {
        break missingId;
      }

      id = R.id.btn_show_registration;
      MaterialButton btnShowRegistration = ViewBindings.findChildViewById(rootView, id);
      if (btnShowRegistration == null) {
        break missingId;
      }

      id = R.id.dropdown_billing_period;
      MaterialAutoCompleteTextView dropdownBillingPeriod = ViewBindings.findChildViewById(rootView, id);
      if (dropdownBillingPeriod == null) {
        break missingId;
      }

      id = R.id.dropdown_billing_tariff;
      MaterialAutoCompleteTextView dropdownBillingTariff = ViewBindings.findChildViewById(rootView, id);
      if (dropdownBillingTariff == null) {
        break missingId;
      }

      id = R.id.et_account_login;
      TextInputEditText etAccountLogin = ViewBindings.findChildViewById(rootView, id);
      if (etAccountLogin == null) {
        break missingId;
      }

      id = R.id.et_account_password;
      TextInputEditText etAccountPassword = ViewBindings.findChildViewById(rootView, id);
      if (etAccountPassword == null) {
        break missingId;
      }

      id = R.id.et_account_registration_email;
      TextInputEditText etAccountRegistrationEmail = ViewBindings.findChildViewById(rootView, id);
      if (etAccountRegistrationEmail == null) {
        break missingId;
      }

      id = R.id.layout_account_login;
      TextInputLayout layoutAccountLogin = ViewBindings.findChildViewById(rootView, id);
      if (layoutAccountLogin == null) {
        break missingId;
      }

      id = R.id.layout_account_password;
      TextInputLayout layoutAccountPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutAccountPassword == null) {
        break missingId;
      }

      id = R.id.layout_account_registration_email;
      TextInputLayout layoutAccountRegistrationEmail = ViewBindings.findChildViewById(rootView, id);
      if (layoutAccountRegistrationEmail == null) {
        break missingId;
      }

      id = R.id.layout_billing_period;
      TextInputLayout layoutBillingPeriod = ViewBindings.findChildViewById(rootView, id);
      if (layoutBillingPeriod == null) {
        break missingId;
      }

      id = R.id.layout_billing_tariff;
      TextInputLayout layoutBillingTariff = ViewBindings.findChildViewById(rootView, id);
      if (layoutBillingTariff == null) {
        break missingId;
      }

      id = R.id.progress_account_traffic;
      LinearProgressIndicator progressAccountTraffic = ViewBindings.findChildViewById(rootView, id);
      if (progressAccountTraffic == null) {
        break missingId;
      }

      id = R.id.progress_billing;
      LinearProgressIndicator progressBilling = ViewBindings.findChildViewById(rootView, id);
      if (progressBilling == null) {
        break missingId;
      }

      // Both radio buttons and then their group are required. A layout that offered only one
      // payment option would fail bind at whichever id is absent.
      id = R.id.radio_billing_card;
      MaterialRadioButton radioBillingCard = ViewBindings.findChildViewById(rootView, id);
      if (radioBillingCard == null) {
        break missingId;
      }

      id = R.id.radio_billing_sbp;
      MaterialRadioButton radioBillingSbp = ViewBindings.findChildViewById(rootView, id);
      if (radioBillingSbp == null) {
        break missingId;
      }

      id = R.id.radio_group_billing_method;
      RadioGroup radioGroupBillingMethod = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupBillingMethod == null) {
        break missingId;
      }

      id = R.id.tv_account_expiry;
      TextView tvAccountExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountExpiry == null) {
        break missingId;
      }

      id = R.id.tv_account_status;
      TextView tvAccountStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountStatus == null) {
        break missingId;
      }

      id = R.id.tv_account_traffic;
      TextView tvAccountTraffic = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountTraffic == null) {
        break missingId;
      }

      id = R.id.tv_account_username;
      TextView tvAccountUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountUsername == null) {
        break missingId;
      }

      // The billing text views continue the alphabetical order. That order only decides which id
      // the error message names when several are missing: the earliest one in this sequence wins.
      id = R.id.tv_billing_current_subscription;
      TextView tvBillingCurrentSubscription = ViewBindings.findChildViewById(rootView, id);
      if (tvBillingCurrentSubscription == null) {
        break missingId;
      }

      id = R.id.tv_billing_payment_method_title;
      TextView tvBillingPaymentMethodTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBillingPaymentMethodTitle == null) {
        break missingId;
      }

      id = R.id.tv_billing_price;
      TextView tvBillingPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvBillingPrice == null) {
        break missingId;
      }

      id = R.id.tv_billing_status;
      TextView tvBillingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBillingStatus == null) {
        break missingId;
      }

      id = R.id.tv_billing_tariff_description;
      TextView tvBillingTariffDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvBillingTariffDescription == null) {
        break missingId;
      }

      id = R.id.tv_generated_login;
      TextView tvGeneratedLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvGeneratedLogin == null) {
        break missingId;
      }

      // This is the last lookup; reaching the return below means all 45 views were found.
      id = R.id.tv_generated_password;
      TextView tvGeneratedPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvGeneratedPassword == null) {
        break missingId;
      }

      // The cast to ScrollView runs only after every child lookup has succeeded. A missing id is
      // therefore reported before a wrong root type, and a wrong root type surfaces as
      // ClassCastException even when all ids are present.
      return new ActivityAccountBinding((ScrollView) rootView, accountBillingContainer,
          accountCredentialsContainer, accountLoginContainer, accountRegistrationContainer,
          accountSessionContainer, accountTrafficContainer, btnAccountLogin, btnAccountLogout,
          btnAccountRegister, btnAccountSync, btnBackToLogin, btnBillingCancel, btnBillingPay,
          btnBillingRefresh, btnBillingReopen, btnCopyGeneratedLogin, btnCopyGeneratedPassword,
          btnDismissGeneratedCredentials, btnShowRegistration, dropdownBillingPeriod,
          dropdownBillingTariff, etAccountLogin, etAccountPassword, etAccountRegistrationEmail,
          layoutAccountLogin, layoutAccountPassword, layoutAccountRegistrationEmail,
          layoutBillingPeriod, layoutBillingTariff, progressAccountTraffic, progressBilling,
          radioBillingCard, radioBillingSbp, radioGroupBillingMethod, tvAccountExpiry,
          tvAccountStatus, tvAccountTraffic, tvAccountUsername, tvBillingCurrentSubscription,
          tvBillingPaymentMethodTitle, tvBillingPrice, tvBillingStatus, tvBillingTariffDescription,
          tvGeneratedLogin, tvGeneratedPassword);
    }
    // Reached only through a break. getResourceName turns the saved integer into its
    // package:type/entry form; for example, a missing tv_generated_password yields a name ending
    // in id/tv_generated_password.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate never need to
    // null-check the binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
