/*
 * Collects sign-up details, checks them against the rules in the field annotations and sends them
 * to the sign-up service. populateFields pre-fills the country field once the views are bound. The
 * create button calls validate with its own id, and onFormValid for that id builds the parameter
 * map and calls signupNewUser. A successful reply whose status is "1" opens the new wish list
 * screen; any other reply shows an error.
 */
package com.lanraren.lanraren.pages;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.google.gson.internal.LinkedTreeMap;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.lanraren.lanraren.R;
import com.lanraren.lanraren.helpers.LanraRenService;
import com.lanraren.lanraren.helpers.LanraRenServiceCallback;

import java.util.HashMap;
import java.util.Locale;

public class SignUpActivity extends FormActionBarActivity {

	// Views linked to the layout
	@Length(min = 2, messageResId = R.string.validator_min_2_chars)
	EditText signup_firstname;
	@Length(min = 2, messageResId = R.string.validator_min_2_chars)
	EditText signup_lastname;
	@Email(messageResId = R.string.invalid_email_address)
	EditText signup_email;
	@Password(min = 6, messageResId = R.string.validator_min_6_chars)
	EditText signup_password;
	@ConfirmPassword(messageResId = R.string.signup_page_password_mismatch_label)
	EditText signup_password_confirmation;
	@Length(min = 2, messageResId = R.string.validator_min_2_chars)
	EditText signup_city;
	EditText signup_partner_firstname;
	EditText signup_partner_lastname;
	EditText signup_street;
	EditText signup_postal_code;
	EditText  signup_country;


	public void populateFields() {
		String userCountry = this.getUserCountry();
		// A Locale with no language and only a country code gives that country's display name in
		// the device language, for example "de" gives "Germany" on an English device.
		Locale locale = new Locale("", userCountry);
		signup_country.setText(locale.getDisplayCountry());
		fixPasswordFont(signup_password);
		fixPasswordFont(signup_password_confirmation);
	}

	@Override
	public void onFormValid(int senderId) {
		// Only the create button's id starts sign-up; any other sender is ignored.
		if (senderId == R.id.signup_create_new_list_btn){
			this.showActivityIndicator(true);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("firstname", signup_firstname.getText().toString());
			params.put("lastname", signup_lastname.getText().toString());
			params.put("password", signup_password.getText().toString());
			params.put("passwordconfirm", signup_password.getText().toString());
			params.put("email", signup_email.getText().toString());
			params.put("city", signup_city.getText().toString());
			params.put("firstname2", signup_partner_firstname.getText().toString());
			params.put("lastname2", signup_partner_lastname.getText().toString());
			params.put("address", signup_street.getText().toString());
			params.put("postalcode", signup_postal_code.getText().toString());
			params.put("country", signup_country.getText().toString());

			LanraRenService.getInstance().signupNewUser(params, new LanraRenServiceCallback() {
				@Override
				public void serviceCallBack(boolean result, LinkedTreeMap response, String errorMessage) {
					showActivityIndicator(false);
					if (result) {
						Object statusValue = response.get("status");
						// The status is compared as text and must equal "1" exactly; a missing
						// status counts as failure.
						String status = statusValue != null ? statusValue.toString() : null;
						if (status != null &&
								status.equals("1")) {
							proceedToWishCreation();
						} else {
							// A successful call with any other status shows the sign-in page's
							// wrong-login message.
							showError(getString(R.string.signin_page_login_wrong_loginpass));
						}
					} else {
						showError(errorMessage);
					}
				}
			});
		}
	}

	void proceedToWishCreation() {
		NewWishListActivity_.intent(this).start();
	}

	public void onCreateListButton(View button) {
		// validate reports back through onFormValid or onFormInvalid, carrying this same id.
		this.validate(R.id.signup_create_new_list_btn);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
	}

	private String getUserCountry() {
		try {
			final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			// A two-letter SIM country is used first; the network country is used only on non-CDMA
			// phones.
			if (simCountry != null && simCountry.length() == 2) {
				return simCountry.toLowerCase(Locale.US);
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) {
					return networkCountry.toLowerCase(Locale.US);
				}
			}
		}
		catch (Exception e) { }
		// This country code comes from the configuration as is and is not lowercased, unlike the
		// telephony results above.
		String locale = getResources().getConfiguration().locale.getCountry();
		if (locale != null) {
			return locale;
		}
		return "";
	}
}
