/*
 * Collects the details for a new local account, checks them, and on success creates a directory
 * for it and writes the account record there as JSON. The directory is the "path" string from the
 * launching intent's extras plus "/" and the username. The activity then finishes with RESULT_OK;
 * leaving by back or the toolbar arrow finishes with RESULT_CANCELED instead. The
 * ONLINE_ACTIVATION build flag decides several things together: which fields are shown, which
 * fields isValid checks, and which handler the register button calls. A RotationManager's sensor
 * reading is resumed in onResume and paused in onPause.
 */
package com.ixvetro.dropometer.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.Util.ValidationUtils;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.dropometer.processing.RotationManager;
import com.ixvetro.libdropometer.util.Util;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class NewAccountActivity extends AppCompatActivity {

	private EditText usernameField;
	private EditText passwordField;
	private EditText confirmPasswordField;
	private EditText answerField;
	private Spinner questionSpinner;
	private RotationManager mRotationManager;
	private String android_id;
	/**
	 * Stays empty unless the "commingfrom" extra is present; a non-empty value hides the import
	 * button at the end of onCreate.
	 */
	private String commingFrom = "";
	String firebaseAdminID;
	private EditText etEmail;
	@SuppressLint("HardwareIds")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_account);
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		usernameField = findViewById(R.id.text_view_username);
		passwordField = findViewById(R.id.text_view_password);
		confirmPasswordField = findViewById(R.id.text_view_confirm_password);
		etEmail=findViewById(R.id.etEmail);
		answerField = findViewById(R.id.text_view_security_answer);
		questionSpinner = findViewById(R.id.spinner_security_question);

		Button btnImportAccounts = findViewById(R.id.button_import_accounts);
		
		Button registerButton = findViewById(R.id.button_register);
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
		ImageView imgBack = toolbar.findViewById(R.id.btnBack);
		// In the online-activation build the secret question area is swapped for the email field;
		// isValid checks the email there and skips the answer, so the two must stay in step.
		if(BuildConfig.ONLINE_ACTIVATION){
			findViewById(R.id.lySecretQuestion).setVisibility(View.GONE);
			findViewById(R.id.tvSecretQuestion).setVisibility(View.GONE);
			etEmail.setVisibility(View.VISIBLE);
		}


		// The same flag picks the handler on each click, so in the offline build only register()
		// ever creates an account.
		registerButton.setOnClickListener(view -> {
			if(BuildConfig.ONLINE_ACTIVATION){
				signUpWithEmailFirebase();
			}else {
				register();
			}
		});
		imgBack.setOnClickListener(view -> onBackPressed());
		if (!TextUtils.isEmpty(firebaseAdminID)) {
			tvToolbar.setText(R.string.new_account_activity_title);
		}
		setSupportActionBar(toolbar);
		mRotationManager = new RotationManager(this);
		changeItemColorOfSpinner();
		btnImportAccounts.setOnClickListener(view -> importFireBaseUsers());
		if(BuildConfig.ONLINE_ACTIVATION) btnImportAccounts.setVisibility(View.VISIBLE);
		// getStringExtra can still return null here, but TextUtils.isEmpty treats null as empty,
		// so the import button then keeps its earlier visibility.
		if (getIntent().hasExtra("commingfrom"))
		{
			commingFrom = getIntent().getStringExtra("commingfrom");
		}
		if (!TextUtils.isEmpty(commingFrom))
		{
			btnImportAccounts.setVisibility(View.GONE);
		}
	}

	private void importFireBaseUsers() {
	}
	public void signUpWithEmailFirebase(){

	}


	@Override
	public void onBackPressed() {
		// Sending back through cancel() makes the caller receive RESULT_CANCELED instead of the
		// default result.
		cancel();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause sets the manager to null, so every resume after a pause builds a fresh one; it
		// is paused and then resumed right below.
		if (mRotationManager == null)
		{
			mRotationManager = new RotationManager(this);
			mRotationManager.pauseSensorReading();
		}
			mRotationManager.resumeSensorReading();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mRotationManager.pauseSensorReading();
		// Dropping the reference forces onResume to build a new manager rather than reuse this
		// one.
		mRotationManager = null;
	}
	
	public void cancel() {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}
	
	/**
	 * Nothing happens unless isValid() passes. The launching intent must carry extras holding a
	 * "path" string, because getExtras() and getString() are used without a null check.
	 */
	public void register() {

		if (isValid()) {
			String username = usernameField.getText().toString();
			// The spinner's adapter is set in changeItemColorOfSpinner from onCreate, so at least
			// one question is selected by the time this runs.
			String question = questionSpinner.getSelectedItem().toString();
			String answer = answerField.getText().toString();
			String password = passwordField.getText().toString();
			String email=etEmail.getText().toString();

			String path = getIntent()
					.getExtras()
					.getString("path")
					+ "/" + username;
			File workdir = new File(path);

			// The && short-circuits, so mkdir never runs for a rejected name. mkdir returns false
			// when the directory already exists, so registering "alice" a second time under the
			// same path ends in the account-exists dialog.
			boolean accountCreated = isPlainName(username) && workdir.mkdir();
			if (accountCreated) {

				// write instance to JSON file
				Account account = new Account("", username, question, answer, password,
						Util.PROJECT_DATE_FORMAT.format(new Date()), path,email,"","","");
				// Written only after the directory exists, because the record is stored under that
				// account directory.
				account.writeJSON();

				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			} else {
				// register() is called from the button's click listener on the UI thread, so
				// runOnUiThread runs the dialog straight away.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						com.ixvetro.dropometer.Util.Util.showPopupMessageDialog(NewAccountActivity.this,getString(R.string.err_account_exists));
					}
				});
			}
		}
	}
	
	/**
	 * Keeps the username to a single path segment: ".", ".." and any name holding a slash or the
	 * platform separator are refused. A name like "..x" passes. An empty name is never seen here
	 * because isValid rejects it first.
	 */
	private static boolean isPlainName(String name) {
		return !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Every field is checked, not just up to the first failure, so all errors show at once; the
	 * return value is the AND of all checks.
	 */
	private boolean isValid() {
		usernameField.setVisibility(View.VISIBLE);
		confirmPasswordField.setVisibility(View.VISIBLE);
		boolean validated = true;
		
		// simple validation
		if (TextUtils.isEmpty(usernameField.getText().toString())) {
			usernameField.setError(getString(R.string.err_required));
			validated = false;
		} else
			usernameField.setError(null);

		if(BuildConfig.ONLINE_ACTIVATION){
			if(TextUtils.isEmpty(etEmail.getText().toString())){
				etEmail.setError(getString(R.string.err_required));
				validated=false;
			}else if(!ValidationUtils.isEmailValid(etEmail.getText().toString())){
				etEmail.setError(getString(R.string.email_error));
				validated=false;
			}
			else{
				etEmail.setError(null);
			}
		}
		if(!BuildConfig.ONLINE_ACTIVATION){
			String answer = this.answerField.getText().toString();
			if (TextUtils.isEmpty(answer)) {
				answerField.setError(getString(R.string.err_required));
				validated = false;
			} else
				answerField.setError(null);
		}

		if (TextUtils.isEmpty(confirmPasswordField.getText().toString())) {
			confirmPasswordField.setError(getString(R.string.err_required));
			validated = false;
		} 

		// Equal passwords are required. For example "abc" against "abd" marks both fields with
		// err_pass_unequal and fails validation.
		if (TextUtils.isEmpty(passwordField.getText().toString())) {
			passwordField.setError(getString(R.string.err_required));
			validated = false;
		} else if (!passwordField.getText().toString()
				.equals(confirmPasswordField.getText().toString())) {
			passwordField.setError(getString(R.string.err_pass_unequal));
			confirmPasswordField.setError(getString(R.string.err_pass_unequal));
			validated = false;
		} else {
			passwordField.setError(null);
		}
			return validated;
	}
	/**
	 * Index of the chosen security question, updated by the spinner listener and read by
	 * getDropDownView to colour that row. It starts at 0, which matches the spinner's first item.
	 */
	private int mSelectedIndex=0;
	private void changeItemColorOfSpinner() {
		// The closed spinner shows the selection in orange. Open rows are black, except the row at
		// mSelectedIndex, which is also orange.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,com.google.android.material.R.layout.support_simple_spinner_dropdown_item
				,Arrays.asList(getResources().getStringArray(R.array.spinner_security))) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				TextView dropDownView = (TextView) super.getDropDownView(position, convertView, parent);
				dropDownView.setBackground(getDrawable(R.drawable.spinner_divider));
				tv.setTextColor(getResources().getColor(R.color.orangeTextColor));
				return tv;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
				tv.setTextColor(Color.BLACK);
				if (position == mSelectedIndex) {
					tv.setTextColor(getResources().getColor(R.color.orangeTextColor));
				}
				return tv;
			}
		};
		// Only records the index; the next time the list opens, getDropDownView uses it to colour
		// the chosen row.
		questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				mSelectedIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		questionSpinner.setAdapter(adapter);
	}
}
