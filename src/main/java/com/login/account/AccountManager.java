/*
 * Handles account login and registration through one lazily created shared instance. The
 * constructor passes two string resources through NDK_util.process and then AesDecryptor.decrypt
 * to get the app id and key, and gives both to an AccountService that makes the network calls.
 * login and register choose the service call from the LoginType, and both turn a null result code
 * into ACCESS_NETWORK_TIMEOUT. A successful login stores the user's cus_id here.
 */
package com.login.account;

import android.content.Context;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.ndk.NDK_util;
import com.galvevik.dountapp.utils.crypto.AesDecryptor;

import java.util.Locale;

/**
 * <b><font color="red">类说明</font></b>：帐号管理,用于登录注册等
 */
public class AccountManager {
    private Context context;
    private String cusId;
    private String appId;
    private String appKey;
    private final long timeoutMillis = 10000;
    static AccountManager instance = null;
    private AccountService service = null;

    /**
     * Only the Context from the first call is kept; later calls return the same instance whatever
     * context they pass.
     */
    static public synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        }
        return instance;
    }

    public AccountManager(Context context) {
        cusId = "";
        this.context = context;
        NDK_util ndkUtil = new NDK_util();
        AesDecryptor	cryptoHelper = new AesDecryptor(context);
        this.appId = ndkUtil.process(context.getString(R.string.APP_ID_value));
        this.appKey = ndkUtil.process(context.getString(R.string.APP_KEY_value));
        appId = cryptoHelper.decrypt(cryptoHelper.appendFirstSuffix("<KEY_PREFIX>"), cryptoHelper.appendSecondSuffix("<KEY_SECRET>"),appId );
        appKey = cryptoHelper.decrypt(cryptoHelper.appendFirstSuffix("<KEY_PREFIX>"), cryptoHelper.appendSecondSuffix("<KEY_SECRET>"),appKey );
        service = new AccountService(context, appId, appKey);
    }

    /**
     * 登录方式
     */
    public enum LoginType {

        /**
         * The code string, not the constant name, is what gets sent as the open id type, e.g.
         * Facebook sends FB.
         */
        ASUS("ASUS"), Facebook("FB"), Google("GM"), WEIBO("WEIBO"), QQ("QQ"), WECHAT(
                "WECHAT");

        private String code;

        private LoginType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 登录,到服务器上验证是否有这个用户
     */
    public LoginResult login(LoginType lt, String id, String pwdOrToken) {
        // ASUS accounts log in with id and password; other types call openLogin with the type
        // code, the token as the uid and the id as the email.
        LoginResult result;
        if (lt == LoginType.ASUS)
            result = service.login(id, pwdOrToken);
        else
            result = service.openLogin(lt.getCode(), pwdOrToken, id);
        if (result.getResultCode() == ResultCode.SUCCESS) {
            cusId = result.getUserInfo().cus_id;
        } else if (result.getResultCode() == null) {
            result.setResultCode(ResultCode.ACCESS_NETWORK_TIMEOUT);

        }
        return result;
    }

    public ResultCode register(LoginType lt, String login, String pwdOrToken) {
        ResultCode resultCode = service.register(lt, login, pwdOrToken, getCountry(),
                "");
        if (resultCode == null)
            resultCode = ResultCode.ACCESS_NETWORK_TIMEOUT;
        return resultCode;
    }
    private String getCountry() {
        Locale locale = Locale.getDefault();
        // Three-letter country code of the default locale, e.g. USA for en_US; it is sent with
        // registration.
        return locale.getISO3Country();
    }

}
