/*
 * Wraps five follow-related HTTP endpoints: the follow list, the fan list, the follow-state check,
 * follow and unfollow. Every public method works the same way. It rejects a null userid, checks
 * the latest user's access token through OAuthManager, form-encodes the parameters and POSTs them.
 * It then accepts the JSON reply only when its "uniError" field equals "0". Success values are
 * returned directly, while failure detail is stored through setErrorCode from ErrorBase, so after
 * a null result callers must read that stored code. All calls share one instance and its context,
 * which getInstance replaces on every call.
 */
package com.ralnodor.tools;

import android.content.Context;

import com.ralnodor.boxbuy.R;
import com.ralnodor.util.StreamTool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户关注
 */
public class FollowManager extends ErrorBase{

    /**
     * Each endpoint receives a form-encoded POST body holding "userid" and "access_token", plus
     * "page" and "perpage" for the two list endpoints.
     */
    private static final String GET_FOLLOW_LIST = "https://v2.api.sample-shop.example/getFollowList";
    private static final String GET_FANS_LIST = "https://v2.api.sample-shop.example/getFanList";
    private static final String CHECK_FOLLOW = "https://v2.api.sample-shop.example/checkFollow";
    private static final String SET_FOLLOW = "https://v2.api.sample-shop.example/setFollow";
    private static final String UNSET_FOLLOW = "https://v2.api.sample-shop.example/unsetFollow";

    /**
     * 关注列表和粉丝列表的输出结构
     */
    public static class FollowFansInfo {
        /**
         * Filled by getFollowList and getFansList from three objects in each result entry:
         * "Follow" supplies userid, followedid and addtime.
         */
        public String userid;
        public String followedid;
        public String addtime;
        /**
         * Taken from the Account object's "intro" key, not from a key named "content".
         */
        public String content;
        public String nickname;
        /**
         * headiconid comes from the Account object, while hash comes from the separate HeadIcon
         * object.
         */
        public String headiconid;
        public String hash;
        public String schoolid;
    }

    /**
     * 枚举关注状态
     */
    public enum FollowStatus {
        /**
         * Returned by checkFollow when the reply's "followed" flag is true; any false value gives
         * FOLLOW_NO.
         */
        FOLLOW_YES,
        FOLLOW_NO
    }

    /**
     * Lazily created once and shared by every caller in the process.
     */
    private static FollowManager instance = null;
    /**
     * Set by getInstance, not by the constructor; every method reads it for the timeout resource
     * and for OAuthManager.getInstance, so a method called before getInstance has no context to
     * use.
     */
    private Context context = null;

