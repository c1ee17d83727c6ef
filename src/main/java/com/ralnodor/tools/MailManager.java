/*
 * Wraps the marketplace messaging web API: sending a message, paging through message lists and
 * conversation partners, and searching accounts by nickname. Every public request method follows
 * the same sequence: validate its arguments, build form parameters, get a fresh access token from
 * OAuthManager, POST with timeouts taken from resources, decode the GBK response as JSON, and fill
 * a caller-supplied list. Each method returns an ErrorCode and also stores it, with an optional
 * message, in the shared singleton's fields. Callers therefore read getErrorCode or getErrorMsg
 * straight after the call, before any other request overwrites them. All requests run
 * synchronously on the calling thread.
 */
package com.ralnodor.tools;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralnodor.boxbuy.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailManager{
	/**
	 * Lazily created by getInstance and shared by every caller for the life of the process.
	 */
	private static MailManager instance = null;
	/**
	 * Each endpoint takes a form-encoded POST that always carries an access_token parameter, added
	 * last after the token check succeeds.
	 */
	private static String SENDMESSAGEURI = "https://v2.api.market.example/sendMessage";
	private static String GET_INBOX_MESSAGE_LIST_URI = "https://v2.api.market.example/getMessagesList";
	private static String GET_NEWEST_WITH_DETAIL_URI = "https://v2.api.market.example/getNewestMessagesWithDetail";
	private static String GET_MESSAGE_LIST_WITH_DETAIL_BETWEEN = "https://v2.api.market.example/getMessagesListWithDetailBetween";
	private static String GET_ACCOUNT_LIST_WITH_NEWEST_DETAIL = "https://v2.api.market.example/getAccountsListWithNewestMessageDetail";
	private static String SEARCH_ACCOUNT_BY_NICKNAME = "https://v2.api.market.example/searchAccountByNicknameLike";
	
	/**
	 * Replaced on every getInstance call, so resources and OAuthManager lookups use the context
	 * most recently passed in.
	 */
	private Context context;
	/**
	 * Outcome of the most recent request method; stays null until the first call, so getErrorMsg
	 * returns null at that point.
	 */
	private ErrorCode errorCode;
	private String strErrMsg;//本类中出现此错误的时候，让getErrorMsg返回次消息字符串，并忽略errorCode错误代码指代的错误消息，便于传输OAuthManager的getErrMsg()获得的错误消息
	/**
	 * SPECIFY_BY_MSG means the text is in strErrMsg rather than implied by the code; END_OF_DATA
	 * signals paging past the last item, not a failure.
	 */
	public enum ErrorCode{
		SUCCEED,
		INVALID_TOKEN,
		EMPTY_TITLE,
		EMPTY_CONTENT,
		EMPTY_TARGET,
		CONNECTED_FAILED,
		INVALID_PLACE,
		EMPTY_ARRAY_LIST,
		END_OF_DATA,
		SPECIFY_BY_MSG,
		INVALID_PAGE,
		INVALID_PERPAGE,
		INVALID_USERID,
		UNKNOWN,
		INVALID_NICKNAME
	}

	private MailManager(){

	}

	/**
	 * Double-checked locking ensures only one instance is created, but the context assignment
	 * below happens outside the lock on every call.
	 */
	public static MailManager getInstance(Context context){
		if(instance == null){
			synchronized(MailManager.class){
				if(instance == null){
					instance = new MailManager();
				}
			}
		}
		// Done on every call, not just at creation, so a later caller's context replaces an
		// earlier one.
		instance.context = context;
		return instance;
	}

	public ErrorCode getErrorCode(){
		return errorCode;
	}

	/**
	 * A stored message always wins, so SPECIFY_BY_MSG and the paging codes report the text given
	 * to setErrorCode. Codes without a branch here, such as INVALID_PAGE or INVALID_NICKNAME, are
	 * only set in this class together with a message.
	 */
	public String getErrorMsg(){
		if(strErrMsg != null){
			return strErrMsg;
		}else if(errorCode == ErrorCode.SUCCEED){
			return "成功";
		}else if(errorCode == ErrorCode.INVALID_TOKEN){
			return "账户验证失败，请重新登录";
		}else if(errorCode == ErrorCode.EMPTY_TITLE){
			return "标题不能为空";
		}else if(errorCode == ErrorCode.EMPTY_CONTENT){
			return "内容不能为空";
		}else if(errorCode == ErrorCode.EMPTY_TARGET){
			return "收件人不能为空";
		}else if(errorCode == ErrorCode.UNKNOWN){
			return "未知原因请重试";
		}else if(errorCode == ErrorCode.INVALID_PLACE){
			return "收/发件箱选择不正确";
		}else if(errorCode == ErrorCode.CONNECTED_FAILED){
			return "连接失败，请检查网络";
		}else if(errorCode == ErrorCode.EMPTY_ARRAY_LIST){
			return "返回的ARRAYLIST未指定";
		}else if(errorCode == ErrorCode.END_OF_DATA){
			return "没有更多消息了";
		}else{
			// Reached only for a code with no text of its own when no message was stored.
			return null;
		}
	}

	/**
	 * Sets both fields together, so a success (passed null) clears any message left from an
	 * earlier failure. It returns the code so callers can write return setErrorCode(...).
	 */
	private ErrorCode setErrorCode(ErrorCode error, String msg){
		strErrMsg = msg;
		errorCode = error;
		return errorCode;
	}

	/**
	 * Needs either a userid or a non-empty username; both are sent when both are given. An empty
	 * reply, a non-200 status and every caught exception all end as CONNECTED_FAILED.
	 */
	public ErrorCode sendMessage(@Nullable String userid,@Nullable String username,@Nullable String title,@NonNull String content){
		// The target test comes before the content test, so a call missing both reports
		// EMPTY_TARGET.
		if(userid == null && (username == null || username.equals(""))){
			return setErrorCode(ErrorCode.EMPTY_TARGET, null);
		}else if(content == null || content.equals("")){
			return setErrorCode(ErrorCode.EMPTY_CONTENT, null);
		}

		HttpPost httpRequst = new HttpPost(SENDMESSAGEURI);
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		if(userid != null){
			listParams.add(new BasicNameValuePair("userid",userid));
		}
		if(username != null){
			listParams.add(new BasicNameValuePair("username",username));
		}
		// A null title is sent as an empty string, so the title parameter is always present.
		if(title == null){
			title = "";
		}
		listParams.add(new BasicNameValuePair("title",title));
		listParams.add(new BasicNameValuePair("content",content));

		OAuthManager mOAuth = OAuthManager.getInstance(context);
		// The token is checked only after validation passes, so argument errors never touch
		// OAuthManager; on a token failure OAuthManager's own message is passed through with
		// SPECIFY_BY_MSG.
		OAuthManager.ErrorCode tokenResult = mOAuth.checkToken(mOAuth.getLatestUsr());
		if(tokenResult != OAuthManager.ErrorCode.SUCCED){
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG,mOAuth.getErrMsg());
		}
		String token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token",token));

		try{
			// The request body is encoded as UTF-8, while the response below is decoded as GBK.
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams,HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			// Both timeouts come from integer resources, which is why a valid context must have
			// been supplied to getInstance.
			httpClient.getParams()
				.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
				.setParameter(HttpConnectionParams.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));

			HttpResponse httpResponse = httpClient.execute(httpRequst);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				// Only a 200 response is parsed; any other status skips this block and falls
				// through to CONNECTED_FAILED.
				String strResult = EntityUtils.toString(httpResponse.getEntity(),"GBK");
				JSONObject jsonObject = new JSONObject(strResult);
				// Here err is read as an int; any nonzero value maps to UNKNOWN with no server
				// message kept.
				if(jsonObject.getInt("err") == 0){
					return setErrorCode(ErrorCode.SUCCEED, null);
				}else{
					return setErrorCode(ErrorCode.UNKNOWN, null);
				}
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch (UnsupportedEncodingException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}catch(JSONException e){
			e.printStackTrace();
		}

		// Reached after any caught exception or a non-200 status, so a malformed JSON reply is
		// reported the same way as a network failure.
		return setErrorCode(ErrorCode.CONNECTED_FAILED, null);
	}

	/**
	 * A non-static inner class, so instances are built only through a MailManager; fields left out
	 * by a request stay null, with readState 0.
	 */
	public class MessageData{
		public String title;
		public String receiverNickname;
		public String senderNickname;
		public String addtime;
		public String content;
		public int readState;
		/**
		 * Takes the sender before the receiver, unlike the field order; getMessagesList and
		 * getNewestMessagesWithDetail both rely on this argument order.
		 */
		MessageData(String title, String senderNickname, String receiverNickname, String addtime, String content, int readState){
			this.title = title;
			this.receiverNickname = receiverNickname;
			this.senderNickname = senderNickname;
			this.addtime = addtime;
			this.content = content;
			this.readState = readState;
		}

	}

	/**
	 * Appends to list without clearing it, so calling repeatedly with successive ranges
	 * accumulates results. Each entry carries only title and sender nickname.
	 */
	public ErrorCode getMessagesList(@NonNull ArrayList<MessageData> list, @Nullable String place, @Nullable int from, @Nullable int to){
		// place must be exactly "inbox" or "outbox" (case-sensitive, null rejected); the range
		// check then rejects, for example, from=5, to=3 as UNKNOWN, while from=to is allowed.
		if(!"inbox".equals(place) && !"outbox".equals(place)){
			return setErrorCode(ErrorCode.INVALID_PLACE, null);
		}else if(from < 0 || from > to){
			return setErrorCode(ErrorCode.UNKNOWN, null);
		}

		// The same endpoint serves both boxes; the box is chosen only by the place parameter.
		HttpPost httpRequst = new HttpPost(GET_INBOX_MESSAGE_LIST_URI);
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("place",place));
		listParams.add(new BasicNameValuePair("from",Integer.toString(from)));
		listParams.add(new BasicNameValuePair("to",Integer.toString(to)));

		OAuthManager mOAuth = OAuthManager.getInstance(context);
		OAuthManager.ErrorCode tokenResult = mOAuth.checkToken(mOAuth.getLatestUsr());
		if(tokenResult != OAuthManager.ErrorCode.SUCCED){
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG,mOAuth.getErrMsg());
		}
		String token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token",token));

		try{
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams,HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams()
				.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
				.setParameter(HttpConnectionParams.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));

			HttpResponse httpResponse = httpClient.execute(httpRequst);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String strResult = EntityUtils.toString(httpResponse.getEntity(),"GBK");
				JSONArray jsonArray = new JSONArray(strResult);
				JSONObject jsonObject;
				JSONObject message;
				JSONObject sender;
				// Expects a bare JSON array whose items each hold "Message" and "Sender" objects.
				// If a later item is missing a key, items already appended stay in the list and
				// the call still reports CONNECTED_FAILED.
				for(int i=0; i < jsonArray.length(); i++){
					jsonObject = jsonArray.getJSONObject(i);
					message = jsonObject.getJSONObject("Message");
					sender = jsonObject.getJSONObject("Sender");
					list.add(new MessageData(message.getString("title"),sender.getString("nickname"),null,null,null,0));
				}
				return setErrorCode(ErrorCode.SUCCEED, null);
			}
		}catch(ClientProtocolException e){

		}catch (UnsupportedEncodingException e) {  
		} catch (IOException e) {  
			e.printStackTrace();  
		}catch(JSONException e){
			e.printStackTrace();
		}
		return setErrorCode(ErrorCode.CONNECTED_FAILED, null);
	}

	/**
	 * Also appends without clearing and fills every MessageData field. The reply is an object with
	 * "total" and a "messages" array.
	 */
	public ErrorCode getNewestMessagesWithDetail(@NonNull ArrayList<MessageData> list,@Nullable int from,@Nullable int to){
		// The null check matters here because list is used only after the network call; the other
		// list methods check their container before doing any work.
		if(list == null){
			return setErrorCode(ErrorCode.EMPTY_ARRAY_LIST, null);
		}else if(from < 0 || from > to){
			return setErrorCode(ErrorCode.UNKNOWN, null);
		}

		HttpPost httpRequst = new HttpPost(GET_NEWEST_WITH_DETAIL_URI);
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("from",Integer.toString(from)));
		listParams.add(new BasicNameValuePair("to",Integer.toString(to)));

		OAuthManager mOAuth = OAuthManager.getInstance(context);
		OAuthManager.ErrorCode tokenResult = mOAuth.checkToken(mOAuth.getLatestUsr());
		if(tokenResult != OAuthManager.ErrorCode.SUCCED){
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG,mOAuth.getErrMsg());
		}
		String token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token",token));

		try{
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams,HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams()
				.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
				.setParameter(HttpConnectionParams.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));

			HttpResponse httpResponse = httpClient.execute(httpRequst);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String strResult = EntityUtils.toString(httpResponse.getEntity(),"GBK");
				JSONObject jsonObject = new JSONObject(strResult);
				// With total=20, from=21 yields END_OF_DATA, but from=20 still parses whatever the
				// server returned, which may be an empty array.
				if(from > jsonObject.getInt("total")){
					return setErrorCode(ErrorCode.END_OF_DATA, null);
				}
				JSONObject message;
				JSONObject sender;
				JSONObject receiver;
				JSONObject jsonObjectData;
				JSONArray jsonArray = jsonObject.getJSONArray("messages");
				for(int i=0; i<jsonArray.length(); i++){
					jsonObjectData = jsonArray.getJSONObject(i);
					message = jsonObjectData.getJSONObject("Message");
					sender = jsonObjectData.getJSONObject("Sender");
					// The receiver key is read exactly as "Recevier"; if it does not match the
					// reply, getJSONObject throws and the call ends as CONNECTED_FAILED.
					receiver = jsonObjectData.getJSONObject("Recevier");
					list.add(new MessageData(
								message.getString("title"),
								sender.getString("nickname"),
								receiver.getString("nickname"),
								message.getString("addtime"),
								message.getString("content"),
								message.getInt("readstate")
								));
				}

				return setErrorCode(ErrorCode.SUCCEED, null);

			}
		}catch(ClientProtocolException e){
		}catch (UnsupportedEncodingException e) {  
		} catch (IOException e) {  
			e.printStackTrace();  
		}catch(JSONException e){
			e.printStackTrace();
		}
		return setErrorCode(ErrorCode.CONNECTED_FAILED, null);
	}

	/**
	 * Plain holder filled from one "Message" object; the ints stay at -1 and the strings at null
	 * until a successful parse sets them.
	 */
	public static class MessageDataBetween{
		public String msgid = null;
		public String sender = null;
		public String receiver = null;
		public String title = null;
		public String content = null;
		public int statussend = -1;
		public int statusrecv = -1;
		public int readstate = -1;
		public String addtime = null;
	}

	/**
	 * 返回指定页码，每页最数量的消息记录
	 *
	 * @param arrayList 容纳结果的容器
	 * @param page 页码
	 * @param perpage 每页数量
	 * @param userid 用户名
	 *
	 * @return 成功或失败的情况码
	 */
	public ErrorCode getMessagesListWithDetailBetween(@NonNull ArrayList<MessageDataBetween> arrayList, @Nullable int page, @Nullable int perpage, @Nullable String userid){
		// Checks run in a fixed order (page, perpage, userid, container), and each returns its own
		// code plus a message for getErrorMsg.
		if(page <= 0){
			return setErrorCode(ErrorCode.INVALID_PAGE, "请求的页码不合法");
		}else if(perpage <= 0){
			return setErrorCode(ErrorCode.INVALID_PERPAGE, "请求的每页码不合法");
		}else if(userid == null){
			return setErrorCode(ErrorCode.INVALID_USERID, "请求的用户名不合法");
		}else if(arrayList == null){
			return setErrorCode(ErrorCode.EMPTY_ARRAY_LIST, "列表容器不能为空");
		}

		// Clearing happens before the token check, so a token or network failure leaves the
		// caller's list empty rather than stale.
		arrayList.clear();

		HttpPost httpRequst = new HttpPost(GET_MESSAGE_LIST_WITH_DETAIL_BETWEEN);
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("page",Integer.toString(page)));
		listParams.add(new BasicNameValuePair("perpage",Integer.toString(perpage)));
		listParams.add(new BasicNameValuePair("userid",userid));

		OAuthManager mOAuth = OAuthManager.getInstance(context);
		OAuthManager.ErrorCode tokenResult = mOAuth.checkToken(mOAuth.getLatestUsr());
		if(tokenResult != OAuthManager.ErrorCode.SUCCED){
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG,mOAuth.getErrMsg());
		}
		String token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token",token));

		try{
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams,HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams()
				.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
				.setParameter(HttpConnectionParams.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));

			HttpResponse httpResponse = httpClient.execute(httpRequst);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String strResult = EntityUtils.toString(httpResponse.getEntity(),"GBK");
				JSONObject jsonObject = new JSONObject(strResult);
				// err is compared as the string "0"; on any other value the server's "msg" becomes
				// the reported message.
				if(!jsonObject.getString("err").equals("0")){
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, jsonObject.getString("msg"));
				}

				JSONArray datas =  jsonObject.getJSONObject("result").getJSONArray("data");
				for(int i=0; i<datas.length(); i++){
					MessageDataBetween data = new MessageDataBetween();
					JSONObject message = datas.getJSONObject(i).getJSONObject("Message");
					data.msgid = message.getString("msgid");
					data.sender = message.getString("sender");
					// Like the other keys, "recevier" must match the reply exactly, or the whole
					// page fails as CONNECTED_FAILED.
					data.receiver = message.getString("recevier");
					data.title = message.getString("title");
					data.content = message.getString("content");
					data.statusrecv = message.getInt("statusrecv");
					data.statussend = message.getInt("statussend");
					data.readstate = message.getInt("readstate");
					data.addtime = message.getString("addtime");
					arrayList.add(data);
				}

				return setErrorCode(ErrorCode.SUCCEED, null);
			}
		}catch(ClientProtocolException e){
		}catch (UnsupportedEncodingException e) {  
		} catch (IOException e) {  
			e.printStackTrace();  
		}catch(JSONException e){
			e.printStackTrace();
		}

		return setErrorCode(ErrorCode.CONNECTED_FAILED, null);
	}

	/**
	 * One row per conversation partner, describing the other party relative to the logged-in user,
	 * plus the newest message and an unread flag.
	 */
	public static class MeassageListBetween{
		public String msgid = null;
		public String title = null;
		public String content = null;
		public String senderid = null;
		public String receiverid = null;
		public String oppositeNickname = null;
		public String oppositeUserid = null;
		public String oppositeHeadiconid = null;
		public String oppositeHeadIconHash = null;
		public String addtime = null;
		public boolean hasNew = false;
	}

	/**
	 * Clears the list before the token check. On success it holds up to one page of conversations;
	 * an empty page reports END_OF_DATA instead of SUCCEED.
	 */
	public ErrorCode getAccountsListWithNewestMessageDetail(@NonNull ArrayList<MeassageListBetween> arrayList, @Nullable int page, @Nullable int perpage){
		if(page <= 0){
			return setErrorCode(ErrorCode.INVALID_PAGE, "请求的页码不合法");
		}else if(perpage <= 0){
			return setErrorCode(ErrorCode.INVALID_PERPAGE, "请求的每页码不合法");
		}else if(arrayList == null){
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "列表容器不能为空");
		}

		arrayList.clear();

		HttpPost httpRequst = new HttpPost(GET_ACCOUNT_LIST_WITH_NEWEST_DETAIL);
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("page",Integer.toString(page)));
		listParams.add(new BasicNameValuePair("perpage",Integer.toString(perpage)));

		OAuthManager mOAuth = OAuthManager.getInstance(context);
		OAuthManager.ErrorCode tokenResult = mOAuth.checkToken(mOAuth.getLatestUsr());
		if(tokenResult != OAuthManager.ErrorCode.SUCCED){
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG,mOAuth.getErrMsg());
		}
		String token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token",token));

		try{
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams,HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams()
				.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
				.setParameter(HttpConnectionParams.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));

			HttpResponse httpResponse = httpClient.execute(httpRequst);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String strResult = EntityUtils.toString(httpResponse.getEntity(),"GBK");
				JSONObject jsonObject = new JSONObject(strResult);
				if(!jsonObject.getString("err").equals("0")){
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, jsonObject.getString("msg"));
				}
				JSONObject result = jsonObject.getJSONObject("result");
				JSONArray datas = result.getJSONArray("data");
				// The caller's own userid is read from the top level of the reply, not from
				// "result".
				String userid = jsonObject.getString("userid");
				// END_OF_DATA is returned with a message, so getErrorMsg shows that text rather
				// than the fixed END_OF_DATA string.
				if(datas.length() == 0){
					return setErrorCode(ErrorCode.END_OF_DATA, "没有更多数据了");
				}
				
				JSONObject obj;
				for(int i=0; i<datas.length(); i++){
					obj = datas.getJSONObject(i);
					MeassageListBetween item = new MeassageListBetween();
					JSONObject message = obj.getJSONObject("Message");
					JSONObject sender = obj.getJSONObject("Sender");
					JSONObject receiver = obj.getJSONObject("Recevier");
					JSONObject senderHeadIcon = obj.getJSONObject("SenderHeadIcon");
					JSONObject receiverHeadIcon = obj.getJSONObject("RecevierHeadIcon");
					JSONObject extend = obj.getJSONObject("Extend");

					item.senderid = sender.getString("userid");
					item.receiverid = receiver.getString("userid"); 

					// Chooses the other party: with userid "7", a sender "3" and a receiver "7"
					// means the opposite side is the sender "3", with the icon from
					// SenderHeadIcon. Otherwise the receiver is used, including when the user sent
					// the message.
					JSONObject jsonObjectOpposite = userid.equals(item.receiverid)?sender:receiver;
					JSONObject jsonObjectOppositeHead = userid.equals(item.receiverid)?senderHeadIcon:receiverHeadIcon;

					item.oppositeHeadiconid = jsonObjectOpposite.getString("headiconid");
					item.oppositeNickname = jsonObjectOpposite.getString("nickname");
					item.oppositeUserid = jsonObjectOpposite.getString("userid");
					item.oppositeHeadIconHash = jsonObjectOppositeHead.getString("hash");

					item.content = message.getString("content");
					item.title = message.getString("title");
					item.msgid = message.getString("msgid");
					item.addtime = message.getString("addtime");
					// Taken from "Extend" rather than "Message"; a missing or non-boolean value
					// throws and fails the whole page.
					item.hasNew = extend.getBoolean("hasNew");
					arrayList.add(item);
				}
				return setErrorCode(ErrorCode.SUCCEED,null);
			}
		}catch(ClientProtocolException e){
		}catch (UnsupportedEncodingException e) {  
		} catch (IOException e) {  
			e.printStackTrace();  
		}catch(JSONException e){
			e.printStackTrace();
		}

		return setErrorCode(ErrorCode.CONNECTED_FAILED, null);
	}

	/**
	 * Minimal account data for search results; hash comes from the HeadIcon object, the other
	 * three from Account.
	 */
	public static class MiniUserInfo{
		public String userid = null;
		public String nickname = null;
		public String headIconId = null;
		public String hash = null;
	}

	/**
	 * Fills two lists: arrayListBest with at most one exact match and arrayListSimilar with the
	 * page of similar nicknames. Container checks come first, then page, perpage and nickname.
	 */
	public ErrorCode searchAccount(@NonNull ArrayList<MiniUserInfo> arrayListBest,
								   @NonNull ArrayList<MiniUserInfo> arrayListSimilar,
								   @NonNull String nickname,
								   @Nullable int page,
								   @Nullable int perpage){
		if(arrayListBest == null){
			return setErrorCode(ErrorCode.EMPTY_ARRAY_LIST, "列表容器不能为空");
		}else if(arrayListSimilar == null){
			return setErrorCode(ErrorCode.EMPTY_ARRAY_LIST, "列表容器不能为空");
		}else if(page <= 0){
			return setErrorCode(ErrorCode.INVALID_PAGE, "请求的页码不合法");
		}else if(perpage <= 0){
			return setErrorCode(ErrorCode.INVALID_PERPAGE, "请求的每页码不合法");
		}else if(nickname == null || nickname.equals("")){
			return setErrorCode(ErrorCode.INVALID_NICKNAME, "请输入要查找的用户");
		}

		// Both lists are emptied before any network work, so after any failure they are empty, and
		// on success arrayListBest may stay empty.
		arrayListBest.clear();
		arrayListSimilar.clear();

		HttpPost httpRequst = new HttpPost(SEARCH_ACCOUNT_BY_NICKNAME);
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("page",Integer.toString(page)));
		listParams.add(new BasicNameValuePair("perpage",Integer.toString(perpage)));
		listParams.add(new BasicNameValuePair("nickname",nickname));

		OAuthManager mOAuth = OAuthManager.getInstance(context);
		OAuthManager.ErrorCode tokenResult = mOAuth.checkToken(mOAuth.getLatestUsr());
		if(tokenResult != OAuthManager.ErrorCode.SUCCED){
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG,mOAuth.getErrMsg());
		}
		String token = mOAuth.getLatestUsr().accessToken;
		listParams.add(new BasicNameValuePair("access_token",token));

		try{
			httpRequst.setEntity(new UrlEncodedFormEntity(listParams,HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams()
				.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
				.setParameter(HttpConnectionParams.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));

			HttpResponse httpResponse = httpClient.execute(httpRequst);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String strResult = EntityUtils.toString(httpResponse.getEntity(),"GBK");
				JSONObject jsonObject = new JSONObject(strResult);
				// This endpoint reports errors under "uniError", not "err", still compared as the
				// string "0".
				if(!jsonObject.getString("uniError").equals("0")){
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, jsonObject.getString("msg"));
				}
				JSONArray result = jsonObject.getJSONArray("result");
				JSONObject obj;
				//如果有最匹配的就填充arrayListBest，否则不填充，它会保持为空
				String content = jsonObject.getString("best_match");
				// best_match is read as text; the literal "[]" means no best match, and anything
				// else is parsed again as an object with Account and HeadIcon.
				if(content != null && !content.equals("[]")){
					JSONObject best_match = new JSONObject(content);
					MiniUserInfo userInfoBest = new MiniUserInfo();
					JSONObject account = best_match.getJSONObject("Account");
					JSONObject headIcon = best_match.getJSONObject("HeadIcon");
					userInfoBest.nickname = account.getString("nickname");
					userInfoBest.userid = account.getString("userid");
					userInfoBest.headIconId = account.getString("headiconid");
					userInfoBest.hash = headIcon.getString("hash");
					arrayListBest.add(userInfoBest);
				}

				//填充arrayListSimilar，同时提取出Accounts表中的昵称字符串
				for(int i=0; i<result.length(); i++){
					MiniUserInfo userInfo = new MiniUserInfo();
					obj = result.getJSONObject(i);
					JSONObject account = obj.getJSONObject("Account");
					JSONObject headIcon = obj.getJSONObject("HeadIcon");
					userInfo.nickname = account.getString("nickname");
					userInfo.userid = account.getString("userid");
					userInfo.headIconId = account.getString("headiconid");
					userInfo.hash = headIcon.getString("hash");
					arrayListSimilar.add(userInfo);
				}

				return setErrorCode(ErrorCode.SUCCEED, null);
			}
		}catch(ClientProtocolException e){
		}catch (UnsupportedEncodingException e) {  
		} catch (IOException e) {  
			e.printStackTrace();  
		}catch(JSONException e){
			e.printStackTrace();
		}

		// Unlike the other methods, a message is stored with this failure, so getErrorMsg returns
		// that text instead of the generic CONNECTED_FAILED one.
		return setErrorCode(ErrorCode.CONNECTED_FAILED, "网络连接失败");
	}

}
