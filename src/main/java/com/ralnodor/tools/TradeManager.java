/*
 * Trade operations for a marketplace client, run against a remote HTTP API. Each network method
 * checks its arguments, confirms the latest user's token through OAuthManager, and form-encodes
 * its parameters together with that access token. It then POSTs them and reads the reply as GBK
 * text holding a JSON object, and records the outcome through the setErrorCode family inherited
 * from ErrorBase. The singleton instance and its context field are shared by every call, so
 * getInstance must have supplied a context before any request is made. TradeCreatingInfo gathers
 * items before createTrade sends them. The static helpers turn a parsed TradeInfo into per-role UI
 * hints and action flags.
 */
package com.ralnodor.tools;

import android.content.Context;

import com.ralnodor.boxbuy.R;
import com.ralnodor.util.StreamTool;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outcomes are reported through setErrorCode and setErrorReturnWithNull from ErrorBase. Methods
 * returning ErrorCode hand back setErrorCode's result, and the list and detail fetchers return
 * whatever setErrorReturnWithNull gives, cast to their own type.
 */
public class TradeManager extends ErrorBase {
    /**
     * Values of State.trade. getState switches on exactly these four, so any other value (for
     * example 3 through 9) leaves its StateInfo at the defaults.
     */
    public static final int TRADE_STATE_WAIT_FOR_SEND = 1;// 等待商家发货
    public static final int TRADE_STATE_WAIT_FOR_RECEIVE = 2;// 等待买家收货
    public static final int TRADE_STATE_FINISHED = 10; // 已完成
    public static final int TRADE_STATE_CANCELED = 11;// 已取消
    /**
     * Values of State.review, read as two bits: the low bit means the buyer has reviewed and the
     * high bit means the seller has. The helpers below compare whole values rather than testing
     * bits.
     */
    public static final int REVIEW_STATE_NONE = 0;//00 双方未评价
    public static final int REVIEW_STATE_BUYER_SIDE = 1;//01 买家已评价
    public static final int REVIEW_STATE_SELLER_SIDE = 2;//10 卖家已评价
    public static final int REVIEW_STATE_BOTH = 3;//11 双方已评价
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static TradeManager instance = null;
    /**
     * Every endpoint takes a form-encoded POST body. The last two answer with a "uniError" key
     * instead of "err", and getTradeReviewsByUserId and reviewToTrade check that key.
     */
    static final String CREATE_TRADE = "https://v3.api.market.example/trade/create";
    static final String CANCEL_TRADE = "https://v3.api.market.example/trade/cancel";
    static final String DELIVER_TRADE = "https://v3.api.market.example/trade/deliver";
    static final String RECEIVE_TRADE = "https://v3.api.market.example/trade/receive";
    static final String RESPONSE_TO_CANCEL = "https://v3.api.market.example/trade/response_to_cancel";
    static final String MARK_TRADE = "https://v3.api.market.example/trade/mark";
    static final String GET_TRADES_LIST = "https://v3.api.market.example/trade/list";
    static final String GET_TRADE_DETAIL = "https://v3.api.market.example/trade/detail";
    static final String GETTRADEREVIEWBYUSERID = "https://v2.api.market.example/getTradeReviewsByUserId";
    static final String REVIEW_TO_TRADE = "https://v2.api.market.example/reviewToTrade";
    /**
     * Overwritten on every getInstance call, so all later requests use the most recent caller's
     * context. It is read for the connect-timeout resource and for the OAuthManager lookup, and it
     * is null until getInstance first runs.
     */
    private Context context;

    /**
     * Private so the only way to obtain an instance is getInstance.
     */
    private TradeManager() {

    }

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both passed the outer test from each constructing one. The context is assigned
     * outside the lock on every call.
     */
    public static TradeManager getInstance(Context context) {
        if (instance == null)
            synchronized (TradeManager.class) {
                if (instance == null)
                    instance = new TradeManager();
            }
        instance.context = context;
        return instance;
    }

