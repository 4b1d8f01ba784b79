/*
 * Runs the account sign-up screen: the email, password and confirmation fields each have a text
 * watcher that stores the field's length and enables the sign-up button only when all three pass
 * the length rule. A click on the button checks that both passwords match and are non-empty, shows
 * the progress dialog and calls register(). register() runs on a new thread and hands its outcome
 * to ResultRunnable on the UI thread, which dismisses the dialog and then either shows a toast or
 * finishes the activity. On success the email and password are returned to the caller as result
 * extras.
 */
package com.galvevik.dountapp.startup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.login.account.AccountManager;
import com.login.account.ResultCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpActivity extends Activity {
	
	/**
	 * Base context, used only to read string resources and to show toasts.
	 */
	private Context context;
	private SignUpActivity activity;
	private EditText emailEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private Button signUpButton;
	private TextView termsTextView;
	private ImageView backImageView;
	/**
	 * Shown just before register() starts and dismissed only by ResultRunnable, so it covers the
	 * whole background call.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Each watcher updates one of these three lengths and reads the other two, so every watcher
	 * can decide the button state without touching the other fields.
	 */
	private int emailLength = 0;
	private int passwordLength = 0;
	private int confirmPasswordLength = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		
		setContentView(R.layout.activity_sign_up);
		context = getBaseContext();
		// The dialog is built on the activity rather than the base context, because a dialog needs
		// an activity window to attach to.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage(context.getResources().getString(R.string.fragment_people_process_msg));
		// Touches outside the dialog do not close it, so the user cannot leave it while
		// registration is still running.
		progressDialog.setCanceledOnTouchOutside(false);

		emailEditText = (EditText) findViewById(R.id.activity_sign_up_editText_email);
		emailEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				emailLength = s.length();
				// The button is enabled only when the password and the confirmation each have at
				// least 8 characters and the email is non-empty. For example, an 8-character
				// password gives 8 > 7, which passes, while 7 characters keep the button disabled.
				if ((passwordLength > 7) && (confirmPasswordLength > 7) && (emailLength > 0)) {
					signUpButton.setEnabled(true);
				} else {
					signUpButton.setEnabled(false);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		passwordEditText = (EditText) findViewById(R.id.activity_sign_up_editText_password);
		passwordEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordLength = s.length();
				if ((passwordLength > 7) && (confirmPasswordLength > 7) && (emailLength > 0)) {
					signUpButton.setEnabled(true);
				} else {
					signUpButton.setEnabled(false);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		confirmPasswordEditText = (EditText) findViewById(R.id.activity_sign_up_editText_password_1);
		confirmPasswordEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				confirmPasswordLength = s.length();
				if ((passwordLength > 7) && (confirmPasswordLength > 7) && (emailLength > 0)) {
					signUpButton.setEnabled(true);
				} else {
					signUpButton.setEnabled(false);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		termsTextView = (TextView) findViewById(R.id.textView1);
		String txt1 = context.getResources().getString(R.string.activity_sign_in_term_of_use);
		String txt2 = context.getResources().getString(R.string.activity_sign_in_privacy_policy);
		String urlTerm = "http://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/OthersForum_Site/";
		String urlPrivacy = "http://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/";
		addLink(termsTextView, txt1, urlTerm);
		addLink(termsTextView, txt2, urlPrivacy);
		termsTextView.setLinkTextColor(ColorStateList.valueOf(Color.WHITE));
		
		backImageView = (ImageView) findViewById(R.id.SignUp_Back);
		backImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		signUpButton = (Button) findViewById(R.id.activity_sign_up_button_sign_up);
		signUpButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The passwords must match exactly. On a mismatch, or if both are empty, the same
				// error toast is shown and both password fields are cleared so the user types them
				// again.
				if (passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
					if ((!passwordEditText.getText().toString().equals("")) && (!confirmPasswordEditText.getText().toString().equals(""))) {
						// The dialog is shown here on the UI thread, before the network work moves
						// to another thread.
						progressDialog.show();
						register();
					} else {
						Toast.makeText(context, context.getResources().getString(R.string.activity_sign_in_pwd_error), Toast.LENGTH_SHORT).show();
						confirmPasswordEditText.setText("");
						passwordEditText.setText("");
					}
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.activity_sign_in_pwd_error), Toast.LENGTH_SHORT).show();
					confirmPasswordEditText.setText("");
					passwordEditText.setText("");
				}
			}
		});
		
		// The keyboard is forced open only if the email field actually takes focus.
		if (emailEditText.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
	
	/**
	 * Registers the account on a new thread so the blocking call stays off the UI thread. Every
	 * outcome is posted back through runOnUiThread.
	 */
	private void register() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AccountManager am = AccountManager.getInstance(SignUpActivity.this);
				ResultCode retCode = am.register(AccountManager.LoginType.ASUS, emailEditText.getText().toString(), passwordEditText.getText().toString());
				if (retCode == ResultCode.SUCCESS) {
					final Intent intent = new Intent();
					intent.putExtra("account", emailEditText.getText().toString());
					intent.putExtra("password", passwordEditText.getText().toString());
					// The result is set before ResultRunnable calls finish(), so the caller
					// receives the account and password extras.
					setResult(Activity.RESULT_OK, intent);
					activity.runOnUiThread(new ResultRunnable(true , ""));
				} else {
					// An empty message stays in place for any code not handled below, so the toast
					// then shows no text.
					String message = "";
					if (retCode == ResultCode.ALREADY_REGISTERED){
						message = context.getResources().getString(R.string.activity_sign_in_already_account1);
					} else if ( retCode == ResultCode.ACCESS_NETWORK_TIMEOUT || retCode == ResultCode.NO_NETWORK_ERROR) {
						message = context.getResources().getString(R.string.activity_sign_in_register_fail);
					}else if (retCode.ordinal() < ResultCode.ACCESS_NETWORK_TIMEOUT.ordinal()) {
						message = context.getResources().getString(R.string.activity_sign_in_login_fail_msg);
					}
					activity.runOnUiThread(new ResultRunnable(false , message));
				}
			}
		}).start();
	}

	/**
	 * Turns every occurrence of match in the text view into a link. The transform filter ignores
	 * the matched text and always returns the given url.
	 */
	public static void addLink(TextView textView, String match, final String url)
    {
      TransformFilter transformFilter = new TransformFilter() {
        @Override
        public String transformUrl(Matcher matcher, String matchedText) {
        return url;
      }
    };

    // The display string is compiled as a regular expression, so any regex metacharacters in it
    // keep their regex meaning.
    Pattern pattern = Pattern.compile(match);
    Linkify.addLinks(textView, pattern, null, null, transformFilter);
    }
	
	
	/**
	 * Carries the outcome of register() to the UI thread. On failure it shows the message as a
	 * toast and stays on the screen; on success it closes the activity.
	 */
	private class ResultRunnable implements Runnable {
		private boolean success = false;
		private String message = "";
		public ResultRunnable(boolean isSuccess, String msg) {
			success = isSuccess;
			message = msg;
		}
		@Override
		public void run() {
			progressDialog.dismiss();
			if (!success) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
		}
	}
	
}
