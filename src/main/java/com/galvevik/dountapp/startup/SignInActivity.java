/*
 * Runs the sign-in screen: on create it sizes the header views, turns the terms and privacy
 * phrases into links, and wires the sign-in and create-account buttons. Sign-in opens an email and
 * password dialog, but in a CN-country locale it first offers a chooser between that account
 * login, QQ and WeChat. Each route ends in performLogin, which calls AccountManager on a worker
 * thread and posts a LoginResultTask or RegisterPromptTask back to the UI thread. A successful
 * login stores ids in UserPreferences, and goToNextPage then opens the privacy policy screen or
 * MainActivity. The worker thread writes account, password and nickName, and the UI thread reads
 * them later; progressLayout and loginDialog show that work is in progress.
 */
package com.galvevik.dountapp.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.login.account.AccountManager;
import com.login.account.AccountManager.LoginType;
import com.login.account.LoginResult;
import com.login.account.ResultCode;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.wxapi.WXEntryActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen offering account, QQ and WeChat login.
 */
public class SignInActivity extends Activity    {

    private ImageView logoImage;

    private RelativeLayout subtitleLine;
    private LinearLayout openingLayout;

    private Button signInButton;

    private RelativeLayout progressLayout;

    /**
     * Login name from the last successful login or from the sign-up result. It prefills the
     * account dialog, and goToNextPage compares it with the stored login email.
     */
    private String account;
    /**
     * Password from the last successful login or sign-up; a failed login resets it to an empty
     * string.
     */
    private String password;
    private String nickName;
    private Context context;
    /**
     * Created in onCreate and replaced by a new instance each time showAccountLoginDialog runs, so
     * onDestroy dismisses only the latest one.
     */
    private ProgressDialog loginDialog;

    /**
     * Request code for PrivacyPolicyActivity; a RESULT_OK answer from it closes this screen.
     */
    public static int privacyRequestCode = 100;
    /**
     * Request code for WXEntryActivity; its RESULT_OK answer starts polling shared preferences for
     * the WeChat open id.
     */
    public static int wechatRequestCode = 200;

    /**
     * Self-reference set in onCreate. Inner classes and worker threads use it for runOnUiThread
     * and as a Context.
     */
    public SignInActivity activity;

