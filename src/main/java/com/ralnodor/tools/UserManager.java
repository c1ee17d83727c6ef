/*
 * Manages user account data through a singleton that talks to a remote account service and a local
 * database. getMyUserInfo caches the signed-in user's profile in a static field and fills it
 * through loadUserInfoFromInternet. That method posts the OAuth access token, parses the returned
 * JSON and stores the profile through DatabaseHelper. Other methods fetch a school's hottest
 * accounts, look up or delete locally stored accounts, and post nickname, intro or head icon
 * changes. Every method records its outcome with the ErrorBase error code and message, so a null
 * or failed result is explained by the last recorded code.
 */
package com.ralnodor.tools;

import android.content.Context;

import com.ralnodor.boxbuy.R;
import com.ralnodor.db.AccountHelper;
import com.ralnodor.db.DatabaseHelper;
import com.ralnodor.db.UserInfoHelper;
import com.ralnodor.util.StreamTool;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results are reported both by return value and by setErrorCode or setErrorReturnWithNull. Callers
 * check for null or a non-SUCCEED code and then read the recorded message.
 */
public class UserManager extends ErrorBase {

	/**
	 * 用户基本信息结构体
	 */
	public static class UserBasicInfo implements Serializable {
		public String userid = null;
		public String nickname = null;
		public String classid = null;
		public String state = null;
		public String headiconid = null;
		public String schoolid = null;
		public String intro = null;
		/**
		 * Numeric fields start at -1. The basic ones are always overwritten by getInt on a
		 * successful load, so a -1 here means the object was never filled from a response.
		 */
		public int authstate = -1;

		public int value_follow = -1;
		public int value_fan = -1;
		public int value_item = -1;
		public int value_exp = -1;
		public int value_rank = -1;
		public int value_rank_t = -1;
		/**
		 * Stays null when the account's headiconid is "0", because the HeadIcon object is read
		 * only for other ids.
		 */
		public String hash = null;

	}

	/**
	 * 用户扩展信息结构体 继承自UserBasicInfo
	 */
	public static class UserExtendedInfo extends UserBasicInfo implements
			Serializable {
		/**
		 * These fields are filled only when the server response includes a non-null username.
		 * Otherwise the strings stay null and the counters stay -1.
		 */
		public String username = null;
		public String email = null;
		public String emailstate = null;
		public String phone = null;
		public String phonestate = null;
		public String lastlogintry = null;
		public String lastlogintime = null;
		public String lastloginip = null;
		public int value_newmsg = -1;
		public int value_msg_send = -1;
		public int value_msg_recv = -1;

		/**
		 * Copies every basic and extended field into the database row type.
		 * loadUserInfoFromInternet calls this just before insertUser, so fields never filled are
		 * stored as null or -1.
		 */
		UserInfoHelper.UserData toUserData() {
			UserInfoHelper.UserData item = new UserInfoHelper.UserData();
			item.username = this.username;
			item.emailstate = this.emailstate;
			item.userid = this.userid;
			item.nickname = this.nickname;
			item.classid = this.classid;
			item.state = this.state;
			item.headiconid = this.headiconid;
			item.schoolid = this.schoolid;
			item.intro = this.intro;
			item.authstate = this.authstate;
			item.value_follow = this.value_follow;
			item.value_fan = this.value_fan;
			item.value_item = this.value_item;
			item.value_exp = this.value_exp;
			item.value_rank = this.value_rank;
			item.value_rank_t = this.value_rank_t;
			item.hash = this.hash;
			item.username = this.username;
			item.email = this.email;
			item.emailstate = this.emailstate;
			item.phone = this.phone;
			item.phonestate = this.phonestate;
			item.lastlogintry = this.lastlogintry;
			item.lastlogintime = this.lastlogintime;
			item.lastloginip = this.lastloginip;
			item.value_newmsg = this.value_newmsg;
			item.value_msg_send = this.value_msg_send;
			item.value_msg_recv = this.value_msg_recv;
			return item;
		}

	}

	/**
	 * Static cache of the current user, shared by every caller whatever Context it passed. Only
	 * getMyUserInfo fills it and only clearMyUserInfo empties it. The profile setters below leave
	 * it stale until refreshMyUserInfo runs.
	 */
	private static UserExtendedInfo myUserExtendedInfo;

	/**
	 * The profile and setter endpoints use https, while the hottest-accounts list is fetched with
	 * a plain GET on its own URL.
	 */
	private static String GETUSERDATAURI = "https://v2.api.service.example/getUserData";
	
