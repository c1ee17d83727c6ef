/*
 * Runs the school-verification steps against a remote service and reports each outcome through a
 * shared error code and message instead of exceptions. One process-wide instance owns a single
 * HTTP client, so cookies from one response go out with later requests, for example a captcha
 * fetched by showCapthcha and the code later submitted by addAuthenticationApply. getAuthAbility
 * tells the caller whether the school offers direct account verification and whether a captcha is
 * needed. addAuthenticationApply and setAccountSchool first get a valid access token from
 * OAuthManager. Every public call overwrites errorCode and strErrMsg, so callers must read
 * getErrorCode and getErrMsg right after the call they care about.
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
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

public class SchoolAuthManager {
	// One connection, shared by the requests, which therefore run one at a time (synchronized)
	private DefaultHttpClient httpClient = null;
	/**
	 * Reused for every request instead of a fresh context per call.
	 */
	private HttpContext httpContext = null;
	/**
	 * The captcha endpoint is fetched with GET and the other three are posted as form data; the
	 * last two use HTTPS.
	 */
	private final static String GET_SCHOOL_AUTHENTICATION_APPLY_ABILITY = "http://v2.api.shop.example/getSchoolAuthenticationApplyAbility";
	private final static String GET_AUTHENTICATION_APPLY_CAPTHCHA = "http://v2.api.shop.example/getAuthenticationApplyCapthcha";
	private final static String ADD_AUTHENTICATION_APPLY = "https://secure.shop.example/addAuthenticationApply";
	private final static String SET_ACCOUNT_SCHOOL = "https://v2.api.shop.example/setAccountSchool"; 
	private Context context = null;

	/**
	 * Private, so instances come only from getInstance; the browser-compatible cookie policy
	 * applies lenient, browser-like cookie handling to every later request on this client.
	 */
	private SchoolAuthManager() {
		httpClient = new DefaultHttpClient();
		httpContext = new BasicHttpContext();
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
	}

	private static SchoolAuthManager instance = null;

	/**
	 * Creates the single instance on first use; the context is replaced on every call, so resource
	 * lookups and OAuthManager calls use whichever context was passed last.
	 */
	public static SchoolAuthManager getInstance(Context context) {
		if (instance == null) {
			synchronized (SchoolAuthManager.class) {
				if (instance == null) {
					instance = new SchoolAuthManager();
				}
			}
		}
		instance.context = context;
		return instance;
	}

	/**
	 * SPECIFY_BY_MSG means the reason is only in the message text, which may come from the server,
	 * from OAuthManager or from a local validation string.
	 */
	public enum ErrorCode {
		SUCCEED, INVALID_SCHOOLID, INVALID_TOKEN, SPECIFY_BY_MSG, INVALID_HANDLER, CONNECTED_FAILED, 
	}

	private ErrorCode errorCode = null;
	private String strErrMsg = null;

	public String getErrMsg() {
		return strErrMsg;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Records both values and returns the code, so methods can end with return setErrorCode(...).
	 */
	private ErrorCode setErrorCode(ErrorCode code, String msg) {
		strErrMsg = msg;
		errorCode = code;
		return errorCode;
	}

	/**
	 * Filled by getAuthAbility; webName and webUrl are set only when canDirectlyVerify is true,
	 * and otherwise keep "" and null.
	 */
	public static class AuthAbility {
		public boolean canDirectlyVerify = false;
		public String webName = "";
		public String webUrl = null;
		public Boolean needCapthcha = false;
	}

	/**
	 * Returns SUCCEED only when the server answers 200 with uniError "0", and then the message is
	 * the server's own msg.
	 */
	public synchronized ErrorCode setAccountSchool(String schoolid) {
		if (schoolid == null) {
			return setErrorCode(ErrorCode.INVALID_SCHOOLID, "学校id不合法");
		}

		HttpPost httpRequst = new HttpPost(SET_ACCOUNT_SCHOOL);
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("schoolid", schoolid));
		// The token is checked before anything is sent; if checkToken fails, OAuthManager's
		// message is passed through and no request is made.
		OAuthManager mOAuth = OAuthManager.getInstance(context);
		OAuthManager.ErrorCode errCode = mOAuth.checkToken(mOAuth.getLatestUsr());
		if (errCode != OAuthManager.ErrorCode.SUCCED) {
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
		}
		String token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token", token));
		
		try {
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams, "UTF-8"));
			// Timeouts come from integer resources and are set on the shared client each time, so
			// they stay in force for later requests too.
			httpClient.getParams()
					.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
							context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
					.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse httpResponse = httpClient.execute(httpRequst, httpContext);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The form goes out as UTF-8 but the reply is read as GBK.
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "GBK");
				JSONObject object = new JSONObject(strResult);
				// getString turns a numeric uniError into text, so both 0 and "0" count as
				// success; a missing uniError or msg throws JSONException and ends as
				// CONNECTED_FAILED.
				if (!object.getString("uniError").equals("0")) {
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, object.getString("msg"));
				}
				else {
					return setErrorCode(ErrorCode.SUCCEED, object.getString("msg"));
				}
			}
		} catch (ClientProtocolException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached on a non-200 status or any caught exception, so a server error status is
		// reported the same way as a network failure.
		return setErrorCode(ErrorCode.CONNECTED_FAILED, "网络连接失败");
	}

	/*
	 * 查询该校支持的认证方式
	 */
	public synchronized AuthAbility getAuthAbility(String schoolid) {
		// Returns null on every failure, with the reason left in getErrorCode and getErrMsg; this
		// object is returned only on full success.
		AuthAbility authAbility = new AuthAbility();
		if (schoolid == null) {
			setErrorCode(ErrorCode.INVALID_SCHOOLID, "学校id不合法");
			return null;
		}

		HttpPost httpRequst = new HttpPost(GET_SCHOOL_AUTHENTICATION_APPLY_ABILITY);
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("schoolid", schoolid));
		try {
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams, "UTF-8"));
			httpClient.getParams()
					.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
							context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
					.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse httpResponse = httpClient.execute(httpRequst, httpContext);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "GBK");
				JSONObject object = new JSONObject(strResult);
				if (!object.getString("uniError").equals("0")) {
					setErrorCode(ErrorCode.SPECIFY_BY_MSG, object.getString("msg"));
					return null;
				}
				// getBoolean accepts a JSON boolean or the strings "true" and "false"; anything
				// else throws and the call reports CONNECTED_FAILED.
				authAbility.needCapthcha = object.getBoolean("needCapthcha");
				// canDirectlyVerify is either false or an object: getString gives "false" for the
				// boolean and the object's JSON text otherwise, which picks the else branch. For
				// example {"web_name":"x","web_url":"y"} gives true, "x" and "y".
				if (object.getString("canDirectlyVerify").equals("false")) {
					authAbility.canDirectlyVerify = false;
				} else {
					JSONObject jsonObject = object.getJSONObject("canDirectlyVerify");
					authAbility.canDirectlyVerify = true;
					authAbility.webName = jsonObject.getString("web_name");
					authAbility.webUrl = jsonObject.getString("web_url");
				}
				setErrorCode(ErrorCode.SUCCEED, "成功");
				return authAbility;
			}
		} catch (ClientProtocolException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setErrorCode(ErrorCode.CONNECTED_FAILED, "网络连接失败");
		return null;
	}

	/**
	 * Downloads the captcha image and posts it to handler as a Message whose obj is the Bitmap;
	 * the return value says only whether the image was fetched and posted.
	 */
	@SuppressWarnings("deprecation")
	public synchronized ErrorCode showCapthcha(Handler handler) {
		if (handler == null) {
			return setErrorCode(ErrorCode.INVALID_HANDLER, "handler不能为空");
		}

		Bitmap bmp = null;
		HttpGet httpGet = new HttpGet(GET_AUTHENTICATION_APPLY_CAPTHCHA);
		try {
			// No timeouts are set here, so the client uses whatever values earlier requests left
			// on it, or its defaults if none have run yet.
			HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				// The body is buffered in full before decoding, and the stream is closed after
				// decodeStream returns.
				BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(httpEntity);
				InputStream is = bufferedHttpEntity.getContent();
				bmp = BitmapFactory.decodeStream(is);
				is.close();
			}
			// A non-200 status also leaves bmp null, so it is reported as SPECIFY_BY_MSG with the
			// captcha message rather than as a connection failure.
			if (bmp != null) {
				Message msg = Message.obtain();
				msg.obj = bmp;
				// The message is delivered on the handler's own thread; what is left at 0, so the
				// handler has to recognise it by its obj.
				handler.sendMessage(msg);
			} else {
				return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "获取验证码失败");
			}
			return setErrorCode(ErrorCode.SUCCEED, "成功");
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return setErrorCode(ErrorCode.CONNECTED_FAILED, "网络连接失败");
	}

	/*
	 * 不同类型的认证立即无需将全部参数放进去再去做判断是否合法
	 */
	public synchronized ErrorCode addAuthenticationApply(int key, String stuno, String realname, String imageid, String username,
			String password, String vcode, Boolean needCapthcha) {
		// key 0 selects student-card verification, which needs stuno, realname and an uploaded
		// imageid. Any other key selects account verification with username, password and, when
		// needCapthcha is true, vcode. Only the chosen group is checked and sent, and a missing
		// field returns before any token check or request.
		HttpPost httpRequst = new HttpPost(ADD_AUTHENTICATION_APPLY);
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		// authtype carries key as decimal text, e.g. 0 becomes "0".
		listParams.add(new BasicNameValuePair("authtype", Integer.toString(key)));

		if (key == 0) {
			if (stuno == null || stuno.equals(""))
				return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "学生号不能为空");
			if (realname == null || realname.equals(""))
				return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "姓名不能为空");
			if (imageid == null || imageid.equals(""))
				return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "未上传过证件照");
			listParams.add(new BasicNameValuePair("stuno", stuno));
			listParams.add(new BasicNameValuePair("realname", realname));
			listParams.add(new BasicNameValuePair("imageid", imageid));
		} else {
			if (username == null || username.equals(""))
				return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入账号名");
			if (password == null || password.equals(""))
				return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入密码");
			// needCapthcha is unboxed for the comparison; when it is false, an empty vcode passes
			// validation and is added to the form as given.
			if (true == needCapthcha && (vcode == null || vcode.equals("")))
				return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入验证码");
			listParams.add(new BasicNameValuePair("username", username));
			listParams.add(new BasicNameValuePair("password", password));
			listParams.add(new BasicNameValuePair("vcode", vcode));
		}

		// The token is checked only after validation, so bad input never triggers a token lookup.
		OAuthManager mOAuth = OAuthManager.getInstance(context);
		OAuthManager.ErrorCode errCode = mOAuth.checkToken(mOAuth.getLatestUsr());
		if (errCode != OAuthManager.ErrorCode.SUCCED) {
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
		}
		String token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token", token));

		try {
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams, "UTF-8"));
			httpClient.getParams()
					.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
							context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
					.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse httpResponse = httpClient.execute(httpRequst, httpContext);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "GBK");
				JSONObject object = new JSONObject(strResult);
				if (!object.getString("uniError").equals("0")) {
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, object.getString("msg"));
				} else {
					// The cached user info still holds the old school and authstate.
					UserManager.getInstance(context).clearMyUserInfo();
					// Unlike setAccountSchool, success reports a fixed message instead of the
					// server's msg.
					return setErrorCode(ErrorCode.SUCCEED, "认证成功!");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached on a non-200 status or any caught exception.
		return setErrorCode(ErrorCode.CONNECTED_FAILED, "网络连接失败");
	}

}
