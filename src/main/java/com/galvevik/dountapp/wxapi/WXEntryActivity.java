/*
 * Runs the WeChat OAuth sign-in and records its outcome under the key wechat_openid in the
 * WeChat_OpenId preferences. When launched with extra fromActivity set to SignInActivity, it
 * clears those preferences, sends an authorization request and finishes. WeChat's reply comes back
 * as an intent that handleIntent routes to onResp. onResp stores DENY or CANCEL, or trades the
 * authorization code for an access token and openid on a background thread.
 */
package com.galvevik.dountapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.galvevik.dountapp.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    private static String TAG = WXEntryActivity.class.getSimpleName(); 
    private IWXAPI wxApi;
    private final static String APP_ID = "YOUR_WECHAT_APP_ID";
    private final static String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    private final static int ERR_OK = 0;
    private final static int ERR_USER_CANCEL = -2;
    private final static int ERR_AUTH_DENIED = -4;
    private String accessToken;
    private String openId;
    public SharedPreferences prefs ;
    public SharedPreferences.Editor editor;
    public WXEntryActivity activity;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // wechat_openid ends up holding the openid, DENY or CANCEL, depending on the response.
        prefs = activity.getSharedPreferences("WeChat_OpenId",Activity.MODE_MULTI_PROCESS |Activity.MODE_MULTI_PROCESS);
        editor = prefs.edit();
        setContentView(R.layout.activity_wxentry);
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, false);
        wxApi.handleIntent(getIntent(), this);
        if("SignInActivity".equals(getIntent().getExtras().getString("fromActivity"))){//这里对Activity进行识别
        	Log.v(TAG, "Call by SignInActivity");
        	// Clearing first leaves wechat_openid absent until a response for this request is
        	// stored.
        	editor.clear();
        	editor.commit();
        	sendAuthRequest();
        }else {
        	Log.v(TAG, "Call by itself");
        }
        
    }
    /**
     * Handles WeChat's reply when it is delivered to an existing instance; setIntent keeps
     * getIntent current.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }
	@Override
	public void onReq(BaseReq req) {
		Log.v(TAG, "onReq...");
	}
	@Override
	public void onResp(BaseResp resp) {
		Log.v(TAG, "onResp...");
		String code = "";
		switch (resp.errCode) {
		case ERR_AUTH_DENIED:
			Log.v(TAG, "onResp::ERR_AUTH_DENIED");
			editor.putString("wechat_openid","DENY");
			editor.commit();
			break;
		case ERR_OK:
			// Only the ERR_OK case casts to SendAuth.Resp to read the one-time code.
			code = ((SendAuth.Resp)resp).code;
			Log.v(TAG, "onResp::ERR_OK");
			Log.v(TAG, "onResp::code received");
			requestAccessToken(code);
			break;
		case ERR_USER_CANCEL:
			Log.v(TAG, "onResp::ERR_USER_CANCEL");
			editor.putString("wechat_openid","CANCEL");
			editor.commit();
			break;
		// Other error codes leave wechat_openid as it was.
		default:
			Log.v(TAG, "onResp::default");
			break;
		}
		// Finishes for every result; the token thread started for ERR_OK keeps running and writes
		// through the editor field after the activity closes.
		finish();
	}
	private void sendAuthRequest() {
		/* 向微信注册App */
		boolean isRegister = wxApi.registerApp(APP_ID);
		
		Log.v(TAG, "isRegister is "+isRegister);
		/* 向微信请求认证 */
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wxgo_sdk_demo";  //自定义的一个字符串

        wxApi.sendReq(req);

        // Finishes right after sending, so the result arrives later through a new intent instead
        // of to an instance that waits.
        setResult(RESULT_OK);
        finish();
    }
	private void requestAccessToken(String code) {
		final String requestURLString = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="+APP_ID+"&secret="+APP_SECRET+"&code="+code+"&grant_type=authorization_code";
		
		new Thread(){
			@Override
			public void run() {
				URL url = null;
				String acc = "";
				URLConnection uc = null;
				BufferedReader reader = null;
			    
				try {
					url = new URL(requestURLString);
					uc = url.openConnection();
					reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
					// Lines are joined with no separator. On an empty body readLine returns null
					// and acc becomes the text "null"; on a network failure acc stays empty.
					acc += reader.readLine();
					String line = null; 
					while((line=reader.readLine())!=null){
						acc += line;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
	            try {  
	                // A body that is not a JSON object, including "" and "null", or one lacking
	                // access_token or openid, throws JSONException, and the key is then set to
	                // DENY.
	                JSONObject json = new JSONObject(acc);  
	                accessToken = json.getString("access_token");  
	                openId = json.getString("openid");  
	                Log.v(TAG, "access_token received");
	                Log.v(TAG, "openid = "+openId);
	                editor.putString("wechat_openid",openId);
	    			editor.commit();
	            } catch (JSONException e) {  
	            	e.printStackTrace();
	            	editor.putString("wechat_openid","DENY");
	            	editor.commit();
	            }
			}
		}.start();
	}
}
