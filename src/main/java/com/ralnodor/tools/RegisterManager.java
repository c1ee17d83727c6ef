/*
 * Drives the three registration steps through one DefaultHttpClient and HttpContext, kept for the
 * life of the single instance. showCapthcha fetches the image captcha, sendPhoneCode posts the
 * phone number with the typed captcha, and register posts the account with the SMS code. The
 * cookies that one step receives are sent with the next because the client is shared. Each call
 * returns an ErrorCode and leaves its message in strErrMsg for getStrErrMsg.
 */
package com.ralnodor.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.ralnodor.boxbuy.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册：图片验证码、短信验证码、注册，三者共用一个带cookie的会话
 */
public class RegisterManager {
	// One connection, shared by the requests, which therefore run one at a time (synchronized)
	private DefaultHttpClient httpClient = null;
	private HttpContext httpContext = null;
	private final static String GET_REGISTER_CAPTHCHA = "http://v2.api.shop.example/getRegisterCapthcha";
	private final static String SEND_REGISTER_PHONE_CODE = "http://v2.api.shop.example/sendRegisterPhoneCode";
	private final static String REGISTER = "https://secure.shop.example/register";
	private Context context = null;

	private RegisterManager() {
		httpClient = new DefaultHttpClient();
		httpContext = new BasicHttpContext();
		// Browser-compatible cookie handling sends cookies from the captcha response back with the
		// later posts.
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
	}

	private static RegisterManager instance = null;

	public static RegisterManager getInstance(Context context) {
		if (instance == null) {
			synchronized (RegisterManager.class) {
				if (instance == null) {
					instance = new RegisterManager();
				}
			}
		}
		// post is the only user of this context, where it reads the timeouts.
		instance.context = context;
		return instance;
	}

	public enum ErrorCode {
		SUCCEED, SPECIFY_BY_MSG, INVALID_HANDLER, CONNECTED_FAILED,
	}

	private String strErrMsg = null;

	public String getStrErrMsg() {
		return strErrMsg;
	}

	/**
	 * Unlike OAuthManager, only the message is kept; the code is returned but not stored.
	 */
	private ErrorCode setErrorCode(ErrorCode code, String msg) {
		strErrMsg = msg;
		return code;
	}

	/**
	 * This is synchronized like post, so no two requests use the shared client at once.
	 */
	public synchronized ErrorCode showCapthcha(Handler handler) {
		if (handler == null) {
			return setErrorCode(ErrorCode.INVALID_HANDLER, "handler不能为空");
		}

		Bitmap bmp = null;
		HttpGet httpGet = new HttpGet(GET_REGISTER_CAPTHCHA);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The whole body is read into memory and then decoded; a body that is not an image
				// leaves bmp null.
				BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
				InputStream is = bufferedHttpEntity.getContent();
				bmp = BitmapFactory.decodeStream(is);
				is.close();
			}
			// The handler gets exactly one message per call: the bitmap, or null after a bad
			// status or an undecodable body. After an IO failure it gets an empty message instead.
			Message msg = Message.obtain();
			msg.obj = bmp;
			handler.sendMessage(msg);
			if (bmp == null) {
				return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "获取验证码失败");
			}
			return setErrorCode(ErrorCode.SUCCEED, "成功");
		} catch (IOException e) {
			e.printStackTrace();
		}
		handler.sendMessage(Message.obtain());
		return setErrorCode(ErrorCode.CONNECTED_FAILED, "网络连接失败");
	}

	public ErrorCode sendPhoneCode(String phone, String captcha) {
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("phone", phone));
		listParams.add(new BasicNameValuePair("capthcha", captcha));
		return post(SEND_REGISTER_PHONE_CODE, listParams, "验证码已发送");
	}

	public ErrorCode register(String username, String password, String code) {
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("username", username));
		listParams.add(new BasicNameValuePair("password", password));
		listParams.add(new BasicNameValuePair("code", code));
		return post(REGISTER, listParams, "注册成功");
	}

	private synchronized ErrorCode post(String uri, List<NameValuePair> listParams, String okMsg) {
		HttpPost httpRequst = new HttpPost(uri);
		try {
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams, "UTF-8"));
			// Timeouts are set only here, on the shared client, so a showCapthcha call before any
			// post runs with the client's defaults.
			httpClient.getParams()
					.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
							context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
					.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse httpResponse = httpClient.execute(httpRequst, httpContext);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "GBK");
				JSONObject object = new JSONObject(strResult);
				// uniError is compared as text with "0"; any other value returns the server's msg.
				if (!object.getString("uniError").equals("0")) {
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, object.getString("msg"));
				}
				return setErrorCode(ErrorCode.SUCCEED, okMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A status other than 200, an IO failure and a JSON failure all end here.
		return setErrorCode(ErrorCode.CONNECTED_FAILED, "网络连接失败");
	}
}