    /**
     * Checks run in order, and the first failure returns before any token check or network work:
     * items, then an 11-character phone, then payment, then transport. A 10-digit phone, for
     * example, stops at the second check. Zero for payment or transport means no option was
     * chosen, because both are bit masks (see getPaymentCh and getTransportCh).
     */
    public ErrorCode createTrade(TradeCreatingInfo tradeCreatingInfo) {
        String strUrl = CREATE_TRADE;
        ErrorCode errCode = null;
        // getItemJsonString gives null when no item was added or when serialization threw, so an
        // empty cart is caught here.
        if (tradeCreatingInfo.getItemJsonString() == null)
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请选择商品");
        if (tradeCreatingInfo.phone == null || tradeCreatingInfo.phone.length() != 11)
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入11位电话号码");
        if (tradeCreatingInfo.payment == 0)
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请选择支付方式");
        if (tradeCreatingInfo.transport == 0)
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请选择运输方式");
        HttpsURLConnection connection;
        // The token is validated before any request is built. On failure the OAuthManager's own
        // message becomes this call's message.
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        OAuthManager.ErrorCode errorCode = mOAuth.checkToken(mOAuth.getLatestUsr());
        if (errorCode != OAuthManager.ErrorCode.SUCCED) {
            errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
            return errCode;
        }
        String strAccessToken = mOAuth.getLatestUsr().accessToken;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        // The items value is JSON array text, which URLEncodedUtils percent-encodes like any other
        // value.
        listParams.add(new BasicNameValuePair("items", tradeCreatingInfo.getItemJsonString()));
        // Email is optional: when it is null the parameter is left out entirely.
        if (tradeCreatingInfo.email != null)
            listParams.add(new BasicNameValuePair("email", tradeCreatingInfo.email));
        listParams.add(new BasicNameValuePair("phone", tradeCreatingInfo.phone));
        listParams.add(new BasicNameValuePair("comment", tradeCreatingInfo.comment));
        listParams.add(new BasicNameValuePair("payment", Integer.toString(tradeCreatingInfo.payment)));
        listParams.add(new BasicNameValuePair("transport", Integer.toString(tradeCreatingInfo.transport)));
        // The access token is appended last. It is read again from getLatestUsr after checkToken
        // returned success.
        listParams.add(new BasicNameValuePair("access_token", strAccessToken));
        // Produces name=value pairs joined by '&', with both names and values percent-encoded as
        // UTF-8.
        String strParams = URLEncodedUtils.format(listParams, "UTF-8");
        try {
            URL url = new URL(strUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Only the connect timeout is set, and its value comes from an integer resource.
            connection.setConnectTimeout(context.getResources().getInteger(
                    R.integer.CONNECTION_TIMEOUT));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            // The body is written after connect(). getResponseCode then sends the request and
            // reads the status line.
            connection.getOutputStream().write(strParams.toString().getBytes());
            // Any status other than 200 skips parsing and falls through to the connection-failure
            // result at the end.
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                // The reply body is decoded as GBK. StreamTool is assumed to read the whole stream
                // into one string.
                String strResult = StreamTool.readInputStream(connection.getInputStream(), "GBK");
                JSONObject obj = new JSONObject(strResult);
                // err is compared as text. Android's org.json getString converts a numeric 0 to
                // "0", so either form counts as success. Any other value takes the server's msg as
                // the error text.
                if (!obj.getString("err").equals("0")) {
                    errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, obj.getString("msg"));
                    return errCode;
                } else {
                    errCode = setErrorCode(ErrorCode.SUCCEED, "成功");
                    return errCode;
                }
            }
        } catch (Exception e) {
        }
        // Reached on a non-200 status or on any exception, including a reply missing "err" or
        // "msg". Every such case is reported as a connection failure.
        errCode = setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
        return errCode;
    }

    /**
     * Cancels the trade with the given id, or requests its cancellation. An empty or null id is
     * rejected with EMPTY_ITEMID, and the optional reason is sent only when it is non-null. The
     * request and reply handling are the same as in createTrade.
     */
    public ErrorCode cancelTrade(String tradeid, String reason) {
        String strUrl = CANCEL_TRADE;
        ErrorCode errCode = null;
        // "".equals is written first so that a null id cannot throw here; null is caught by the
        // first operand anyway.
        if (tradeid == null || "".equals(tradeid))
            return setErrorCode(ErrorCode.EMPTY_ITEMID, "请选择商品");
        HttpsURLConnection connection;
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        OAuthManager.ErrorCode errorCode = mOAuth.checkToken(mOAuth.getLatestUsr());
        if (errorCode != OAuthManager.ErrorCode.SUCCED) {
            errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
            return errCode;
        }
        String strAccessToken = mOAuth.getLatestUsr().accessToken;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("id", tradeid));
        if (reason != null)
            listParams.add(new BasicNameValuePair("reason", reason));
        listParams.add(new BasicNameValuePair("access_token", strAccessToken));
        String strParams = URLEncodedUtils.format(listParams, "UTF-8");
        try {
            URL url = new URL(strUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(context.getResources().getInteger(
                    R.integer.CONNECTION_TIMEOUT));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            connection.getOutputStream().write(strParams.toString().getBytes());
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                String strResult = StreamTool.readInputStream(connection.getInputStream(), "GBK");
                JSONObject obj = new JSONObject(strResult);
                if (!obj.getString("err").equals("0")) {
                    errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, obj.getString("msg"));
                    return errCode;
                } else {
                    errCode = setErrorCode(ErrorCode.SUCCEED, "成功");
                    return errCode;
                }
            }
        } catch (Exception e) {
        }
        errCode = setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
        return errCode;
    }

    /**
     * Marks a trade as shipped. The express data and comment are each added only when non-null, so
     * a caller can send the id alone.
     */
    public ErrorCode deliverTrade(String tradeid, String expressData, String comment) {
        String strUrl = DELIVER_TRADE;
        ErrorCode errCode = null;
        if (tradeid == null || "".equals(tradeid))
            return setErrorCode(ErrorCode.EMPTY_ITEMID, "请选择商品");
        HttpsURLConnection connection;
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        OAuthManager.ErrorCode errorCode = mOAuth.checkToken(mOAuth.getLatestUsr());
        if (errorCode != OAuthManager.ErrorCode.SUCCED) {
            errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
            return errCode;
        }
        String strAccessToken = mOAuth.getLatestUsr().accessToken;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("id", tradeid));
        // The server receives the expressData string as given, under the name express_data.
        if (expressData != null)
            listParams.add(new BasicNameValuePair("express_data", expressData));
        if (comment != null)
            listParams.add(new BasicNameValuePair("comment", comment));
        listParams.add(new BasicNameValuePair("access_token", strAccessToken));
        String strParams = URLEncodedUtils.format(listParams, "UTF-8");
        try {
            URL url = new URL(strUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(context.getResources().getInteger(
                    R.integer.CONNECTION_TIMEOUT));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            connection.getOutputStream().write(strParams.toString().getBytes());
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                String strResult = StreamTool.readInputStream(connection.getInputStream(), "GBK");
                JSONObject obj = new JSONObject(strResult);
                if (!obj.getString("err").equals("0")) {
                    errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, obj.getString("msg"));
                    return errCode;
                } else {
                    errCode = setErrorCode(ErrorCode.SUCCEED, "成功");
                    return errCode;
                }
            }
        } catch (Exception e) {
        }
        errCode = setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
        return errCode;
    }

    /**
     * Confirms receipt of a trade. Only the id and the token are sent.
     */
    public ErrorCode receiveTrade(String tradeid) {
        String strUrl = RECEIVE_TRADE;
        ErrorCode errCode = null;
        if (tradeid == null || "".equals(tradeid))
            return setErrorCode(ErrorCode.EMPTY_ITEMID, "请选择商品");
        HttpsURLConnection connection;
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        OAuthManager.ErrorCode errorCode = mOAuth.checkToken(mOAuth.getLatestUsr());
        if (errorCode != OAuthManager.ErrorCode.SUCCED) {
            errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
            return errCode;
        }
        String strAccessToken = mOAuth.getLatestUsr().accessToken;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("id", tradeid));
        listParams.add(new BasicNameValuePair("access_token", strAccessToken));
        String strParams = URLEncodedUtils.format(listParams, "UTF-8");
        try {
            URL url = new URL(strUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(context.getResources().getInteger(
                    R.integer.CONNECTION_TIMEOUT));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            connection.getOutputStream().write(strParams.toString().getBytes());
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                String strResult = StreamTool.readInputStream(connection.getInputStream(), "GBK");
                JSONObject obj = new JSONObject(strResult);
                if (!obj.getString("err").equals("0")) {
                    errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, obj.getString("msg"));
                    return errCode;
                } else {
                    errCode = setErrorCode(ErrorCode.SUCCEED, "成功");
                    return errCode;
                }
            }
        } catch (Exception e) {
        }
        errCode = setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
        return errCode;
    }

    /**
     * Answers a pending cancellation request. Both a non-empty id and a non-null action are
     * required.
     */
    public ErrorCode responseToCancelTrade(String tradeid, ACTION action) {
        String strUrl = RESPONSE_TO_CANCEL;
        ErrorCode errCode = null;
        if (tradeid == null || "".equals(tradeid))
            return setErrorCode(ErrorCode.EMPTY_ITEMID, "请选择商品");
        if (action == null)
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请选择操作");
        HttpsURLConnection connection;
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        OAuthManager.ErrorCode errorCode = mOAuth.checkToken(mOAuth.getLatestUsr());
        if (errorCode != OAuthManager.ErrorCode.SUCCED) {
            errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
            return errCode;
        }
        String strAccessToken = mOAuth.getLatestUsr().accessToken;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("id", tradeid));
        // toString on an enum gives its constant name, so "accept" or "reject" goes out literally.
        // Renaming an ACTION constant would change the request.
        listParams.add(new BasicNameValuePair("action", action.toString()));
        listParams.add(new BasicNameValuePair("access_token", strAccessToken));
        String strParams = URLEncodedUtils.format(listParams, "UTF-8");
        try {
            URL url = new URL(strUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(context.getResources().getInteger(
                    R.integer.CONNECTION_TIMEOUT));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            connection.getOutputStream().write(strParams.toString().getBytes());
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                String strResult = StreamTool.readInputStream(connection.getInputStream(), "GBK");
                JSONObject obj = new JSONObject(strResult);
                if (!obj.getString("err").equals("0")) {
                    errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, obj.getString("msg"));
                    return errCode;
                } else {
                    errCode = setErrorCode(ErrorCode.SUCCEED, "成功");
                    return errCode;
                }
            }
        } catch (Exception e) {
        }
        errCode = setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
        return errCode;
    }

    /**
     * Rates a trade. rank must lie between 1 and 5 inclusive, so 0 and 6 are both rejected, and
     * comment must be non-empty. The id, rank, comment and token are then posted to the mark
     * endpoint.
     */
    public ErrorCode markTrade(String tradeid, int rank, String comment) {
        String strUrl = MARK_TRADE;
        ErrorCode errCode = null;
        if (tradeid == null || "".equals(tradeid))
            return setErrorCode(ErrorCode.EMPTY_ITEMID, "请选择商品");
        // Written as 1 > rank || rank > 5, so only the five values 1 through 5 pass.
        if (1 > rank || rank > 5)
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请选择评分(1~5)");
        if (comment == null || "".equals(comment))
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请填写评价内容");
        HttpsURLConnection connection;
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        OAuthManager.ErrorCode errorCode = mOAuth.checkToken(mOAuth.getLatestUsr());
        if (errorCode != OAuthManager.ErrorCode.SUCCED) {
            errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
            return errCode;
        }
        String strAccessToken = mOAuth.getLatestUsr().accessToken;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("id", tradeid));
        listParams.add(new BasicNameValuePair("rank", Integer.toString(rank)));
        listParams.add(new BasicNameValuePair("comment", comment));
        listParams.add(new BasicNameValuePair("access_token", strAccessToken));
        String strParams = URLEncodedUtils.format(listParams, "UTF-8");
        try {
            URL url = new URL(strUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(context.getResources().getInteger(
                    R.integer.CONNECTION_TIMEOUT));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            connection.getOutputStream().write(strParams.toString().getBytes());
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                String strResult = StreamTool.readInputStream(connection.getInputStream(), "GBK");
                JSONObject obj = new JSONObject(strResult);
                if (!obj.getString("err").equals("0")) {
                    errCode = setErrorCode(ErrorCode.SPECIFY_BY_MSG, obj.getString("msg"));
                    return errCode;
                } else {
                    errCode = setErrorCode(ErrorCode.SUCCEED, "成功");
                    return errCode;
                }
            }
        } catch (Exception e) {
        }
        errCode = setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
        return errCode;
    }

    /**
     * Fetches one page of trades for a role and stage. The result is a list on success; otherwise
     * it is setErrorReturnWithNull's result, with the reason recorded. Pages count from 1, and
     * perpage is sent as "limit". An empty page is reported as EMPTY_DATA on page 1 and as
     * END_OF_DATA on any later page, so a pager can tell "no trades" apart from "no more trades".
     */
    public ArrayList<TradeInfo> getTradeList(ROLE role, STAGE stage, int page, int perpage) {
        String strUrl = GET_TRADES_LIST;
        // Argument checks run before the token check, so a bad page never reaches OAuthManager.
        if (page <= 0)
            return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG, "非法请求页码");
        if (perpage <= 0)
            return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG, "非法请求每页条目数");
        if (role == null)
            return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG, "请选择你的买/卖方身份");
        if (stage == null)
            return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG, "请选择运输方式");
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        OAuthManager.ErrorCode errorCode = mOAuth.checkToken(mOAuth.getLatestUsr());
        if (errorCode != OAuthManager.ErrorCode.SUCCED) {
            return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
        }
        String strAccessToken = mOAuth.getLatestUsr().accessToken;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        // The ROLE and STAGE constant names are sent as "role" and "type" respectively.
        listParams.add(new BasicNameValuePair("role", role.toString()));
        listParams.add(new BasicNameValuePair("type", stage.toString()));
        listParams.add(new BasicNameValuePair("page", Integer.toString(page)));
        listParams.add(new BasicNameValuePair("limit", Integer.toString(perpage)));
        listParams.add(new BasicNameValuePair("access_token", strAccessToken));
        String strParams = URLEncodedUtils.format(listParams, "UTF-8");
        try {
            URL url = new URL(strUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(context.getResources().getInteger(
                    R.integer.CONNECTION_TIMEOUT));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            connection.getOutputStream().write(strParams.toString().getBytes());
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                String strResult = StreamTool.readInputStream(connection.getInputStream(), "GBK");

                JSONObject obj = new JSONObject(strResult);

                // Any err other than "0" stops with the server's message before the result is
                // examined.
                if (!obj.getString("err").equals("0"))
                    return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG,
                            obj.getString("msg"));
                ArrayList<TradeInfo> tradeInfos = new ArrayList<TradeInfo>();
                // The server signals no rows with a literal false. On Android getString on an
                // array yields its JSON text, which is never "false", so a real array carries on
                // to getJSONArray. Example: page 3 with result false gives END_OF_DATA.
                if (obj.getString("result").equals("false")) {
                    if (page == 1)
                        return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.EMPTY_DATA, "暂时没有订单");
                    else
                        return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.END_OF_DATA, "已经加载完所有订单");
                }
                JSONArray resultArray = obj.getJSONArray("result");
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject resultObject = resultArray.getJSONObject(i);
                    // Each row needs Trade, Cover, Seller and Buyer objects. A missing one throws
                    // JSONException, which the catch below reports as a network failure.
                    JSONObject objectTrade = resultObject.getJSONObject("Trade");
                    JSONObject objectCover = resultObject.getJSONObject("Cover");
                    JSONObject objectSeller = resultObject.getJSONObject("Seller");
                    JSONObject objectBuyer = resultObject.getJSONObject("Buyer");

                    TradeInfo tradeInfo = new TradeInfo();
                    tradeInfo.id = objectTrade.getString("id");
                    tradeInfo.phone = objectTrade.getString("phone");
                    tradeInfo.email = objectTrade.getString("email");
                    tradeInfo.comment = objectTrade.getString("comment");
                    tradeInfo.transport = objectTrade.getInt("transport");
                    tradeInfo.payment = objectTrade.getInt("payment");
                    // The create and modify timestamps are kept as the raw strings the server
                    // sent.
                    tradeInfo.create = objectTrade.getString("create");
                    tradeInfo.modify = objectTrade.getString("modify");
                    // The list reply supplies total_items directly, whereas getTradeDetail derives
                    // it from the parsed items.
                    tradeInfo.totalprice = objectTrade.getInt("total_price");
                    tradeInfo.totalitems = objectTrade.getInt("total_items");

                    // State is nested inside Trade, not at the row level.
                    JSONObject objectState = objectTrade.getJSONObject("State");
                    tradeInfo.state.trade = objectState.getInt("trade");
                    tradeInfo.state.cancel = objectState.getInt("cancel");
                    tradeInfo.state.pay = objectState.getInt("pay");
                    tradeInfo.state.review = objectState.getInt("review");

                    // The trade-level cover is filled only here; getTradeDetail leaves
                    // TradeInfo.cover at its defaults.
                    tradeInfo.cover.id = objectCover.getString("id");
                    tradeInfo.cover.hash = objectCover.getString("hash");
                    JSONObject objectSize = objectCover.getJSONObject("Size");
                    tradeInfo.cover.width = objectSize.getInt("width");
                    tradeInfo.cover.height = objectSize.getInt("height");

                    tradeInfo.seller.id = objectSeller.getString("id");
                    // isNull is true for both a missing key and a JSON null. When nickname is
                    // absent the Avatar is not read, so nickname, headId and headHash stay null.
                    if (!objectSeller.isNull("nickname")) {
                        tradeInfo.seller.nickname = objectSeller.getString("nickname");
                        // The variable is reused to point at the Avatar object. This is safe
                        // because the seller's id has already been read.
                        objectSeller = objectSeller.getJSONObject("Avatar");
                        tradeInfo.seller.headId = objectSeller.getString("id");
                        tradeInfo.seller.headHash = objectSeller.getString("hash");
                    }

                    tradeInfo.buyer.id = objectBuyer.getString("id");
                    if (!objectBuyer.isNull("nickname")) {
                        tradeInfo.buyer.nickname = objectBuyer.getString("nickname");
                        objectBuyer = objectBuyer.getJSONObject("Avatar");
                        tradeInfo.buyer.headId = objectBuyer.getString("id");
                        tradeInfo.buyer.headHash = objectBuyer.getString("hash");
                    }
                    // Items sit at the row level beside Trade, and each one carries its own Cover.
                    JSONArray arrayItems = resultObject.getJSONArray("Items");
                    for (int j = 0; j < arrayItems.length(); j++) {
                        JSONObject objectItem = arrayItems.getJSONObject(j);
                        TradeItem tradeItem = new TradeItem();
                        tradeItem.id = objectItem.getString("id");
                        tradeItem.amount = objectItem.getInt("amount");
                        tradeItem.title = objectItem.getString("title");
                        tradeItem.price = objectItem.getInt("price");

                        objectItem = objectItem.getJSONObject("Cover");
                        tradeItem.cover.id = objectItem.getString("id");
                        tradeItem.cover.hash = objectItem.getString("hash");
                        objectSize = objectItem.getJSONObject("Size");
                        // On Android getString turns a JSON null into the text "null". The check
                        // stops getInt from throwing, so an unknown size keeps Cover's default of
                        // -1. In list replies the size is nested under Size.
                        if (!objectSize.getString("width").equals("null"))
                            tradeItem.cover.width = objectSize.getInt("width");
                        if (!objectSize.getString("height").equals("null"))
                            tradeItem.cover.height = objectSize.getInt("height");

                        tradeInfo.tradeItems.add(tradeItem);
                    }
                    tradeInfos.add(tradeInfo);
                }
                // An empty array is classified the same way as a result of false.
                if (tradeInfos.isEmpty()) {
                    if (page == 1)
                        return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.EMPTY_DATA, "暂时没有订单");
                    else
                        return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.END_OF_DATA, "已经加载完所有订单");
                }
                // Success is recorded before the list is returned, so a previously recorded error
                // does not linger.
                setErrorCode(ErrorCode.SUCCEED, "成功");
                return tradeInfos;
            }
        } catch (Exception e) {
            // Exceptions are printed, then control falls through to the connection-failure return.
            e.printStackTrace();
        }

        return (ArrayList<TradeInfo>) setErrorReturnWithNull(ErrorCode.CONNECTION_FAILED, "网络连接失败");
    }

    /**
     * Fetches one trade with both parties' reviews and its items. Only a null id is rejected; an
     * empty string is still sent to the server.
     */
    public TradeInfo getTradeDetail(String tradeid) {
        String strUrl = GET_TRADE_DETAIL;

        if (tradeid == null)
            return (TradeInfo) setErrorReturnWithNull(ErrorCode.EMPTY_TRADEID, "非法订单号");

        OAuthManager mOAuth = OAuthManager.getInstance(context);
        OAuthManager.ErrorCode errorCode = mOAuth.checkToken(mOAuth.getLatestUsr());
        if (errorCode != OAuthManager.ErrorCode.SUCCED)
            return (TradeInfo) setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
        String strAccessToken = mOAuth.getLatestUsr().accessToken;
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("id", tradeid));
        listParams.add(new BasicNameValuePair("access_token", strAccessToken));
        String strParams = URLEncodedUtils.format(listParams, "UTF-8");
        try {
            URL url = new URL(strUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(context.getResources().getInteger(
                    R.integer.CONNECTION_TIMEOUT));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            connection.getOutputStream().write(strParams.toString().getBytes());
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                String strResult = StreamTool.readInputStream(connection.getInputStream(), "GBK");

                JSONObject obj = new JSONObject(strResult);

                if (!obj.getString("err").equals("0")) {
                    return (TradeInfo) setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG,
                            obj.getString("msg"));
                }

                // Here the result is a single object, not an array, and it holds Trade, Seller,
                // Buyer and Items.
                obj = obj.getJSONObject("result");
                JSONObject objectTrade = obj.getJSONObject("Trade");
                JSONObject objectSeller = obj.getJSONObject("Seller");
                JSONObject objectBuyer = obj.getJSONObject("Buyer");
                TradeInfo tradeInfo = new TradeInfo();
                tradeInfo.id = objectTrade.getString("id");
                tradeInfo.create = objectTrade.getString("create");
                tradeInfo.modify = objectTrade.getString("modify");
                tradeInfo.phone = objectTrade.getString("phone");
                tradeInfo.email = objectTrade.getString("email");
                tradeInfo.comment = objectTrade.getString("comment");
                tradeInfo.transport = objectTrade.getInt("transport");
                tradeInfo.payment = objectTrade.getInt("payment");
                tradeInfo.totalprice = objectTrade.getInt("total_price");

                JSONObject objectState = objectTrade.getJSONObject("State");
                tradeInfo.state.trade = objectState.getInt("trade");
                tradeInfo.state.cancel = objectState.getInt("cancel");
                tradeInfo.state.pay = objectState.getInt("pay");
                tradeInfo.state.review = objectState.getInt("review");

                // Nickname and avatar follow the same null rule as in getTradeList. They are read
                // into a separate variable so that objectSeller still points at the seller when
                // Review is read.
                tradeInfo.seller.id = objectSeller.getString("id");
                if (!objectSeller.isNull("nickname")) {
                    tradeInfo.seller.nickname = objectSeller.getString("nickname");
                    JSONObject objectSellerAvatar = objectSeller.getJSONObject("Avatar");
                    tradeInfo.seller.headId = objectSellerAvatar.getString("id");
                    tradeInfo.seller.headHash = objectSellerAvatar.getString("hash");
                }
                // Review is read whether or not the nickname was present. A "null" rank leaves
                // Review.rank at its field default of 0, because Review sets no initial value.
                objectSeller = objectSeller.getJSONObject("Review");
                if (!objectSeller.getString("rank").equals("null"))
                    tradeInfo.seller.review.rank = objectSeller.getInt("rank");
                tradeInfo.seller.review.comment = objectSeller.getString("comment");
                tradeInfo.seller.review.create = objectSeller.getString("create");

                tradeInfo.buyer.id = objectBuyer.getString("id");
                if (!objectBuyer.isNull("nickname")) {
                    tradeInfo.buyer.nickname = objectBuyer.getString("nickname");
                    JSONObject objectBuyerAvatar = objectBuyer.getJSONObject("Avatar");
                    tradeInfo.buyer.headId = objectBuyerAvatar.getString("id");
                    tradeInfo.buyer.headHash = objectBuyerAvatar.getString("hash");
                }
                // The buyer's review is parsed exactly like the seller's, including the default
                // rank of 0 when the server sends null.
                objectBuyer = objectBuyer.getJSONObject("Review");
                if (!objectBuyer.getString("rank").equals("null"))
                    tradeInfo.buyer.review.rank = objectBuyer.getInt("rank");
                tradeInfo.buyer.review.comment = objectBuyer.getString("comment");
                tradeInfo.buyer.review.create = objectBuyer.getString("create");

                // Unlike list rows, detail items carry their own comment and keep width and height
                // directly on Cover, without a Size wrapper.
                JSONArray arrayItems = obj.getJSONArray("Items");
                for (int j = 0; j < arrayItems.length(); j++) {
                    JSONObject objectItem = arrayItems.getJSONObject(j);
                    TradeItem tradeItem = new TradeItem();
                    tradeItem.id = objectItem.getString("id");
                    tradeItem.amount = objectItem.getInt("amount");
                    tradeItem.comment = objectItem.getString("comment");
                    tradeItem.title = objectItem.getString("title");
                    tradeItem.price = objectItem.getInt("price");

                    objectItem = objectItem.getJSONObject("Cover");
                    tradeItem.cover.id = objectItem.getString("id");
                    tradeItem.cover.hash = objectItem.getString("hash");
                    // The "null" text check keeps the -1 default from Cover when the server sends
                    // no dimension.
                    if (!objectItem.getString("width").equals("null"))
                        tradeItem.cover.width = objectItem.getInt("width");
                    if (!objectItem.getString("height").equals("null"))
                        tradeItem.cover.height = objectItem.getInt("height");

                    tradeInfo.tradeItems.add(tradeItem);
                }
                // Derived from the parse itself. For example, three entries in Items give
                // totalitems 3.
                tradeInfo.totalitems = tradeInfo.tradeItems.size();
                setErrorCode(ErrorCode.SUCCEED, "获取成功！");
                return tradeInfo;
            }
        } catch (Exception e) {
            // Any parse or I/O error is printed and then reported as a network failure below.
            e.printStackTrace();
        }
        return (TradeInfo) setErrorReturnWithNull(ErrorCode.CONNECTION_FAILED, "网络连接失败");
    }

    /**
     * Lists the trade reviews that concern a user. Errors record a code and return null directly.
     * page and perpage are sent without checks. An empty page gives EMPTY_DATA on page 1 and
     * END_OF_DATA otherwise.
     */
    public ArrayList<TradeReviewInfo> getTradeReviewsByUserId(String userid, int page, int perpage) {
        if (userid == null) {
            setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请选择观察的用户");
            return null;
        }
        // The parameters are built before the token check, and the token is appended once that
        // check passes.
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("userid", userid));
        listParams.add(new BasicNameValuePair("page", Integer.toString(page)));
        listParams.add(new BasicNameValuePair("perpage", Integer.toString(perpage)));
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        OAuthManager.ErrorCode errorCode = mOAuth.checkToken(mOAuth.getLatestUsr());
        if (errorCode != OAuthManager.ErrorCode.SUCCED) {
            setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
            return null;
        }
        String strAccessToken = mOAuth.getLatestUsr().accessToken;
        listParams.add(new BasicNameValuePair("access_token", strAccessToken));
        String strParams = URLEncodedUtils.format(listParams, "UTF-8");
        try {
            URL url = new URL(GETTRADEREVIEWBYUSERID);
            // Cast to the plain HttpURLConnection type. HttpsURLConnection is a subclass of it, so
            // the same calls apply.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(context.getResources().getInteger(
                    R.integer.CONNECTION_TIMEOUT));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            connection.getOutputStream().write(strParams.toString().getBytes());
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                String strResult = StreamTool.readInputStream(connection.getInputStream(), "GBK");
                JSONObject obj = new JSONObject(strResult);
                // This endpoint reports its status under "uniError" rather than "err".
                if (!obj.getString("uniError").equals("0")) {
                    setErrorCode(ErrorCode.SPECIFY_BY_MSG, obj.getString("msg"));
                    return null;
                }
                ArrayList<TradeReviewInfo> tradeInfos = new ArrayList<TradeReviewInfo>();
                JSONArray resultArray = obj.getJSONArray("result");
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject object = resultArray.getJSONObject(i);
                    JSONObject objectTrade = object.getJSONObject("Trade");
                    JSONObject objectCover = object.getJSONObject("Cover");
                    JSONObject objectSeller = object.getJSONObject("Seller");
                    JSONObject objectBuyer = object.getJSONObject("Buyer");
                    // The head icons come as separate top-level objects per row, not nested inside
                    // Seller or Buyer.
                    JSONObject objectSellerHeadIcon = object.getJSONObject("SellerHeadIcon");
                    JSONObject objectBuyerHeadIcon = object.getJSONObject("BuyerHeadIcon");

                    TradeReviewInfo tradeInfo = new TradeReviewInfo();
                    // Only the fields read below are filled. Every other TradeReviewInfo field
                    // keeps its Java default.
                    tradeInfo.userid = objectTrade.getString("userid");
                    tradeInfo.sellerid = objectTrade.getString("seller");
                    tradeInfo.itemid = objectTrade.getString("itemid");
                    tradeInfo.snapshot_title = objectTrade.getString("snapshot_title");
                    tradeInfo.snapshot_content = objectTrade.getString("snapshot_content");
                    tradeInfo.snapshot_cover = objectTrade.getString("snapshot_cover");
                    tradeInfo.review_state = objectTrade.getInt("review_state");
                    tradeInfo.review_buy_text = objectTrade.getString("review_buy_text");
                    tradeInfo.review_buy_time = objectTrade.getString("review_buy_time");
                    tradeInfo.review_sell_text = objectTrade.getString("review_sell_text");
                    tradeInfo.review_sell_time = objectTrade.getString("review_sell_time");
                    // A "null" rank keeps the -1 default declared on TradeReviewInfo, which tells
                    // it apart from a real rank of 1 to 5.
                    if (!objectTrade.getString("review_buy_rank").equals("null"))
                        tradeInfo.review_buy_rank = objectTrade.getInt("review_buy_rank");
                    if (!objectTrade.getString("review_sell_rank").equals("null"))
                        tradeInfo.review_sell_rank = objectTrade.getInt("review_sell_rank");

                    tradeInfo.coverHash = objectCover.getString("hash");
                    tradeInfo.sellerNickname = objectSeller.getString("nickname");
                    tradeInfo.sellerSchoolid = objectSeller.getString("schoolid");
                    tradeInfo.sellerHeadIconId = objectSeller.getString("headiconid");
                    tradeInfo.sellerHeadIcon = objectSellerHeadIcon.getString("hash");
                    tradeInfo.buyerNickname = objectBuyer.getString("nickname");
                    tradeInfo.buyerSchoolid = objectBuyer.getString("schoolid");
                    tradeInfo.buyerHeadIconId = objectBuyer.getString("headiconid");
                    tradeInfo.buyerHeadIcon = objectBuyerHeadIcon.getString("hash");
                    tradeInfos.add(tradeInfo);
                }
                // Nothing is returned for an empty page; only the recorded code separates "none at
                // all" from "end of data".
                if (tradeInfos.isEmpty()) {
                    if (page == 1)
                        setErrorCode(ErrorCode.EMPTY_DATA, "没有评论");
                    else
                        setErrorCode(ErrorCode.END_OF_DATA, "没有更多数据了");
                    return null;
                }
                setErrorCode(ErrorCode.SUCCEED, "成功");
                return tradeInfos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
        return null;
    }

    /**
     * Submits a review for a trade. A rank of -1 means no star was picked and gets its own
     * message. Any other value outside 1 to 5, such as 0 or 7, gets the range message. The text
     * must be non-empty, and the reply status is read from "uniError".
     */
    public ErrorCode reviewToTrade(String tradeid, int rank, String text) {
        String strUrl = REVIEW_TO_TRADE;
        if (tradeid == null) {
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请选择订单");
        }
        if (rank == -1) {
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请选择评价星级");
        } else if (rank != 1 && rank != 2 && rank != 3 && rank != 4 && rank != 5) {
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请选择1~5合法评价星级");
        }
        if (text == null || text.equals("")) {
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, "请输入评价内容");
        }
        // The parameter names here are tradeid, rank and text, which differ from the names
        // markTrade uses.
        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        listParams.add(new BasicNameValuePair("tradeid", tradeid));
        listParams.add(new BasicNameValuePair("rank", Integer.toString(rank)));
        listParams.add(new BasicNameValuePair("text", text));
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        OAuthManager.ErrorCode errorCode = mOAuth.checkToken(mOAuth.getLatestUsr());
        if (errorCode != OAuthManager.ErrorCode.SUCCED) {
            return setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
        }
        String strAccessToken = mOAuth.getLatestUsr().accessToken;
        listParams.add(new BasicNameValuePair("access_token", strAccessToken));
        String strParams = URLEncodedUtils.format(listParams, "UTF-8");
        try {
            URL url = new URL(strUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(context.getResources().getInteger(
                    R.integer.CONNECTION_TIMEOUT));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            connection.getOutputStream().write(strParams.toString().getBytes());
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                String strResult = StreamTool.readInputStream(connection.getInputStream(), "GBK");
                JSONObject obj = new JSONObject(strResult);
                // Success means uniError equals "0" after getString's conversion to text.
                if (!obj.getString("uniError").equals("0")) {
                    return setErrorCode(ErrorCode.SPECIFY_BY_MSG, obj.getString("msg"));
                } else {
                    return setErrorCode(ErrorCode.SUCCEED, "评价成功");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
    }

    /**
     * transport is a bit mask: bit 1 and bit 2 each add one label, joined by "、" when both are
     * set. For example, 3 gives both labels, 1 gives only the first, and 0 or any value with
     * neither bit set gives "".
     */
    public String getTransportCh(int transport) {
        String ret = "";
        if ((transport & 1) > 0)
            ret += "自行联系";
        // The separator is added only when a label has already been written.
        if ((transport & 2) > 0)
            ret += (ret.equals("") ? "" : "、") + "服务点自提";
        return ret;
    }

    /**
     * payment uses the same bit layout as transport. For example, 2 gives only the online-payment
     * label and 3 gives both.
     */
    public String getPaymentCh(int payment) {
        String ret = "";
        if ((payment & 1) > 0)
            ret += "货到付款";
        if ((payment & 2) > 0)
            ret += (ret.equals("") ? "" : "、") + "在线支付";
        return ret;
    }

    /**
     * A side may leave a review only on a finished trade whose review value lacks its own bit. For
     * example, a seller with review 1 (buyer done) gets true, and with review 2 gets false. Any
     * unfinished trade or a null role gives false, and tradeInfo must be non-null.
     */
    public static boolean getMarkReviewAbility(ROLE role, TradeInfo tradeInfo) {
        boolean markable = false;
        if (tradeInfo.state.trade == TRADE_STATE_FINISHED) {
            if (role == ROLE.seller) {
                if (tradeInfo.state.review == REVIEW_STATE_NONE || tradeInfo.state.review == REVIEW_STATE_BUYER_SIDE) {
                    markable = true;
                }
            } else if (role == ROLE.buyer) {
                if (tradeInfo.state.review == REVIEW_STATE_NONE || tradeInfo.state.review == REVIEW_STATE_SELLER_SIDE) {
                    markable = true;
                }
            }
        }
        return markable;
    }

    /**
     * The mirror of getMarkReviewAbility: on a finished trade, a side may view reviews once its
     * own bit is set. For example, a buyer with review 1 or 3 gets true, and with 2 gets false.
     */
    public static boolean getSeeReviewAbility(ROLE role, TradeInfo tradeInfo) {
        boolean successful = false;
        if (tradeInfo.state.trade == TRADE_STATE_FINISHED) {
            if (role == ROLE.seller) {
                if (tradeInfo.state.review == REVIEW_STATE_BOTH || tradeInfo.state.review == REVIEW_STATE_SELLER_SIDE) {
                    successful = true;
                }
            } else if (role == ROLE.buyer) {
                if (tradeInfo.state.review == REVIEW_STATE_BOTH || tradeInfo.state.review == REVIEW_STATE_BUYER_SIDE) {
                    successful = true;
                }
            }
        }
        return successful;
    }

    /**
     * Builds the status label, color and two action buttons for one side of a trade. A pending
     * cancellation outranks the trade state unless the trade is already canceled: the buyer may
     * withdraw the request and the seller may accept it. Otherwise the trade state, and for
     * waiting-to-ship trades the pay state, chooses the hints. A null trade returns null.
     */
    public static StateInfo getState(ROLE role, TradeInfo trade) {
        if (trade == null)
            return null;
        StateInfo ret = new StateInfo();
        // cancel is nonzero once a cancellation has been requested. For example, trade 2 with
        // cancel 1 shows the request, while trade 11 with cancel 1 falls through to the canceled
        // branch.
        if (trade.state.trade != TRADE_STATE_CANCELED && trade.state.cancel != 0) {
            if (role == ROLE.buyer) {
                return ret.setStateHint("申请取消", R.color.R500_normal)
                        .setOperationState(false, "确认收货", null)
                        .setCancelState(true, "撤销申请", StateInfo.Action.REJECT_CANCEL);
            } else if (role == ROLE.seller) {
                return ret.setStateHint("申请取消", R.color.R500_normal)
                        .setOperationState(false, "确认发货", null)
                        .setCancelState(true, "接受取消", StateInfo.Action.ACCEPT_CANCEL);
            }
        }
        // A role that is neither buyer nor seller, or a trade value outside the four constants,
        // leaves ret with empty hints, both flags false and color 0.
        switch (trade.state.trade) {
            case TRADE_STATE_WAIT_FOR_SEND:
                // pay is -1 while waiting, 0 when unpaid and 1 when paid, per the State field
                // comments. Any other value leaves ret at its defaults.
                switch (trade.state.pay) {
                    case -1:
                        if (role == ROLE.buyer) {
                            ret = ret.setStateHint("等待交易", R.color.Y500_normal)
                                    .setOperationState(false, "确认收货", null)
                                    .setCancelState(true, "申请取消", StateInfo.Action.CANCEL);
                        } else if (role == ROLE.seller) {
                            ret = ret.setStateHint("等待交易", R.color.G500_normal)
                                    .setOperationState(true, "确认发货", StateInfo.Action.DELIVER)
                                    .setCancelState(false, "接受取消", null);
                        }
                        break;
                    // Unpaid: only the buyer can act, paying or cancelling outright. The seller's
                    // buttons are both disabled.
                    case 0:
                        if (role == ROLE.buyer) {
                            ret = ret.setStateHint("未支付", R.color.G500_normal)
                                    .setOperationState(true, "支付订单", StateInfo.Action.PAY)
                                    .setCancelState(true, "直接取消", StateInfo.Action.CANCEL);
                        } else if (role == ROLE.seller) {
                            ret = ret.setStateHint("未支付", R.color.Y500_normal)
                                    .setOperationState(false, "确认发货", null)
                                    .setCancelState(false, "接受取消", null);
                        }
                        break;
                    // Paid: the seller may ship, and the buyer may only ask to cancel.
                    case 1:
                        if (role == ROLE.buyer) {
                            ret = ret.setStateHint("等待发货", R.color.Y500_normal)
                                    .setOperationState(false, "确认收货", null)
                                    .setCancelState(true, "申请取消", StateInfo.Action.CANCEL);
                        } else if (role == ROLE.seller) {
                            ret = ret.setStateHint("等待发货", R.color.G500_normal)
                                    .setOperationState(true, "确认发货", StateInfo.Action.DELIVER)
                                    .setCancelState(false, "接受取消", null);
                        }
                        break;
                }

                break;

            // In transit, only the buyer's receive button is enabled. No cancellation can be
            // started from either side.
            case TRADE_STATE_WAIT_FOR_RECEIVE:
                if (role == ROLE.buyer) {
                    ret = ret.setStateHint("等待收货", R.color.G500_normal)
                            .setOperationState(true, "确认收货", StateInfo.Action.RECEIVE)
                            .setCancelState(false, "申请取消", null);
                } else if (role == ROLE.seller) {
                    ret = ret.setStateHint("等待收货", R.color.Y500_normal)
                            .setOperationState(false, "已发货", null)
                            .setCancelState(false, "接受取消", null);
                }
                break;

            // Both sides see a finished trade with every button disabled. Review eligibility is
            // decided separately by the ability helpers.
            case TRADE_STATE_FINISHED:
                if (role == ROLE.buyer) {
                    ret = ret.setStateHint("已完成", R.color.text_minor)
                            .setOperationState(false, "已收货", null)
                            .setCancelState(false, "申请取消", null);
                } else if (role == ROLE.seller) {
                    ret = ret.setStateHint("已完成", R.color.text_minor)
                            .setOperationState(false, "已发货", null)
                            .setCancelState(false, "接受取消", null);
                }
                break;

            // A canceled trade has no enabled action. It still fills both hint texts so the
            // buttons have labels.
            case TRADE_STATE_CANCELED:
                if (role == ROLE.buyer) {
                    ret = ret.setStateHint("已取消", R.color.text_light)
                            .setOperationState(false, "确认收货", null)
                            .setCancelState(false, "申请取消", null);
                } else if (role == ROLE.seller) {
                    ret = ret.setStateHint("已取消", R.color.text_light)
                            .setOperationState(false, "确认发货", null)
                            .setCancelState(false, "接受取消", null);
                }
                break;
        }
        return ret;
    }

    /**
     * The constant names are sent verbatim as the "type" parameter by getTradeList, so renaming
     * one changes the request.
     */
    public enum STAGE {
        all, WAIT_FOR_PAY, WAIT_FOR_CONFIRM, WAIT_FOR_RECEIVE, WAIT_FOR_REVIEW
    }

    /**
     * The constant names are sent as the "role" parameter. getState and the ability helpers also
     * use them to choose a side.
     */
    public enum ROLE {
        seller, buyer
    }

    /**
     * Sent by responseToCancelTrade as its "action" parameter, using the constant names.
     */
    public enum ACTION {
        accept, reject
    }

    /**
     * Mirrors the server's State object. Each field is filled from the same-named JSON key by both
     * fetch methods.
     */
    public static class State implements Serializable {
        /**
         * Holds one of the TRADE_STATE_ constants.
         */
        public int trade;

        public int cancel;//0:未取消，非0:已申请取消

        public int pay;//-1:等待交易 0:未支付 1:已支付

        public int review;//00（0） 双方未评价, 01 （1）买家已评价, 10 (2）卖家已评价,11(3) 双方已评价

    }

    /**
     * One party's review of a trade, filled only by getTradeDetail.
     */
    public static class Review implements Serializable {

        /**
         * Stays 0 when the server sends a null rank, because no default value is set.
         */
        public int rank;

        public String comment;

        public String create;
    }

    /**
     * One side of a trade. nickname, headId and headHash remain null whenever the server sent a
     * null nickname.
     */
    public static class User implements Serializable {
        public String id;
        public String nickname;
        public String headId;
        public String headHash;

        /**
         * Pre-allocated so the detail parser can assign review fields without a null check.
         */
        public Review review = new Review();
    }

    /**
     * Image reference for a trade or an item.
     */
    public static class Cover implements Serializable {
        public String id;
        public String hash;
        /**
         * -1 marks a dimension the server did not report.
         */
        public int width = -1;
        public int height = -1;
    }

    /**
     * One line item of a trade. comment is filled only by getTradeDetail.
     */
    public static class TradeItem implements Serializable {
        public String id;
        public int amount;
        public String comment;
        public String title;
        public int price;

        /**
         * Pre-allocated for the same reason as User.review.
         */
        public Cover cover = new Cover();
    }

    /**
     * Display model produced by getState. Each setter returns this so calls can chain, and fields
     * left unset keep empty strings, false and 0.
     */
    public static class StateInfo {
        public String operationHint = "", cancelHint = "", stateHint = "";
        /**
         * Android color resource id; 0 means none was chosen.
         */
        public int colorResid;
        public boolean isOperable, isCancelable;
        /**
         * A null action marks a button that has nothing to trigger; getState always pairs it with
         * a false flag.
         */
        public Action operationAction, cancelAction;

        public StateInfo setCancelState(boolean cancelable, String cancelHint, Action cancelAction) {
            this.isCancelable = cancelable;
            this.cancelHint = cancelHint;
            this.cancelAction = cancelAction;
            return this;
        }

        public StateInfo setOperationState(boolean operable, String operationHint, Action operationAction) {
            this.isOperable = operable;
            this.operationHint = operationHint;
            this.operationAction = operationAction;
            return this;
        }

        public StateInfo setStateHint(String stateHint, int colorResid) {
            this.stateHint = stateHint;
            this.colorResid = colorResid;
            return this;
        }

        /**
         * The actions a StateInfo button can trigger.
         */
        public enum Action {
            DELIVER, RECEIVE, PAY, MARK, CANCEL,ACCEPT_CANCEL,REJECT_CANCEL
        }
    }

    /**
     * A parsed trade. Its nested objects and item list are allocated up front so both parsers can
     * assign into them directly.
     */
    public static class TradeInfo implements Serializable {
        public String id;
        public String create, modify;
        public int totalitems;
        public int totalprice;
        public String phone;
        public String email;
        public String comment;
        public int transport;
        public int payment;

        /**
         * The status fields that getState and the ability helpers read.
         */
        public State state = new State();

        /**
         * Filled only by getTradeList.
         */
        public Cover cover = new Cover();

        public User seller = new User();
        public User buyer = new User();

        public ArrayList<TradeItem> tradeItems = new ArrayList<TradeItem>();
    }

    /**
     * A review row from getTradeReviewsByUserId. Only the review, snapshot, id and party fields
     * read there are filled; the rest keep their defaults.
     */
    public static class TradeReviewInfo implements Serializable {
        public String id;
        public String userid;
        public String sellerid;
        public String itemid;
        public String snapshot_title;
        public String snapshot_content;
        public String snapshot_cover;
        public int snapshot_price;
        public int trade_transport;
        public int trade_payment;
        public String trade_remark;
        public String trade_trans_remark;
        public int amount;
        public String contact_email;
        public String contact_phone;
        public int trade_state;
        public int paystate;
        public int sellerAuthState;
        public int buyerAuthstate;
        public String addtime;
        public String edittime;
        public int relative_trade;
        public int review_state;
        public String review_buy_text;
        public String review_buy_time;
        public String review_sell_text;
        public String review_sell_time;
        public int cancel_state;
        /**
         * -1 means no rank was given, so 0 is never mistaken for "none".
         */
        public int review_buy_rank = -1;
        public int review_sell_rank = -1;

        public String coverHash;
        public String sellerNickname;
        public String sellerSchoolid;
        public String sellerHeadIconId;
        public String sellerHeadIcon;
        public String buyerNickname;
        public String buyerSchoolid;
        public String buyerHeadIconId;
        public String buyerHeadIcon;
    }

    /**
     * Order form for createTrade. It extends ErrorBase so that addItem can report its own result.
     * Its fields are protected, and the enclosing class reads them directly.
     */
    public static class TradeCreatingInfo extends ErrorBase {
        protected String phone;
        protected String email;
        protected int transport;
        protected int payment;
        protected String comment;

        protected ArrayList<Item> items;

        /**
         * Starts with an empty item list. At least one addItem call is needed before createTrade
         * will send anything.
         */
        public TradeCreatingInfo(String phone, String email, int transport, int payment, String comment) {

            this.phone = phone;
            this.email = email;
            this.transport = transport;
            this.payment = payment;
            this.comment = comment;

            items = new ArrayList<Item>();
        }

        /**
         * Appends one line to the order. A null id or a zero or negative amount is rejected
         * without changing the list. The same id added twice yields two separate lines, and
         * comment may be null.
         */
        public ErrorCode addItem(String itemid, int amount, String comment) {
            if (itemid == null)
                return setErrorCode(ErrorCode.EMPTY_ITEMID, "请选择商品");
            if (amount <= 0)
                return setErrorCode(ErrorCode.EMPTY_AMOUNT, "请选择购买数量");
            Item item = new Item();
            item.itemid = itemid;
            item.amount = amount;
            item.comment = comment;
            items.add(item);
            return setErrorCode(ErrorCode.SUCCEED, "添加商品成功");
        }

        /**
         * Serializes the items as a JSON array of {id, amount, comment}. For example, one item "a"
         * with amount 2 and no comment gives [{"id":"a","amount":2}]. Returns null when there are
         * no items or when serialization throws.
         */
        public String getItemJsonString() {
            String jsonString = null;
            if (items == null || items.size() == 0)
                return jsonString;
            JSONObject jObject;
            JSONArray jArray = new JSONArray();
            try {
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);
                    jObject = new JSONObject();
                    jObject.put("id", item.itemid);
                    jObject.put("amount", item.amount);
                    // The comment key is written only when a comment exists, so items without one
                    // carry just id and amount.
                    if (item.comment != null)
                        jObject.put("comment", item.comment);
                    jArray.put(jObject);
                }
                jsonString = jArray.toString();
            } catch (Exception e) {
            }
            return jsonString;
        }

        /**
         * Plain holder for one order line; instances are created only by addItem.
         */
        static class Item {

            protected String itemid;
            protected int amount;
            protected String comment;
        }
    }
}
