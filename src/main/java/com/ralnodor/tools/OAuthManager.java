/*
 * Obtains OAuth tokens from TOKENURI by password or refresh-token grant, stores the account with
 * its token and expiry through DatabaseHelper and marks it as the latest user. getLatestUsr reads
 * that record back as a UserToken, and checkToken refreshes it once it is within a minute of
 * expiry. Every public call leaves its outcome in the shared errorCode and strErrMsg, so
 * getErrorCode and getErrMsg describe only the most recent call on the single instance.
 */
package com.ralnodor.tools;

import android.content.Context;

import com.ralnodor.boxbuy.R;
import com.ralnodor.db.AccountHelper;
import com.ralnodor.db.DatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权管理：登录取得令牌，过期时刷新，令牌与最近登录用户存于本地数据库
 */
public class OAuthManager {
	public static final String TOKENURI = "https://secure.shop.example/oauth/token";
	private static OAuthManager instance;
	private Context context;
	/**
	 * This holds the outcome of the last call, alongside strErrMsg.
	 */
	private ErrorCode errorCode;
	private String strErrMsg = null;

	public enum ErrorCode {
		SUCCED,
		NOT_LOGINED,
		CONNECTION_FAILED,
		SPECIFY_BY_MSG
		};

	/**
	 * 本地保存的用户授权信息，时间以秒计
	 */
	public static class UserToken {
		public String username;
		public String accessToken;
		public String refreshToken;
		public String scope;
		public int generateTime;
		public int expireTime;
	}

	private OAuthManager() {}

	public static OAuthManager getInstance(Context context) {
		if (instance==null) {
			synchronized (OAuthManager.class) {
				if (instance==null) {
					instance = new OAuthManager();
				}
			}
		}
		// Each call replaces the context, and the database reads and request timeouts use the last
		// one passed.
		instance.context = context;
		return instance;
	}

	public String getErrMsg()	{	return strErrMsg;	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	private ErrorCode setErrorCode(ErrorCode errorcode,String msg) {
		strErrMsg = msg;
		errorCode = errorcode;
		return errorcode;
	}

	//最近登录的用户，没有则返回null
	public UserToken getLatestUsr() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		String username = dbHelper.helperApp.getLatestUsr();
		// A latest username with no account row also counts as not logged in.
		AccountHelper.AccountData data = username == null ? null : dbHelper.helperAccount.selectAccount(username);
		if (data == null) {
			setErrorCode(ErrorCode.NOT_LOGINED, "您还没有登录，请先登录");
			return null;
		}
		UserToken user = new UserToken();
		user.username = data.username;
		user.accessToken = data.accesstoken;
		user.refreshToken = data.refreshtoken;
		user.scope = data.scope;
		user.generateTime = data.generateTime;
		user.expireTime = data.expireTime;
		setErrorCode(ErrorCode.SUCCED, "成功");
		return user;
	}

	//检查令牌，过期则刷新
	public ErrorCode checkToken(UserToken user) {
		if (user == null) {
			return setErrorCode(ErrorCode.NOT_LOGINED, "您还没有登录，请先登录");
		}
		// The refresh starts a minute early: with expireTime 4600 it begins once the clock reaches
		// 4540 seconds.
		if (System.currentTimeMillis() / 1000 >= user.expireTime - 60) {
			return refreshToken(user);
		}
		return setErrorCode(ErrorCode.SUCCED, "成功");
	}

	public ErrorCode refreshToken(UserToken user) {
		if (user == null) {
			return setErrorCode(ErrorCode.NOT_LOGINED, "您还没有登录，请先登录");
		}
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("grant_type", "refresh_token"));
		listParams.add(new BasicNameValuePair("refresh_token", user.refreshToken));
		// On success, requestToken saves the new tokens through insertAccount under the same
		// username.
		return requestToken(listParams, user.username, null, "授权已刷新");
	}

	public ErrorCode getAuthFromInternet(String username, String password) {
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("grant_type", "password"));
		listParams.add(new BasicNameValuePair("username", username));
		listParams.add(new BasicNameValuePair("password", password));
		return requestToken(listParams, username, password, "登录成功");
	}

	//只清除本地的登录状态，账号记录保留
	public ErrorCode logout() {
		DatabaseHelper.getInstance(context).helperApp.clearLatestUsr();
		return setErrorCode(ErrorCode.SUCCED, "已退出登录");
	}

	//请求令牌，成功后保存账号并设为最近用户
	private ErrorCode requestToken(List<NameValuePair> listParams, String username, String password, String okMsg) {
		HttpPost httpRequst = new HttpPost(TOKENURI);
		try {
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams, "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
									.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse response = httpClient.execute(httpRequst);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body is decoded as GBK. A status other than 200 skips this block and ends as
				// CONNECTION_FAILED.
				String strResult = EntityUtils.toString(response.getEntity(),"GBK");
				JSONObject object = new JSONObject(strResult);
				// A nonzero uniError passes the server's msg on through getErrMsg, and nothing is
				// stored.
				if (object.getInt("uniError") != 0) {
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, object.getString("msg"));
				}
				// Times are whole seconds since the epoch held in an int: expires_in 3600 at now
				// 1000 gives expireTime 4600.
				int now = (int) (System.currentTimeMillis() / 1000);
				AccountHelper.AccountData data = new AccountHelper.AccountData();
				data.username = username;
				data.password = password;
				data.accesstoken = object.getString("access_token");
				data.refreshtoken = object.getString("refresh_token");
				data.scope = object.getString("scope");
				data.generateTime = now;
				data.expireTime = now + object.getInt("expires_in");
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
				// The account is saved before it is marked latest, so getLatestUsr can find its
				// row.
				dbHelper.helperAccount.insertAccount(data);
				dbHelper.helperApp.setLatestUsr(username);
				return setErrorCode(ErrorCode.SUCCED, okMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A status other than 200, an IO failure and a missing or malformed JSON field all end
		// here.
		return setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
	}
}