    /**
     * Double-checked locking creates the instance once, but the context assignment happens outside
     * the lock on every call. The most recent caller's context therefore becomes the one all later
     * requests use.
     */
    public static FollowManager getInstance(Context context){

        if(instance == null) {
            synchronized (FollowManager.class) {
                if(instance == null) {
                    instance = new FollowManager();
                }
            }
        }
        instance.context = context;
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain an object, which guarantees the
     * context gets set.
     */
    private FollowManager() {}

    /**
     * 根据用户id获取关注列表
     * @param userid 用户id
     * @param page 页码
     * @param perpage 每页显示的数目
     * @return 返回关注信息
     */
    public ArrayList<FollowFansInfo> getFollowList(String userid, int page, int perpage) {

        // 检查userid
        if(null == userid) {
            // Fails before any token check or network access; only null is rejected, so an empty
            // string is still sent.
            setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入你的userid");
            return null;
        }

        String strParams = null;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("userid", userid));
        // page and perpage are sent as given with no range check; page is reused below to tell "no
        // data at all" from "no more data".
        listParams.add(new BasicNameValuePair("page", Integer.toString(page)));
        listParams.add(new BasicNameValuePair("perpage", Integer.toString(perpage)));

        // 检查accessToken有效性
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        // Validates the token before opening a connection. A failed check copies OAuthManager's
        // message into this object's error state and returns null, so no request is made.
        if (OAuthManager.ErrorCode.SUCCED != mOAuth.checkToken(mOAuth.getLatestUsr())) {
            setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
            return null;
        }
        // getLatestUsr is called again here, so it is expected to return the same user whose token
        // just passed checkToken.
        String token = mOAuth.getLatestUsr().accessToken;
        listParams.add(new BasicNameValuePair("access_token", token));

        // 将参数转化为字符串形式
        strParams = URLEncodedUtils.format(listParams, "UTF-8");

        try {
            // Any failure from here on, including malformed JSON or missing keys, lands in the
            // catch block and is reported as CONNECTION_FAILED.
            URL url = new URL(GET_FOLLOW_LIST);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            // Only the connect timeout comes from the integer resource; no read timeout is set.
            conn.setConnectTimeout(context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            OutputStream out = conn.getOutputStream();
            // The body is written after connect(), and the response code is read next, which sends
            // the request and waits for the reply.
            out.write(strParams.toString().getBytes());

            // A status other than 200 skips parsing and falls through to the CONNECTION_FAILED
            // result at the end of the method.
            if(HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                // The reply body is decoded as GBK before JSON parsing.
                String strResult = StreamTool.readInputStream(in, "GBK");
                JSONObject object = new JSONObject(strResult);
                // uniError is compared as a string, so the server must send "0" exactly; any other
                // value makes the server's "msg" the stored error.
                if (object.getString("uniError").equals("0") == false) {
                    setErrorCode(ErrorCode.SPECIFY_BY_MSG, object.getString("msg"));
                    return null;
                }

                ArrayList<FollowFansInfo> list = new ArrayList<FollowFansInfo>();
                // Every entry must contain Follow, Account and HeadIcon objects with all the read
                // keys. One missing key throws, and the whole call then reports CONNECTION_FAILED
                // instead of returning a partial list.
                JSONArray jsonArray = object.getJSONArray("result");
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    JSONObject objFollow = obj.getJSONObject("Follow");
                    JSONObject objAccount = obj.getJSONObject("Account");
                    JSONObject objHeadicon = obj.getJSONObject("HeadIcon");
                    FollowFansInfo info = new FollowFansInfo();
                    info.userid = objFollow.getString("userid");
                    info.followedid = objFollow.getString("followedid");
                    info.addtime = objFollow.getString("addtime");
                    info.nickname = objAccount.getString("nickname");
                    info.content = objAccount.getString("intro");
                    info.schoolid = objAccount.getString("schoolid");
                    info.headiconid = objAccount.getString("headiconid");
                    info.hash = objHeadicon.getString("hash");
                    list.add(info);
                }

                // An empty page returns null rather than an empty list. For example, page 1 with
                // no entries stores EMPTY_DATA, while page 3 with no entries stores END_OF_DATA,
                // so a pager can stop on the latter.
                if(list.isEmpty()) {
                    if(page == 1)
                        setErrorCode(ErrorCode.EMPTY_DATA, "没有评论");
                    else
                        setErrorCode(ErrorCode.END_OF_DATA, "没有更多数据了");
                    return null;
                }
                else {
                    setErrorCode(ErrorCode.SUCCEED, "成功");
                    return list;
                }
            }

        } catch(Exception e){
            // Exceptions are only printed; the method always continues to the shared
            // network-failure result.
            e.printStackTrace();
        }

        // Reached on a non-200 status or on any caught exception.
        setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
        return null;
    }

    /**
     * 根据用户id获取粉丝列表
     * @param userid 用户id
     * @param page 页码
     * @param perpage 每页显示的数目
     * @return 粉丝信息
     */
    public ArrayList<FollowFansInfo> getFansList(String userid, int page, int perpage) {

        // 检查userid
        if(null == userid) {
            // Same flow as getFollowList, differing only in the endpoint; a null userid stops
            // before any token or network work.
            setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入你的userid");
            return null;
        }

        String strParams = null;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("userid", userid));
        listParams.add(new BasicNameValuePair("page", Integer.toString(page)));
        listParams.add(new BasicNameValuePair("perpage", Integer.toString(perpage)));