	private static String GET_ACCOUNTS_HOTTEST = "http://v2.api.service.example/getAccountsHottest";
	private static String SET_NICKNAME = "https://v2.api.service.example/setAccountNickname";
	private static String SET_INTRO = "https://v2.api.service.example/setAccountIntro";
	private static String SET_HEADICON = "https://v2.api.service.example/setAccountHeadicon";

	private Context context;
	private static UserManager instance = null;
	private UserManager() {

	}

	/**
	 * The instance is created once under the class lock. Later calls skip the lock after the first
	 * null check.
	 */
	public static UserManager getInstance(Context context) {
		if (instance == null) {
			synchronized (UserManager.class) {
				if (instance == null) {
					instance = new UserManager();
				}
			}
		}

		// Overwrites the shared context on every call, even when the instance already exists.
		// Later network and database calls use whichever Context was passed most recently.
		instance.context = context;

		return instance;
	}

	/**
	 * 返回当前用户 id
	 * 
	 * @return 成功->当前用户 userId, 失败->null
	 */
	public String getMyUserid() {
		// May trigger a blocking network load when the cache is empty, so this needs the same
		// threading care as loadUserInfoFromInternet.
		UserExtendedInfo info = getMyUserInfo();
		return info == null ? null : info.userid;
	}

	/**
	 * 获取当前用户信息 优先使用缓存，缓存为空则联网下载，使用缓冲代替频繁联网
	 * 
	 * @return 成功->当前用户信息结构体, 失败->null
	 */
	public UserExtendedInfo getMyUserInfo() {
		// A failed load leaves the cache null, so the next call retries the download. The error
		// code set by the load explains the null.
		if (myUserExtendedInfo == null) {
			myUserExtendedInfo = loadUserInfoFromInternet("me");
			if (myUserExtendedInfo == null)
				return null;
		}
		return myUserExtendedInfo;
	}

	public void clearMyUserInfo() {
		myUserExtendedInfo = null;
	}

	public UserExtendedInfo refreshMyUserInfo() {
		clearMyUserInfo();
		return getMyUserInfo();
	}

	/**
	 * Builds a form POST of userid plus access token and reads the Account object from the reply.
	 * Every successful fetch, including one for another user, is written into the local userinfo
	 * table. getMyUserInfo passes the literal "me" as the userid.
	 */
	public UserExtendedInfo loadUserInfoFromInternet(String userid) {
		UserExtendedInfo userExtendedInfo = new UserExtendedInfo();
		HttpPost httpRequst = new HttpPost(GETUSERDATAURI);
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("userid", userid));

		OAuthManager mOAuth = OAuthManager.getInstance(context);
		// The token is validated before any request is built. If validation fails, the method
		// returns null with the OAuthManager message, and no network call is made.
		OAuthManager.ErrorCode ec = mOAuth.checkToken(mOAuth.getLatestUsr());
		if (ec != OAuthManager.ErrorCode.SUCCED) {
			return (UserExtendedInfo) setErrorReturnWithNull(ErrorBase.ErrorCode.SPECIFY_BY_MSG,
					mOAuth.getErrMsg());
		}
		String access_token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token", access_token));

