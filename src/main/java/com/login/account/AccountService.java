/*
 * Builds and sends account requests. register, login and openLogin each put request fields into a
 * map, turn it into text with toJson, wrap it with the app id, app key and a decrypted API id, and
 * run a task on a new thread. Each waits up to 7000 ms on the FutureTask and sorts the text it
 * gets back: null or text containing "timed out" means timeout, the exact text "access network
 * problem" means no network, and anything else goes to ResultParser. register and login make SOAP
 * calls through SoapCallTask; openLogin posts a form through SsoLoginTask.
 */
package com.login.account;

import android.content.Context;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.ndk.NDK_util;
import com.galvevik.dountapp.utils.crypto.AesDecryptor;
import com.login.account.AccountManager.LoginType;

import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class AccountService {
    private String appId = "";
    private String appKey = "";
    NDK_util ndkUtil = new NDK_util();
    AesDecryptor	cryptoHelper;
    Context context;
    /**
     * The app id and key are kept as given and sent as the AppID and AppKey entries of every
     * request map.
     */
    public AccountService(Context context, String appId,
                          String appKey) {
        super();
        cryptoHelper = new AesDecryptor(context);
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;

    }

    /**
     * 注册账户
     */
    public ResultCode register(LoginType lt, String login, String passwd,
                               String country, String ip){

        ResultCode resultCode;
        try {

            HashMap<String, String> jsonMap = new HashMap<String, String>();
            jsonMap.put(context.getString(R.string.login), login);
            jsonMap.put(context.getString(R.string.country), country);
            jsonMap.put(context.getString(R.string.ip), ip);
            // For open id types the password argument carries the provider uid and the type code
            // is added; only ASUS registration sends a passwd field.
            if (lt != LoginType.ASUS) {
                jsonMap.put(context.getString(R.string.openid_type), lt.getCode());
                jsonMap.put(context.getString(R.string.openid_uid), passwd);
            } else
                jsonMap.put(context.getString(R.string.passwd), passwd);
            HashMap<String, String> paraMap = new HashMap<String, String>();
            paraMap.put(context.getString(R.string.AppID), appId);
            paraMap.put(context.getString(R.string.AppKey),appKey);
            // The API id and service URL are decrypted again on every call, using the same
            // process-then-decrypt steps as the app id.
            paraMap.put(context.getString(R.string.ApiID), cryptoHelper.decrypt(cryptoHelper.appendFirstSuffix("<KEY_PREFIX>"), cryptoHelper.appendSecondSuffix("<KEY_SECRET>"),ndkUtil.process(context.getString(R.string.ApiID_register)) ));
            paraMap.put(context.getString(R.string.ParaJson), toJson(jsonMap));

            FutureTask<String> futureTask = new FutureTask<String>(
                    new SoapCallTask(context,cryptoHelper.decrypt(cryptoHelper.appendFirstSuffix("<KEY_PREFIX>"), cryptoHelper.appendSecondSuffix("<KEY_SECRET>"),ndkUtil.process(context.getString(R.string.defaultServiceURL))), paraMap));
            Thread thread = new Thread(futureTask);
            thread.start();
            // If no answer comes within 7000 ms, get throws TimeoutException, which the catch
            // turns into EXCEPTION rather than a timeout code; the started thread is not stopped.
            String out = futureTask.get(7000, TimeUnit.MILLISECONDS);
            // "access network problem" is what SoapCallTask returns for an unknown host, while
            // "timed out" can only appear in the toString of an exception the task caught.
            if (out == null)
                resultCode = ResultCode.ACCESS_NETWORK_TIMEOUT;
            else if ((out != null && out
                    .equals("access network problem"))) {
                resultCode = ResultCode.NO_NETWORK_ERROR;
            } else if (out.contains("timed out"))
                resultCode = ResultCode.ACCESS_NETWORK_TIMEOUT;
            else if ((out != null && out
                    .contains("This account already registered"))) {
                // A duplicate registration is recognised from the raw text before parsing, because
                // parseStatus has no code for it.
                resultCode = ResultCode.ALREADY_REGISTERED;
            } else {
                resultCode = ResultParser.parseStatus(out);
            }
        } catch (Exception e) {
            // Any failure in the try, including a timeout on get or a reply with no semicolon
            // after ResultDesc, gives EXCEPTION.
            resultCode = ResultCode.EXCEPTION;
        }
        return resultCode;

    }

    /**
     * 登录
     */
    public LoginResult login(String login, String passwd){
        LoginResult result = new LoginResult();
        // The maps are built outside the try, so an exception from resources or decryption here
        // goes to the caller instead of becoming EXCEPTION.
        HashMap<String, String> jsonMap = new HashMap<String, String>();
        jsonMap.put(context.getString(R.string.login), login);
        jsonMap.put(context.getString(R.string.passwd), passwd);
        HashMap<String, String> paraMap = new HashMap<String, String>();
        paraMap.put(context.getString(R.string.AppID), appId);
        paraMap.put(context.getString(R.string.AppKey), appKey);
        paraMap.put(context.getString(R.string.ApiID), cryptoHelper.decrypt(cryptoHelper.appendFirstSuffix("<KEY_PREFIX>"), cryptoHelper.appendSecondSuffix("<KEY_SECRET>"),ndkUtil.process(context.getString(R.string.ApiID_login))));
        paraMap.put(context.getString(R.string.ParaJson), toJson(jsonMap));
        try {
            FutureTask<String> futureTask = new FutureTask<String>(
                    new SoapCallTask(context,cryptoHelper.decrypt(cryptoHelper.appendFirstSuffix("<KEY_PREFIX>"), cryptoHelper.appendSecondSuffix("<KEY_SECRET>"),ndkUtil.process(context.getString(R.string.defaultServiceURL))), paraMap));
            Thread thread = new Thread(futureTask);
            thread.start();
            String out = futureTask.get(7000, TimeUnit.MILLISECONDS);
            if (out == null)
                result.setResultCode(ResultCode.ACCESS_NETWORK_TIMEOUT);
            else if ((out != null && out
                    .equals("access network problem")))
                result.setResultCode(ResultCode.NO_NETWORK_ERROR);
            else if (out.contains("timed out"))
                result.setResultCode(ResultCode.ACCESS_NETWORK_TIMEOUT);
            else
                result = ResultParser.parseLogin(out);
        } catch (Exception e) {
            // If parseLogin throws, result is still the fresh LoginResult, so only its code is set
            // and userInfo stays null.
            result.setResultCode(ResultCode.EXCEPTION);
        }
        return result;
    }



    /**
     * AccountManager.login passes the token as uid and its id argument as email.
     */
    public LoginResult openLogin(String type, String uid, String email){
        LoginResult result = new LoginResult();
        HashMap<String, String> paraMap = new HashMap<String, String>();
        paraMap.put(context.getString(R.string.AppID), appId);
        paraMap.put(context.getString(R.string.AppKey), appKey);
        paraMap.put(context.getString(R.string.ApiID), cryptoHelper.decrypt(cryptoHelper.appendFirstSuffix("<KEY_PREFIX>"), cryptoHelper.appendSecondSuffix("<KEY_SECRET>"),ndkUtil.process(context.getString(R.string.ApiID_openLogin))));
        HashMap<String, String> jsonMap = new HashMap<String, String>();
        jsonMap.put(context.getString(R.string.openid_type), type);
        jsonMap.put(context.getString(R.string.openid_uid), uid);
        jsonMap.put(context.getString(R.string.openid_email), email);
        paraMap.put(context.getString(R.string.ParaJson), toJson(jsonMap));
        try {
            FutureTask<String> futureTask = new FutureTask<String>(
                    new SsoLoginTask(context, paraMap));
            Thread thread = new Thread(futureTask);
            thread.start();
            String out = futureTask.get(7000, TimeUnit.MILLISECONDS);
            if (out == null)
                result.setResultCode(ResultCode.ACCESS_NETWORK_TIMEOUT);
            else if ((out != null && out
                    .equals("access network problem")))
                result.setResultCode(ResultCode.NO_NETWORK_ERROR);
            else if (out.contains("timed out"))
                result.setResultCode(ResultCode.ACCESS_NETWORK_TIMEOUT);
            else
                result = ResultParser.parseXml(out);
        } catch (Exception e) {
            result.setResultCode(ResultCode.EXCEPTION);
        }
        return result;
    }

    /**
     * Builds a flat JSON object by hand, in the map's iteration order, with a comma after every
     * entry except the last; two entries give {"k1":"v1","k2":"v2"} and an empty map gives {}.
     * Keys are written unchanged; only values pass through escapeJson.
     */
    private String toJson(HashMap<String, String> hm) {
        int i = 0;
        int size = hm.size();
        String result = "{";
        for (String key : hm.keySet()) {
            result += "\"" + key + "\":\"" + escapeJson(hm.get(key)) + "\"";
            i++;
            if (i != size)
                result += ",";
        }
        return result + "}";
    }

    // 转义反斜杠和双引号; null 仍按 "null" 拼接
    private static String escapeJson(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