        // 检查accessToken有效性
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        // Token validation happens before the connection is opened, so an expired login never
        // sends a request.
        if (OAuthManager.ErrorCode.SUCCED != mOAuth.checkToken(mOAuth.getLatestUsr())) {
            setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
            return null;
        }
        String token = mOAuth.getLatestUsr().accessToken;
        listParams.add(new BasicNameValuePair("access_token", token));

        // 将参数转化为字符串形式
        strParams = URLEncodedUtils.format(listParams, "UTF-8");

        try {
            URL url = new URL(GET_FANS_LIST);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            OutputStream out = conn.getOutputStream();
            out.write(strParams.toString().getBytes());

            if(HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                // Decoded as GBK and required to carry uniError "0", exactly as in the follow
                // list.
                String strResult = StreamTool.readInputStream(in, "GBK");
                JSONObject object = new JSONObject(strResult);
                if (object.getString("uniError").equals("0") == false) {
                    setErrorCode(ErrorCode.SPECIFY_BY_MSG, object.getString("msg"));
                    return null;
                }

                ArrayList<FollowFansInfo> list = new ArrayList<FollowFansInfo>();
                JSONArray jsonArray = object.getJSONArray("result");
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    JSONObject objFollow = obj.getJSONObject("Follow");
                    JSONObject objAccount = obj.getJSONObject("Account");
                    JSONObject objHeadicon = obj.getJSONObject("HeadIcon");
                    FollowFansInfo info = new FollowFansInfo();
                    info.userid = objFollow.getString("userid");
                    info.followedid = objFollow.getString("followedid");
                    info.addtime = objFollow.getString("addtime");
                    info.nickname = objAccount.getString("nickname");
                    // Fields are read in a different order than in getFollowList, but the
                    // key-to-field mapping is identical.
                    info.schoolid = objAccount.getString("schoolid");
                    info.headiconid = objAccount.getString("headiconid");
                    info.content = objAccount.getString("intro");
                    info.hash = objHeadicon.getString("hash");
                    list.add(info);
                }
                // Page 1 empty gives EMPTY_DATA, and any later empty page gives END_OF_DATA; both
                // return null.
                if(list.isEmpty()) {
                    if(page == 1)
                        setErrorCode(ErrorCode.EMPTY_DATA, "没有评论");
                    else
                        setErrorCode(ErrorCode.END_OF_DATA, "没有更多数据了");
                    return null;
                }
                else {
                    setErrorCode(ErrorCode.SUCCEED, "成功");
                    return list;
                }
            }

        } catch(Exception e){
            e.printStackTrace();
        }

        // Non-200 replies and all exceptions end here.
        setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
        return null;
    }

    /**
     * 检查用户关注状态
     * @param userid 用户id
     * @return 关注状态
     */
    public FollowStatus checkFollow(String userid) {

        // 检查userid
        if(null == userid) {
            setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入你的userid");
            return null;
        }

        String strParams = null;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        // Only the target userid and the token are sent; there is no paging here.
        listParams.add(new BasicNameValuePair("userid", userid));

        // 检查accessToken有效性
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        // On a token failure null is returned, the same value used for every other failure of this
        // method.
        if (OAuthManager.ErrorCode.SUCCED != mOAuth.checkToken(mOAuth.getLatestUsr())) {
            setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
            return null;
        }
        String token = mOAuth.getLatestUsr().accessToken;
        listParams.add(new BasicNameValuePair("access_token", token));

        // 将参数转化为字符串形式
        strParams = URLEncodedUtils.format(listParams, "UTF-8");

        try {
            URL url = new URL(CHECK_FOLLOW);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            OutputStream out = conn.getOutputStream();
            out.write(strParams.toString().getBytes());

            if(HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                String strResult = StreamTool.readInputStream(in, "GBK");
                JSONObject object = new JSONObject(strResult);
                if (object.getString("uniError").equals("0") == false) {
                    setErrorCode(ErrorCode.SPECIFY_BY_MSG, object.getString("msg"));
                    return null;
                }
                // org.json's getBoolean also accepts the strings "true" and "false". A missing or
                // non-boolean "followed" key throws and ends as CONNECTION_FAILED.
                if(true == object.getBoolean("followed")) {
                    return FollowStatus.FOLLOW_YES;
                } else {
                    // No error code is stored on either success path, so the stored error keeps
                    // whatever an earlier call set.
                    return FollowStatus.FOLLOW_NO;
                }
            }

        } catch(Exception e){
            e.printStackTrace();
        }

        setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
        // A caller sees three outcomes: FOLLOW_YES, FOLLOW_NO, or null with the cause held in the
        // stored error code.
        return null;
    }

    /**
     * 关注某个用户
     * @param userid 关注某个用户
     * @return 错误码
     */
    public ErrorCode setFollow(String userid) {

        // 检查userid
        if(null == userid)
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入你的userid");

        String strParams = null;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        // Unlike the list and check methods, this returns setErrorCode's result, so the returned
        // value and the stored code always match.
        listParams.add(new BasicNameValuePair("userid", userid));

        // 检查accessToken有效性
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        // A failed token check returns SPECIFY_BY_MSG carrying OAuthManager's message, before any
        // network work.
        if (OAuthManager.ErrorCode.SUCCED != mOAuth.checkToken(mOAuth.getLatestUsr()))
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
        String token = mOAuth.getLatestUsr().accessToken;
        listParams.add(new BasicNameValuePair("access_token", token));

        // 将参数转化为字符串形式
        strParams = URLEncodedUtils.format(listParams, "UTF-8");

        try {
            URL url = new URL(SET_FOLLOW);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            OutputStream out = conn.getOutputStream();
            out.write(strParams.toString().getBytes());

            if(HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                String strResult = StreamTool.readInputStream(in, "GBK");
                JSONObject object = new JSONObject(strResult);
                // The server's "msg" becomes the stored message when uniError is not "0";
                // otherwise SUCCEED is stored and returned.
                if (object.getString("uniError").equals("0") == false)
                    return setErrorCode(ErrorCode.SPECIFY_BY_MSG, object.getString("msg"));
                else
                    return setErrorCode(ErrorCode.SUCCEED, "成功");
            }

        } catch(Exception e){
            e.printStackTrace();
        }
        // Reached on a non-200 status or any exception, including a reply that lacks "uniError".
        return setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
    }

    /**
     * 取消关注某个用户
     * @param userid 取消关注某个用户
     * @return 错误码
     */
    public ErrorCode unsetFollow(String userid) {

        // 检查userid
        if(null == userid)
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入你的userid");

        String strParams = null;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        // Identical in shape to setFollow, differing only in the endpoint it posts to.
        listParams.add(new BasicNameValuePair("userid", userid));

        // 检查accessToken有效性
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        // The token check happens before the connection, so no unfollow request is sent without a
        // valid token.
        if (OAuthManager.ErrorCode.SUCCED != mOAuth.checkToken(mOAuth.getLatestUsr()))
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
        String token = mOAuth.getLatestUsr().accessToken;
        listParams.add(new BasicNameValuePair("access_token", token));

        // 将参数转化为字符串形式
        strParams = URLEncodedUtils.format(listParams, "UTF-8");

        try {
            URL url = new URL(UNSET_FOLLOW);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            OutputStream out = conn.getOutputStream();
            out.write(strParams.toString().getBytes());

            if(HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                String strResult = StreamTool.readInputStream(in, "GBK");
                JSONObject object = new JSONObject(strResult);
                // Success depends only on uniError equalling "0"; no other field of the reply is
                // read.
                if (object.getString("uniError").equals("0") == false)
                    return setErrorCode(ErrorCode.SPECIFY_BY_MSG, object.getString("msg"));
                else
                    return setErrorCode(ErrorCode.SUCCEED, "成功");
            }

        } catch(Exception e){
            e.printStackTrace();
        }
        // Any non-200 reply or thrown exception is reported as a connection failure.
        return setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
    }
}