		try {
			/* 添加请求参数到请求对象 */
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams, "UTF-8"));
			/* 发送请求并等待响应 */
			HttpClient httpClient = new DefaultHttpClient();
			// Connect and socket read timeouts both come from integer resources, so changing them
			// in resources affects every request made this way.
			httpClient
					.getParams()
					.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							context.getResources().getInteger(
									R.integer.CONNECTION_TIMEOUT))
					.setParameter(CoreConnectionPNames.SO_TIMEOUT,
							context.getResources()
									.getInteger(R.integer.SO_TIMEOUT));
			HttpResponse httpResponse = httpClient.execute(httpRequst);
			// Any status other than 200 skips parsing and falls through to the CONNECTION_FAILED
			// result at the end.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				/* 读返回数据 */
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "GBK");
				// The reply is decoded as GBK, while the request form was encoded as UTF-8.
				JSONObject JSRoot = new JSONObject(strResult);
				// A missing or JSON-null Account yields null with a specific message instead of
				// CONNECTION_FAILED.
				if(JSRoot.isNull("Account")){
					return (UserExtendedInfo) setErrorReturnWithNull(
							ErrorBase.ErrorCode.SPECIFY_BY_MSG,
							"未知原因无法获取该用户的信息");
				}
				JSONObject JSPayLoad = JSRoot.getJSONObject("Account");
				userExtendedInfo.headiconid = JSPayLoad.getString("headiconid");
				userExtendedInfo.userid = JSPayLoad.getString("userid");
				userExtendedInfo.nickname = JSPayLoad.getString("nickname");
				// The server key is "class", stored in classid.
				userExtendedInfo.classid = JSPayLoad.getString("class");
				userExtendedInfo.state = JSPayLoad.getString("state");
				userExtendedInfo.intro = JSPayLoad.getString("intro");
				// getString and getInt throw JSONException when a key is missing. That exception
				// is caught below and reported as CONNECTION_FAILED, so a partial profile is never
				// returned.
				userExtendedInfo.authstate = JSPayLoad.getInt("authstate");
				userExtendedInfo.schoolid = JSPayLoad.getString("schoolid");
				userExtendedInfo.value_follow = JSPayLoad
						.getInt("value_follow");
				userExtendedInfo.value_fan = JSPayLoad.getInt("value_fan");
				userExtendedInfo.value_item = JSPayLoad.getInt("value_item");
				userExtendedInfo.value_exp = JSPayLoad.getInt("value_exp");
				userExtendedInfo.value_rank = JSPayLoad.getInt("value_rank");
				userExtendedInfo.value_rank_t = JSPayLoad
						.getInt("value_rank_t");
				// Only a non-"0" headiconid makes the root HeadIcon object required. For example,
				// headiconid "0" leaves hash null, while "15" requires HeadIcon.hash to be
				// present.
				if(!userExtendedInfo.headiconid.equals("0")){
					JSONObject headicon = JSRoot.getJSONObject("HeadIcon");
					userExtendedInfo.hash = headicon.getString("hash");
				}
					// 返回了 username 时，附带读取账户的其他信息
					if(!JSPayLoad.isNull("username")){
						userExtendedInfo.username = JSPayLoad.getString("username");
						userExtendedInfo.emailstate = JSPayLoad.getString("emailstate");
						// A JSON-null phone is stored as an empty string. The other extended keys
						// must be present once username is.
						if(!JSPayLoad.isNull("phone"))userExtendedInfo.phone = JSPayLoad.getString("phone");
						else userExtendedInfo.phone = "";
						userExtendedInfo.phonestate = JSPayLoad.getString("phonestate");
						userExtendedInfo.lastlogintry = JSPayLoad.getString("lastlogintry");
						userExtendedInfo.lastlogintime = JSPayLoad.getString("lastlogintime");
						userExtendedInfo.lastloginip = JSPayLoad.getString("lastloginip");
						userExtendedInfo.value_newmsg = JSPayLoad.getInt("value_newmsg");
						userExtendedInfo.value_msg_send = JSPayLoad.getInt("value_msg_send");
						userExtendedInfo.value_msg_recv = JSPayLoad.getInt("value_msg_recv");
					}
					
					//更新一下数据库中的 userinfo
					DatabaseHelper dh = DatabaseHelper.getInstance(context);
					// The database is updated before SUCCEED is recorded, so an exception thrown
					// here surfaces as a failure, not as a returned profile.
					dh.helperUserInfo.insertUser(userExtendedInfo.toUserData());
				
				setErrorCode(ErrorBase.ErrorCode.SUCCEED, null);
				return userExtendedInfo;
			}
		} catch (ClientProtocolException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			// ClientProtocolException and UnsupportedEncodingException are IOException subclasses,
			// so they must be caught before IOException. All four catches then end at the
			// CONNECTION_FAILED return below.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setErrorCode(ErrorBase.ErrorCode.CONNECTION_FAILED, "网络连接失败");
		return null;
	}

	/**
	 * Returns the hottest accounts for a school as basic-info objects holding only userid,
	 * nickname, headiconid and hash. All other fields keep their defaults.
	 */
	public ArrayList<UserBasicInfo> getActiveUsers(String schoolid) {
		ArrayList<UserBasicInfo> uArrayList = new ArrayList<UserBasicInfo>();
		// schoolid is placed into the query as given. For example, "12" gives
		// "?schoolid=12&json=true".
		String strParams = String.format("?schoolid=%s&json=true", schoolid);
		
		HttpGet httpRequst = new HttpGet(GET_ACCOUNTS_HOTTEST + strParams);
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			httpClient
					.getParams()
					.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							context.getResources().getInteger(
									R.integer.CONNECTION_TIMEOUT))
					.setParameter(CoreConnectionPNames.SO_TIMEOUT,
							context.getResources()
									.getInteger(R.integer.SO_TIMEOUT));
			HttpResponse httpResponse = httpClient.execute(httpRequst);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				/* 读返回数据 */
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "GBK");
				// The body must be a JSON array whose elements each carry an Account object and,
				// optionally, a HeadIcon object.
				JSONArray jsonArray = new JSONArray(strResult);
				for(int i = 0;i < jsonArray.length();i++){
					JSONObject j = jsonArray.getJSONObject(i);
					JSONObject Account = j.getJSONObject("Account");
					// null for a user with no head icon (headiconid "0")
					JSONObject HeadIcon = j.optJSONObject("HeadIcon");
					UserBasicInfo u = new UserBasicInfo();
					
					u.userid = Account.getString("userid");
					u.nickname = Account.getString("nickname");
					u.headiconid = Account.getString("headiconid");
					if(HeadIcon != null) u.hash = HeadIcon.getString("hash");
					
					uArrayList.add(u);
					
				}
				
				// An empty array returns null with EMPTY_DATA. Callers distinguish that case from
				// a network or parse failure, which returns null with CONNECTION_FAILED.
				if(uArrayList.size() == 0){
					setErrorCode(ErrorCode.EMPTY_DATA, "暂时没有热门格主");
					return null;
				}else{
					setErrorCode(ErrorCode.SUCCEED, "获取热门格主成功");
					return uArrayList;
				}
				
			}
		} catch (ClientProtocolException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setErrorCode(ErrorBase.ErrorCode.CONNECTION_FAILED, "网络连接失败");
		return null;
	}
	
	
	
	/**
	 * 从本地数据库获取相似的用户名
	 * 
	 * @param input
	 *            String 查询字符串
	 * @return ArrayList<String> 如果有结果则返回字符串列表，如果没有结果返回null
	 */
	public ArrayList<String> getSimilarUsername(String input) {
		// Reads only the local account table, with no network access. A null from
		// selectAccountLike passes straight through as null. Otherwise the usernames are returned
		// in the order the helper gave them.
		ArrayList<String> ret = null;
		DatabaseHelper myDBHelper = DatabaseHelper.getInstance(context);
		ArrayList<AccountHelper.AccountData> tmpret = myDBHelper.helperAccount
				.selectAccountLike(input);
		if (tmpret == null)
			return null;
		ret = new ArrayList<String>();
		for (int i = 0; i < tmpret.size(); i++) {
			ret.add(tmpret.get(i).username);
		}
		return ret;

	}

	/**
	 * Removes the username from both the account table and the userinfo table, then always reports
	 * SUCCEED. The cached current-user profile is not cleared here.
	 */
	public ErrorCode deleteUserInfo(String username) {
		DatabaseHelper myDBHelper = DatabaseHelper.getInstance(context);
		myDBHelper.helperAccount.deleteAccount(username);
		myDBHelper.helperUserInfo.deleteUserByUserName(username);
		return setErrorCode(ErrorCode.SUCCEED, "成功移除用户记录：" + username);
	}
	
	/**
	 * Validates the input, checks the token, and posts nickname plus access_token as a form.
	 * Success requires HTTP 200 and a uniError of "0". Any other uniError returns the server's msg
	 * with SPECIFY_BY_MSG. The cached profile is not updated, so refreshMyUserInfo must run before
	 * getMyUserInfo shows the new nickname.
	 */
	public ErrorCode setAccountNickname(String nickname){
		if(nickname == null || nickname.equals("")){
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入昵称");
		}
		
		//生成请求参数
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("nickname", nickname));

		OAuthManager mOAuth = OAuthManager.getInstance(context);
		OAuthManager.ErrorCode ec = mOAuth.checkToken(mOAuth.getLatestUsr());
		if (ec != OAuthManager.ErrorCode.SUCCED) {
			return setErrorCode(ErrorBase.ErrorCode.SPECIFY_BY_MSG,
					mOAuth.getErrMsg());
		}
		String access_token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token", access_token));
		// URLEncodedUtils percent-encodes each value as UTF-8. The resulting string is plain
		// ASCII, such as "nickname=A%20B&access_token=...", so getBytes gives the same bytes under
		// any default charset.
		String strParams = URLEncodedUtils.format(listParams, "UTF-8");
		
		//发送请求
		try {
			URL url = new URL(SET_NICKNAME);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			// Only the connect timeout is taken from resources. The read timeout is left at the
			// connection's default.
			conn.setConnectTimeout(context.getResources().getInteger(
					R.integer.CONNECTION_TIMEOUT));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			// The body is written after connect(). getResponseCode then sends the request and
			// blocks for the reply.
			conn.getOutputStream().write(strParams.toString().getBytes());
			
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()){
				String strResult = StreamTool.readInputStream(
						conn.getInputStream(), "GBK");

				// JSON的解析过程
				JSONObject retransfer = new JSONObject(strResult);

				// uniError is read as a string and compared with "0". A missing key throws
				// JSONException, which is caught below.
				String error = retransfer.getString("uniError");
				if(!error.equals("0")){
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, retransfer.getString("msg"));
				}
				
				return setErrorCode(ErrorCode.SUCCEED, "成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
	}

	/**
	 * Follows the same request, token and uniError flow as setAccountNickname, but sends the value
	 * under the "intro" key to the intro endpoint.
	 */
	public ErrorCode setAccountIntro(String intro) {
		if(intro == null || intro.equals("")){
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入签名");
		}
		
		//生成请求参数
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("intro", intro));

		OAuthManager mOAuth = OAuthManager.getInstance(context);
		OAuthManager.ErrorCode ec = mOAuth.checkToken(mOAuth.getLatestUsr());
		if (ec != OAuthManager.ErrorCode.SUCCED) {
			return setErrorCode(ErrorBase.ErrorCode.SPECIFY_BY_MSG,
					mOAuth.getErrMsg());
		}
		String access_token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token", access_token));
		// Builds the same UTF-8, ASCII-only form body as in setAccountNickname, with intro in
		// place of nickname.
		String strParams = URLEncodedUtils.format(listParams, "UTF-8");
		
		//发送请求
		try {
			URL url = new URL(SET_INTRO);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setConnectTimeout(context.getResources().getInteger(
					R.integer.CONNECTION_TIMEOUT));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			conn.getOutputStream().write(strParams.toString().getBytes());
			
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()){
				String strResult = StreamTool.readInputStream(
						conn.getInputStream(), "GBK");

				// JSON的解析过程
				JSONObject retransfer = new JSONObject(strResult);

				// A uniError other than "0" returns the server-supplied msg unchanged.
				String error = retransfer.getString("uniError");
				if(!error.equals("0")){
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, retransfer.getString("msg"));
				}
				
				return setErrorCode(ErrorCode.SUCCEED, "成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
	}

	/**
	 * Sends the given string as "headiconid" to the head-icon endpoint, with the same token check
	 * and uniError handling as the other setters. Like them, it leaves the cached profile and its
	 * hash unchanged until refreshMyUserInfo.
	 */
	public ErrorCode setAccountHeadicon(String headicon) {
		if(headicon == null || headicon.equals("")){
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入昵称");
		}
		
		//生成请求参数
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("headiconid", headicon));

		OAuthManager mOAuth = OAuthManager.getInstance(context);
		OAuthManager.ErrorCode ec = mOAuth.checkToken(mOAuth.getLatestUsr());
		if (ec != OAuthManager.ErrorCode.SUCCED) {
			return setErrorCode(ErrorBase.ErrorCode.SPECIFY_BY_MSG,
					mOAuth.getErrMsg());
		}
		String access_token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token", access_token));
		String strParams = URLEncodedUtils.format(listParams, "UTF-8");
		
		//发送请求
		try {
			URL url = new URL(SET_HEADICON);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setConnectTimeout(context.getResources().getInteger(
					R.integer.CONNECTION_TIMEOUT));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			conn.getOutputStream().write(strParams.toString().getBytes());
			
			// A non-200 status is not parsed. It falls through to the CONNECTION_FAILED return,
			// just as a thrown exception does.
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()){
				String strResult = StreamTool.readInputStream(
						conn.getInputStream(), "GBK");

				// JSON的解析过程
				JSONObject retransfer = new JSONObject(strResult);

				String error = retransfer.getString("uniError");
				if(!error.equals("0")){
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, retransfer.getString("msg"));
				}
				
				return setErrorCode(ErrorCode.SUCCEED, "成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached both after any caught exception and after a non-200 response, so callers cannot
		// tell those two cases apart from the code.
		return setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
	}
}
