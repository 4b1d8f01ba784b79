package com.galvevik.dountapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.galvevik.dountapp.R;
import com.tencent.b.b.f.c_2;
import com.tencent.b.b.h.a_2;
import com.tencent.b.b.h.b_2;
import com.tencent.b.b.h.d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements b_2{
    private static String TAG = WXEntryActivity.class.getSimpleName(); 
    private a_2 wxApi;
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
        prefs = activity.getSharedPreferences("WeChat_OpenId",Activity.MODE_MULTI_PROCESS |Activity.MODE_MULTI_PROCESS);
        editor = prefs.edit();
        setContentView(R.layout.activity_wxentry);
        wxApi = d.a(this, APP_ID, false);
        wxApi.a(getIntent(), this);
        if("SignInActivity".equals(getIntent().getExtras().getString("fromActivity"))){//这里对Activity进行识别
        	Log.v(TAG, "Call by SignInActivity");
        	editor.clear();
        	editor.commit();
        	sendAuthRequest();
        }else {
        	Log.v(TAG, "Call by itself");
        }
        
    }
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.a(intent, this);
    }
	@Override
	public void a(com.tencent.b.b.d.a_2 req) {
		Log.v(TAG, "onReq...");
	}
	@Override
	public void a(com.tencent.b.b.d.b_2 resp) {
		Log.v(TAG, "onResp...");
		String code = "";
		switch (resp.a) {
		case ERR_AUTH_DENIED:
			Log.v(TAG, "onResp::ERR_AUTH_DENIED");
			editor.putString("wechat_openid","DENY");
			editor.commit();
			break;
		case ERR_OK:
			code = ((c_2.b_2)resp).e;
			Log.v(TAG, "onResp::ERR_OK");
			Log.v(TAG, "onResp::code received");
			requestAccessToken(code);
			break;
		case ERR_USER_CANCEL:
			Log.v(TAG, "onResp::ERR_USER_CANCEL");
			editor.putString("wechat_openid","CANCEL");
			editor.commit();
			break;
		default:
			Log.v(TAG, "onResp::default");
			break;
		}
		finish();
	}
	private void sendAuthRequest() {
		/* 向微信注册App */
		boolean isRegister = wxApi.a(APP_ID);
		
		Log.v(TAG, "isRegister is "+isRegister);
		/* 向微信请求认证 */
        c_2.a_2 req = new c_2.a_2();
        req.c = "snsapi_userinfo";
        req.d = "wxgo_sdk_demo";  //自定义的一个字符串

        wxApi.a(req);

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
	                JSONObject json = new JSONObject(acc);  
	                accessToken = json.getString("access_token");  
	                openId = json.getString("openid");  
	                Log.v(TAG, "access_token received");
	                Log.v(TAG, "openid = "+openId);
	                editor.putString("wechat_openid",openId);
	    			editor.commit();
	            } catch (JSONException e) {  
	            	e.printStackTrace();
	            }
			}
		}.start();
	}
}