    /**
     * Static so that the static saveQqToken can reach it; it stays null until loginWithQq runs.
     */
    public static Tencent tencent = null;
    public static String appId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)	{
        super.onCreate(savedInstanceState);
        activity = this;
        // requestFeature has to run before setContentView, because the platform rejects window
        // features once content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_sign_in);
        logoImage = (ImageView)findViewById(R.id.imageView1);
        openingLayout = (LinearLayout)findViewById(R.id.lly_opening);
        subtitleLine = (RelativeLayout)findViewById(R.id.rly_subtitle_bgline);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Only screens of 240 dpi or lower get this margin. It converts 80 dp to pixels, so a
        // density of 1.5 gives a 120-pixel top margin; denser screens keep the layout's own value.
        if(dm.densityDpi <= 240)	{
            ViewGroup.MarginLayoutParams layoutParameter = (ViewGroup.MarginLayoutParams)openingLayout.getLayoutParams();
            int marginTopDip = 80;
            float scale = dm.density;
            layoutParameter.topMargin = (int) (marginTopDip * scale);
        }

        // Turns the subtitle background into a 2-pixel-high bar as wide as the logo drawable's
        // minimum width.
        ViewGroup.LayoutParams layoutParameters = subtitleLine.getLayoutParams();
        layoutParameters.height = 2;
        layoutParameters.width = logoImage.getDrawable().getMinimumWidth();
        subtitleLine.setLayoutParams(layoutParameters);

        // The application context outlives this activity and is used for toasts and string
        // lookups, including from worker threads.
        context = getApplicationContext();
        TextView termsLinks = (TextView)findViewById(R.id.textView2);

        // The phrase is compiled as a regex, so each match in the text view becomes a link to the
        // fixed address given here, whatever text matched.
        addLinkFilter(termsLinks, getResources().getString(R.string.activity_sign_in_term_of_use), "http://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/OthersForum_Site/");
        addLinkFilter(termsLinks, getResources().getString(R.string.activity_sign_in_privacy_policy), "http://www.vendor.example/Terms_of_Use_Notice_Privacy_Policy/Privacy_Policy/");
        termsLinks.setLinkTextColor(ColorStateList.valueOf(Color.WHITE));

        loginDialog = new ProgressDialog(this);
        loginDialog.setTitle("");
        loginDialog.setMessage(getResources().getString(R.string.activity_sign_in_logining_msg));
        loginDialog.setCanceledOnTouchOutside(false);

        signInButton = (Button) findViewById(R.id.activity_sign_in_button_sign_in);
        signInButton.setOnClickListener(new android.view.View.OnClickListener()	{
            public void onClick(View v) {
                // Country codes such as the one in zh_CN contain CN and get the three-way chooser;
                // every other country goes straight to the account dialog.
                if (Locale.getDefault().getCountry().contains("CN"))
                {
                    showLoginChoice();
                }
                else
                {
                    showAccountLoginDialog();
                }
            }
        });

        Button createButton = (Button) findViewById(R.id.activity_sign_in_button_create_account);
        createButton.setOnClickListener(new android.view.View.OnClickListener()	{
            public void onClick(View v)	{
                Intent it  = new Intent(SignInActivity.this, SignUpActivity.class);
                // Request code 2 is handled in onActivityResult, which reads the new account and
                // password from the result.
                startActivityForResult(it, 2);
            }
        });
        progressLayout = (RelativeLayout) findViewById(R.id.rly_progress);
    }

    @Override
    public void onDestroy(){
        // Dismissing here keeps the progress dialog's window from outliving the activity.
        if (null != loginDialog)
            loginDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The navigation-hiding flag is cleared by user interaction, so the flags are applied
        // again on every focus change.
        hideSystemUi();
    }

    public void hideSystemUi() {
        // Immersive sticky mode exists only from API 19. Older releases instead combine a hidden
        // navigation bar with fullscreen.
        if(Build.VERSION.SDK_INT < 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Builds the chooser and acts on its selected row when OK is pressed: 0 is account login, 1 is
     * QQ and 2 is WeChat. With no row tapped the index is -1, so OK does nothing.
     */
    private void showLoginChoice() {
        final SsoChooserDialog chooser = new SsoChooserDialog(this);
        chooser.setNegativeButton(getResources().getString(R.string.m_btn_cancel), null);
        chooser.setPositiveButton(getResources().getString(R.string.m_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (chooser.getSelectedIndex() == 0) {
                    showAccountLoginDialog();
                } else if (chooser.getSelectedIndex() == 1) {
                    // The QQ SDK login needs the QQ app installed; without it only a notice dialog
                    // appears.
                    if (isPackageInstalled("com.tencent.mobileqq", activity)) {
                        // The overlay stays up until onActivityResult handles the QQ request code
                        // or a login result arrives.
                        progressLayout.setVisibility(View.VISIBLE);
                        loginWithQq();
                    } else {
                        android.support.v7.app.AlertDialog.Builder dialog2 = new android.support.v7.app.AlertDialog.Builder(activity);
                        dialog2.setMessage("请先下载 QQ 应用软件。");
                        dialog2.setPositiveButton(getString(R.string.m_btn_ok), null);
                        dialog2.show();
                    }
                } else if (chooser.getSelectedIndex() == 2) {
                    // WeChat login goes through WXEntryActivity, and only when the WeChat app is
                    // installed.
                    if (isPackageInstalled("com.tencent.mm", activity)) {
                        progressLayout.setVisibility(View.VISIBLE);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        // Passes a fromActivity extra naming this screen to WXEntryActivity.
                        bundle.putString("fromActivity", "SignInActivity");
                        intent.putExtras(bundle);
                        intent.setClass(SignInActivity.this,WXEntryActivity.class);
                        startActivityForResult(intent, wechatRequestCode);
                    } else {
                        android.support.v7.app.AlertDialog.Builder dialog2 = new android.support.v7.app.AlertDialog.Builder(activity);
                        dialog2.setMessage("请先下载 WeChat 应用软件。");
                        dialog2.setPositiveButton(getString(R.string.m_btn_ok), null);
                        dialog2.show();
                    }
                }
            }
        });
        chooser.show();
    }

    /**
     * Builds the email and password dialog entirely in code. Its sign-in button starts
     * performLogin with the account login type.
     */
    private void showAccountLoginDialog() {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(SignInActivity.this);
        // A fresh progress dialog replaces the one from onCreate; LoginResultTask and goToNextPage
        // hide whichever instance this field then holds.
        loginDialog = new ProgressDialog(this);
        loginDialog.setTitle("");
        loginDialog.setMessage(getResources().getString(R.string.activity_sign_in_logining_msg));
        loginDialog.setCanceledOnTouchOutside(false);

        TextView title = new TextView(SignInActivity.this);
        title.setText("Account");
        title.setTextSize(18);

        LinearLayout l=new LinearLayout(SignInActivity.this);
        l.setOrientation(LinearLayout.VERTICAL);

        TextView accountNote = new TextView(SignInActivity.this);
        accountNote.setText(getResources().getString(R.string.fragment_setting_change_account_note));
        final EditText accountInput = new EditText(SignInActivity.this);
        accountInput.setBackgroundResource(R.drawable.asus_app_healthcare_personinfo_bg);
        accountInput.setHint(getResources().getString(R.string.activity_sign_in_email));
        accountInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        parameter.setMargins((int) (13 * dm.density),
                (int) (13 * dm.density), (int) (13 * dm.density), 0);
        accountInput.setLayoutParams(parameter);
        // On the first open account is null and the field shows empty; after sign-up it holds the
        // new account name.
        accountInput.setText(account);
        accountNote.setLayoutParams(parameter);

        final EditText passwordInput = new EditText(SignInActivity.this);
        passwordInput.setBackgroundResource(R.drawable.asus_app_healthcare_personinfo_bg);
        passwordInput.setHint(getResources().getString(R.string.activity_sign_in_password));
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout.LayoutParams parameter2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parameter2.setMargins((int) (13 * dm.density),
                (int) (13 * dm.density), (int) (13 * dm.density), 0);
        passwordInput.setLayoutParams(parameter);

        final CheckBox showPassword = new CheckBox(SignInActivity.this);
        showPassword.setText(getResources().getString(R.string.activity_sign_in_show_password));
        showPassword.setTextSize(16);
        showPassword.setTextColor(Color.BLACK);

        LinearLayout.LayoutParams parameter3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parameter3.setMargins((int) (13 * dm.density),
                (int) (13 * dm.density), (int) (13 * dm.density),
                (int) (13 * dm.density));
        showPassword.setLayoutParams(parameter);

        showPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching the input type between plain text and the password variation shows or
                // masks the typed characters.
                if (showPassword.isChecked()) {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        TextView gotoWebLink = new TextView(
                this.getBaseContext());
        gotoWebLink.setText(R.string.activity_sign_in_goto_web);
        gotoWebLink.setTextColor(Color.BLACK);

        LinearLayout.LayoutParams parameter4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parameter4.setMargins((int) (13 * dm.density),
                (int) (13 * dm.density), (int) (13 * dm.density),
                (int) (13 * dm.density));
        gotoWebLink.setLayoutParams(parameter);
        gotoWebLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the account web page in whatever app handles ACTION_VIEW for that address.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://account.vendor.example/account_integrate.aspx"));
                startActivity(intent);
            }
        });

        TextView withWord = new TextView(this.getBaseContext());
        withWord.setText("");

        TextView blank = new TextView(this.getBaseContext());
        blank.setText("");

        TextView blank2 = new TextView(this.getBaseContext());
        blank2.setText("");

        TextView forgotPw = new TextView(
                this.getBaseContext());
        forgotPw.setText(getResources()
                .getString(R.string.activity_sign_in_forgot_password));
        forgotPw.setGravity(Gravity.RIGHT);
        forgotPw.setTextColor(Color.BLACK);
        forgotPw.setPaintFlags(forgotPw.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        LinearLayout.LayoutParams parameter5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parameter5.setMargins((int) (13 * dm.density),
                (int) (13 * dm.density), (int) (13 * dm.density),
                (int) (13 * dm.density));
        forgotPw.setLayoutParams(parameter);

        forgotPw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://account.vendor.example/forgot.aspx"));
                startActivity(intent);

            }
        });

        // The order of addView calls sets the top-to-bottom order of rows in the vertical layout.
        l.addView(gotoWebLink);
        l.addView(withWord);
        l.addView(accountInput);
        l.addView(passwordInput);
        l.addView(showPassword);
        l.addView(forgotPw);
        l.addView(blank);

        accountInput.requestFocus();
        // show keyboard
        accountInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) SignInActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager
                        .showSoftInput(accountInput, 0);
            }
        }, 200);

        dialog.setTitle(getResources()
                .getString(R.string.activity_sign_in_sing_in));
        dialog.setView(l);
        dialog.setPositiveButton(
                getResources()
                        .getString(R.string.activity_sign_in_sing_in),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0,
                                        int arg1) {

                        String email = accountInput.getText()
                                .toString();
                        String pw = passwordInput.getText()
                                .toString();
                        // The progress dialog goes up before the background login starts;
                        // LoginResultTask hides it on either outcome.
                        loginDialog.show();
                        // The inputs are passed as typed. Empty or malformed values are not
                        // checked here and are left to AccountManager to reject.
                        performLogin(LoginType.ASUS, email, pw);
                    }
                });
        dialog.setNegativeButton(getResources().getString(R.string.m_btn_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();

                    }
                });

        dialog.show();
    }

    /**
     * Creates the Tencent client for the app id and logs out any invalid session. It then starts
     * the SDK login, whose answer returns through onActivityResult.
     */
    private void loginWithQq() {
        appId = "YOUR_QQ_APP_ID";
        tencent = Tencent.createInstance(appId, this);

        if (!tencent.isSessionValid()) {
            tencent.logout(getApplicationContext());
        }
        tencent.login(this, "all", null);
    }

    /**
     * Only logs completion and cancellation.
     */
    IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object obj) {
            Log.d("qq listener", "oncompleted....");
        }

        @Override
        public void onCancel() {
            Log.d("qq listener", "oncancel....");
        }
    };

    /**
     * Runs on the UI thread when a QQ or WeChat login lacks a registered account. It asks for an
     * email and registers it together with the SSO id, which performLogin passes in as its
     * password argument.
     */
    private class RegisterPromptTask implements Runnable  {
        private LoginType loginType;
        private String loginId;

        public RegisterPromptTask(LoginType type, String id) {
            this.loginType = type;
            this.loginId = id;
        }

        @Override
        public void run() {
            progressLayout.setVisibility(View.GONE);
            LinearLayout layout = new LinearLayout(SignInActivity.this);
            LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            DisplayMetrics dm = getResources()
                    .getDisplayMetrics();
            parameter.setMargins((int) (13 * dm.density), 0, 0, 0);

            TextView title2 = new TextView(SignInActivity.this);
            title2.setText("请输入有效的" + getString(R.string.activity_sign_in_email));
            title2.setTextSize(18);
            title2.setLayoutParams(parameter);

            final EditText accountInput = new EditText(SignInActivity.this);
            accountInput.setBackgroundResource(R.drawable.asus_app_healthcare_personinfo_bg);
            accountInput.setHint(getResources().getString(R.string.activity_sign_in_email));
            accountInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            parameter.setMargins((int) (13 * dm.density),
                    (int) (13 * dm.density), (int) (13 * dm.density), 0);
            accountInput.setLayoutParams(parameter);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(title2);
            layout.addView(accountInput);

            android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(SignInActivity.this);
            dialog.setTitle(getResources().getString(R.string.activity_sign_in_sing_in));
            dialog.setView(layout);
            dialog.setPositiveButton(getResources().getString(R.string.activity_sign_in_sing_in), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            final String email = accountInput.getText().toString();

                            // Registration runs off the UI thread because it can wait on the
                            // network, as its timeout and no-network result codes show.
                            new Thread(new Runnable() {
                            public void run() {
                            ResultCode result = AccountManager.getInstance(SignInActivity.this).register(loginType, email, loginId);
                            if (result == ResultCode.SUCCESS) {
                                // After registering, the login uses the entered email as the
                                // account and the SSO id as the password.
                                performLogin(loginType, email, loginId);
                            } else {
                                String message = "";
                                // Maps the result to a toast: already registered, a network
                                // failure, or any code ordered before ACCESS_NETWORK_TIMEOUT.
                                // Every other code gives an empty message.
                                if (result == ResultCode.ALREADY_REGISTERED) {
                                    message = context.getResources().getString(R.string.activity_sign_in_already_account1);
                                } else if (result == ResultCode.ACCESS_NETWORK_TIMEOUT || result == ResultCode.NO_NETWORK_ERROR) {
                                    message = context.getResources().getString(R.string.activity_sign_in_register_fail);
                                } else if (result.ordinal() < ResultCode.ACCESS_NETWORK_TIMEOUT.ordinal()) {
                                    message = context.getResources().getString(R.string.activity_sign_in_login_fail_msg);
                                }
                                activity.runOnUiThread(new LoginResultTask(false, message));
                                dialog.dismiss();
                            }
                            }
                            }).start();
                        }
                    }
            );
            dialog.setNegativeButton(getResources().getString(R.string.m_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the prompt hides the overlay and ends the SSO attempt without
                    // logging in.
                    progressLayout.setVisibility(View.GONE);
                    dialog.cancel();
                }
            });

            progressLayout.setVisibility(View.VISIBLE);
            dialog.show();
        }
    }

    /**
     * Finishes a login attempt on the UI thread. It hides the overlay and the progress dialog,
     * then moves on with goToNextPage on success or toasts the message on failure.
     */
    private class LoginResultTask implements Runnable  {
        private boolean success = false;
        private String message = "";

        public LoginResultTask(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        @Override
        public void run() {
            progressLayout.setVisibility(View.GONE);
            if (success) {
                goToNextPage();
            } else {
                // The message is used only on failure; success callers pass the customer id, which
                // is ignored here.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
            // hide keeps the dialog attached for reuse; onDestroy dismisses it later.
            loginDialog.hide();
        }
    }

    /**
     * Runs the login on a worker thread and routes the outcome to one of three paths. Success
     * stores the profile and ids, an unregistered SSO user gets the registration prompt, and any
     * other code gives a failure toast.
     */
    private void performLogin(final LoginType loginType, final String userAccount, final String userPassword) {
        new Thread(new Runnable() {
            public void run() {
                LoginResult loginResult = AccountManager.getInstance(SignInActivity.this).login(loginType, userAccount, userPassword);
                if (loginResult.getResultCode() == ResultCode.SUCCESS) {
                    // An account-type login counts as complete on SUCCESS. A QQ or WeChat login
                    // counts only when the server returned a non-empty login name; otherwise the
                    // user is sent to register an email.
                    if (loginType == LoginType.ASUS || !loginResult.getUserInfo().login.equals("")) {
                        nickName = loginResult.getUserInfo().nick_name;
                        account = loginResult.getUserInfo().login;
                        password = userPassword;

                        // The customer id and ticket are saved now, and goToNextPage carries them
                        // across its clearAll.
                        UserPreferences userPref = new UserPreferences(activity);
                        userPref.setCustomId(loginResult.getUserInfo().cus_id);
                        userPref.setAccountTicket(loginResult.getUserInfo().ticket);
                        activity.runOnUiThread(new LoginResultTask(true, loginResult.getUserInfo().cus_id));
                    } else {
                        // For SSO logins userPassword is the open id, and it becomes the
                        // registration id.
                        activity.runOnUiThread(new RegisterPromptTask(loginType, userPassword));
                    }
                } else if (loginResult.getResultCode() == ResultCode.SSO_UNREGISTERED) {
                    activity.runOnUiThread(new RegisterPromptTask(loginType, userPassword));
                } else {
                    // Timeout, no-network and exception codes share the register_fail text; every
                    // other failure code shows the generic login failure text.
                    String message = (loginResult.getResultCode() == ResultCode.ACCESS_NETWORK_TIMEOUT || loginResult.getResultCode() == ResultCode.NO_NETWORK_ERROR || loginResult.getResultCode() == ResultCode.EXCEPTION) ?
                            context.getResources().getString(R.string.activity_sign_in_register_fail) : context.getResources().getString(R.string.activity_sign_in_login_fail_msg);
                    activity.runOnUiThread(new LoginResultTask(false, message));
                    password = "";
                }
            }
        }).start();
    }

    /**
     * Copies the access token, expiry and open id from the QQ response into the shared Tencent
     * client, but only when all three are non-empty. A missing key makes getString throw, and the
     * catch leaves the client unchanged.
     */
    public static void saveQqToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");

            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(token, expires);
                tencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the QQ login activity
        if (requestCode == 11101) {
            // Only a -1 result code is parsed. Any other code, or a response that fails JSON
            // parsing, falls through to hide the overlay.
            if (resultCode == -1) {
                try {
                    String response = data.getExtras().getString("key_response");
                    JSONObject jsonObject = new JSONObject(response);
                    saveQqToken(jsonObject);
                    // The QQ open id becomes the password and the account stays empty, so a login
                    // with no login name leads to the registration prompt.
                    performLogin(LoginType.QQ, "", tencent.getOpenId());
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            progressLayout.setVisibility(View.GONE);
        } else if (requestCode == wechatRequestCode) {
            // The overlay stays visible only when a polling thread has started and will take over
            // hiding it.
            boolean isNoResponse = true;

            if (resultCode == RESULT_OK)    {
                isNoResponse = false;
                new Thread(new Runnable() {
                public void run() {
                String wechatOpenId = "";
                // Checks the shared preferences every 500 ms and stops once wechat_openid holds
                // something other than the empty default.
                SharedPreferences sharedPreferences = activity.getSharedPreferences("WeChat_OpenId", Context.MODE_MULTI_PROCESS);
                do
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    wechatOpenId = sharedPreferences.getString("wechat_openid", "");
                }
                while (wechatOpenId == "");

                // DENY and CANCEL are markers rather than open ids; they end the attempt and only
                // hide the overlay.
                if (!wechatOpenId.equals("DENY") && !wechatOpenId.equals("CANCEL")) {
                    performLogin(LoginType.WECHAT, "", wechatOpenId);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressLayout.setVisibility(View.GONE);
                        }
                    });
                }
                }
                }).start();
            }

            if (isNoResponse) {
                progressLayout.setVisibility(View.GONE);
            }
        } else if (requestCode == privacyRequestCode) {
            Log.d("DevTrace", "[SignInActivity] onActivityResult - requestCode == SignInActivity.m_RequestCode");
            // A RESULT_OK from the privacy screen closes this screen as well.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == 2)  {
            if (resultCode == RESULT_OK)    {
                Log.d("DevTrace", "[SignInActivity] onActivityResult - requestCode == 2");
                // The sign-up screen returns the new account and password; the dialog below opens
                // prefilled with that account.
                account = data.getStringExtra("account");
                password = data.getStringExtra("password");

                showAccountLoginDialog();
                Toast.makeText(context, context.getResources().getString(R.string.activity_sign_in_register), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Links every match of the regex match in textView to the address replace. The transform
     * filter ignores the matched text and its URL and always returns replace.
     */
    public static void addLinkFilter(TextView textView, String match, final String replace)  {
        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return replace;
            }
        };

        Linkify.addLinks(textView, Pattern.compile(match), null, null, filter);
    }

    private void goToNextPage() {
        Log.d("DevTrace", "[SignInActivity] nextPage");
        // Hides the progress dialog if it is still up before the screen changes.
        if (loginDialog.isShowing()) {
            loginDialog.hide();
        }

        UserPreferences userPref = new UserPreferences(this);
        // A different account than the stored one resets the preferences. The customer id and
        // ticket saved by performLogin are read first and written back after clearAll, then cached
        // files are deleted and the privacy policy is shown.
        if (!userPref.getLoginEmail().equals(account))
        {
            String cusId = userPref.getCustomId();
            String ticket = userPref.getAccountTicket();

            userPref.clearAll();
            userPref.setLoginEmail(account);
            userPref.setLoginPassword(password);
            userPref.setUserName(nickName);
            userPref.setCustomId(cusId);
            userPref.setAccountTicket(ticket);

            clearCacheFiles();

            Intent i = new Intent();
            i.putExtra("first", "First");
            i.setClass(SignInActivity.this, PrivacyPolicyActivity.class);
            this.startActivityForResult(i, privacyRequestCode);
        }
        else
        {
            // The same account with the tutorial completed goes straight to MainActivity and
            // closes this screen.
            if (userPref.getLoginEmail().equals(account) && userPref.isTutorialCompleted())   {
                Intent i = new Intent();
                i.putExtra("first", "First");
                i.setClass(SignInActivity.this, MainActivity.class);
                startActivity(i);
                finish();
                userPref.setFirstUse(false);
            }
            else if (userPref.getLoginEmail().equals(account) && !userPref.isTutorialCompleted())   {
                String cusId = userPref.getCustomId();
                String ticket = userPref.getAccountTicket();

                userPref.clearAll();
                userPref.setLoginEmail(account);
                userPref.setLoginPassword(password);
                userPref.setUserName(nickName);
                userPref.setCustomId(cusId);
                userPref.setAccountTicket(ticket);

                clearCacheFiles();

                Intent i = new Intent();
                i.putExtra("first","First");
                i.setClass(this, PrivacyPolicyActivity.class);
                this.startActivityForResult(i, privacyRequestCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the home intent brings the launcher to the front.
        super.onBackPressed();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which turns
     * the result false.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        boolean isInstalled = true;
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packagename, 1);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * Deletes only the direct children of the storage directory and does not recurse into
     * subdirectories.
     */
    private void clearCacheFiles()   {
        File file = new File(getStorageDirPath(this));
        if(file.isDirectory()){
            File[] files = file.listFiles();

            for(File file0 : files){
                file0.delete();
            }
        }
    }

    /**
     * Uses the app's external files directory when external storage is mounted, otherwise the
     * internal cache directory. A trailing slash is appended.
     */
    private static String getStorageDirPath(Context context){
        String path;
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent){
            path = context.getExternalFilesDir(Environment.MEDIA_MOUNTED).getAbsolutePath();
        }else{
            path = context.getCacheDir().getAbsolutePath();
        }
        path += "/";
        return path;
    }

    /**
     * Dialog builder listing the three sign-in routes. The row order must match the indices that
     * showLoginChoice dispatches on.
     */
    class SsoChooserDialog extends AlertDialog.Builder   {
        private ListView listView;
        /**
         * Stays -1 until a row is tapped; each tap overwrites it with that row's position.
         */
        private int selectedIndex = -1;

        public SsoChooserDialog(Context context) {
            super(context);
            this.setTitle(SignInActivity.this.getString(R.string.activity_sign_in_sing_in));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sso_item_listview, null, false);

            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("icon", R.drawable.login_asus);
            item.put("title", "Vendor");
            data.add(item);
            item = new HashMap<String, Object>();
            item.put("icon", R.drawable.login_qq);
            item.put("title", "QQ");
            data.add(item);
            item = new HashMap<String, Object>();
            item.put("icon", R.drawable.login_wechat);
            item.put("title", "WeChat");
            data.add(item);

            SingleChoiceAdapter adapter = new SingleChoiceAdapter(activity, data);
            listView = (ListView) layout.findViewById(R.id.sso_listView);
            listView.setAdapter(adapter);
            // Single-choice mode keeps one row checked, matching the single index recorded by the
            // click listener.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(itemClickListener);
            this.setView(layout);
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        AdapterView.OnItemClickListener itemClickListener = new  AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedIndex = i;
            }
        };
    }
}
