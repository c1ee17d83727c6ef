/*
 * Wraps a remote item-market HTTP API for Android. It can search pages of items, fetch one item's
 * detail, list and post replies, and remove an item. Each public call builds a URL-encoded POST
 * form and sends it through a new DefaultHttpClient, with timeouts read from integer resources of
 * the stored Context. It then decodes the body as GBK and maps the JSON into the inner data
 * classes. Every call reports its outcome twice: through its return value (null or an ErrorCode)
 * and by overwriting the shared errorCode/strErrMsg pair, which callers read right afterwards. The
 * single instance also keeps the paging cursor that links successive searches, and the reply and
 * removal calls first obtain an access token through OAuthManager.
 */
package com.ralnodor.tools;

import android.content.Context;

import com.ralnodor.boxbuy.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemManager {
	public static final String SEARCHITEMSURI = "http://v2.api.market.example/searchItems";
	public static final String ITEMDETAILSURI = "http://v2.api.market.example/getItemDetail";
	public static final String ITEMREPLYURI = "http://v2.api.market.example/getItemReplies";
	public static final String ADDITEMREPLY = "https://v2.api.market.example/addItemReply";
	public static final String REMOVEITEMURI = "https://v2.api.market.example/removeItem";
	/**
	 * The one shared object, so every caller sees the same errorCode, strErrMsg and timestamp.
	 */
	private static ItemManager instance;
	/**
	 * Search cursor from the last search response, where -1 means none. It is sent as search_after
	 * on later pages and is cleared only when page 1 is requested.
	 */
	private long timestamp;
	/**
	 * Replaced on every getInstance call. It supplies the timeout resources and the OAuthManager
	 * lookup for all requests.
	 */
	private Context context ;
	/**
	 * Outcome of the most recent request method, overwritten by each one together with strErrMsg.
	 */
	private ErrorCode errorCode;
	private String strErrMsg = null;
	
	/**
	 * Status values set by this class. SPECIFY_BY_MSG and UNKNWON carry a message from the server
	 * or from OAuthManager in strErrMsg instead of a fixed text.
	 */
	public enum ErrorCode {
		SUCCED,
		ILLEGAL_ITEM_ID,
		CONNECTION_FAILED,
		INVALID_SCHOOLID,
		INVALID_LOCATION,
		INVALID_PAGES,
		INVALID_PERPAGE,
		INVALID_USERID,
		END_OF_DATA,
		EMPTY_CONTENT,
		SPECIFY_BY_MSG,
		INVALID_ITEMID,
		UNKNWON
		};
	
	private ItemManager() {}
	
	public String getErrMsg()	{	return strErrMsg;	}
		
	/**
	 * Sets the code and message together and returns the code, so methods that return ErrorCode
	 * can simply return this call.
	 */
	private ErrorCode setErrorCode(ErrorCode errorcode,String msg) {
		strErrMsg = msg;
		errorCode = errorcode;
		return errorcode;
	}
	
	/**
	 * Creation is double-checked under the class lock. The context assignment sits outside the
	 * lock and runs on every call, so the latest caller's context is used by all later requests.
	 */
	public static ItemManager getInstance(Context context) {
		
		if (instance==null) {
			synchronized (ItemManager.class) {
				if (instance==null) {
					instance = new ItemManager();
				}
			}
		}	 
		instance.context = context;
		return instance;
	}
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	/**
	 * One reply as mapped by getReplies. date holds the server's addtime string unparsed.
	 */
	public class ReplyData {
		public String nickname = null;
		public String headIconId = null;
		public String content = null;
		public String headHash = null;
		public String date = null;
		public String userid = null;
	}
	
	//商品基本信息,即最小的商品信息
	public class ItemBasicInfo {
		public String itemid		= null;
		public String title			= null;
		/**
		 * price and oldprice start at -1 and are overwritten by the parsed integers. coverWidth
		 * and coverheight stay 0 when the Cover object has null for them.
		 */
		public int price		= -1;
		public int oldprice		= -1;
		public String coverid		= null;
		public String coverHash		= null;
		public int coverWidth;
		public int coverheight;
		public String nickname		= null;
		public String schoolid		= null;
		public String locationid	= null;
		public String edittime;
		public int degree;
		public int amount;
		public String sellerHeadIconId;
		public String sellerHeadIconHash;
	}
	
	//商品扩展信息，包括商品的所有属性
	public class ItemExtendedInfo {
		/**
		 * Image id and hash pair, appended by addImage in the order the server lists them.
		 */
		public class ImageData		{
			public String imageid;
			public String hash;
			public ImageData(String Imageid, String Hash)  {
				imageid = Imageid;
				hash = Hash;
			}
		};
		
		public String itemid;
		public String title;
		public int price;
		public int oldprice;
		public String coverid;
		public String coverHash;
		public int coverheight;
		public int coverWidth;
		public String nickname;
		public String schoolid;
		public String classid;
		public String userid;
		/**
		 * getItemDetails fills both this and nickname from the same seller nickname field.
		 */
		public String sellerNickname = null;
		/**
		 * Filled from the item's location field, not a separate campus field.
		 */
		public String campus;
		public int amount;
		public int degree;
		public int payment;
		public int transport;
		public String content;
		public String edittime;
		/**
		 * Taken from the item's reply count field.
		 */
		public int commentNumber;
		/**
		 * Stays null until the first addImage call, so an item whose Images array is empty ends
		 * with null rather than an empty list.
		 */
		public ArrayList<ImageData> images = null;
		public String sellerHeadIconId;
		public String sellerHeadIconHash;
		
		/**
		 * Creates the list lazily on the first image, then appends.
		 */
		public void addImage(String Imageid, String Hash) {
			if (images==null) {
				images = new ArrayList<ImageData>();
			}
			images.add(new ImageData(Imageid, Hash));
		}
	}
	
	//获得商品的基本信息
	public ArrayList<ItemBasicInfo> getItemBasics(String schoolid,String location,int pages,int perpage,String userid,String searchKey,String classid,boolean hideLack) {
		// Requesting page 1 starts a new search, so the cursor is cleared before any validation.
		// For example, page 1 sends no search_after and stores the returned timestamp, and page 2
		// then sends that timestamp.
		if (pages == 1) {
			timestamp = -1;
		}
		
		//参数验证
		if (schoolid == null) {
			// schoolid is the only required argument; the other nulls below get default values.
			setErrorCode(ErrorCode.INVALID_SCHOOLID, "请选择正确学校");
			return null;
		}
		if (classid == null) {
			classid = "0";
		}
		// A negative page becomes 1 and a negative perpage becomes 30; zero is passed through
		// unchanged.
		if (pages <= -1) {
			pages = 1;
		}
		if (perpage <= -1) {
			perpage = 30;
		}
		if (userid == null) {
			userid = "0";
		}
		
		//添加对应的参数，而后执行
		HttpPost httpRequst = new HttpPost(SEARCHITEMSURI);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair ("q",searchKey));
		if (schoolid != null) 
			params.add(new BasicNameValuePair ("schoolid",schoolid));
		// location is optional and is left out of the form entirely when null.
		if (location != null) 
			params.add(new BasicNameValuePair ("location", location));
		params.add(new BasicNameValuePair ("p",Integer.toString(pages)));
		params.add(new BasicNameValuePair ("pp",Integer.toString(perpage)));
		params.add(new BasicNameValuePair ("c",classid));
		// filters and price are always sent as an empty JSON array and an empty string.
		params.add(new BasicNameValuePair ("filters","[]"));
		params.add(new BasicNameValuePair ("price",""));
		params.add(new BasicNameValuePair ("userid",userid));
		params.add(new BasicNameValuePair ("hidelack", hideLack ? "true" : "false"));

		// Sent only after an earlier response in this search supplied a timestamp.
		if (-1 != timestamp) {	params.add(new BasicNameValuePair ("search_after", Long.toString(timestamp))); 	}
		
		//执行取列表命令
		ArrayList<ItemBasicInfo> itemBasicInfos = new ArrayList<ItemBasicInfo>();
		
		try {
			HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequst.setEntity(requestHttpEntity);
			HttpClient mClient = new DefaultHttpClient();
			// A new client is built per call with connect and read timeouts from resources, so
			// connections are never reused between calls.
			mClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
								.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse response = mClient.execute(httpRequst);
			// Any status other than 200 skips parsing and falls through to the CONNECTION_FAILED
			// result at the end.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// The request form is encoded as UTF-8, but the response body is decoded as GBK.
				String strResult = EntityUtils.toString(response.getEntity(),"GBK");
				JSONObject allItemsBasic = new JSONObject(strResult);
				JSONArray itemBasicArray = allItemsBasic.getJSONArray("result");
				int totalPage = allItemsBasic.getInt("totalpage");
								
				// An empty result set is detected before the page comparison and is reported as
				// EMPTY_CONTENT rather than END_OF_DATA.
				if (totalPage == 0) {
					setErrorCode(ErrorCode.EMPTY_CONTENT, "暂时没有数据");
					return null;
				}
				
				// Example: with totalpage 3, a request for page 4 returns null with END_OF_DATA.
				if (pages > allItemsBasic.getInt("totalpage")) {
					setErrorCode(ErrorCode.END_OF_DATA, "没有更多数据了");
					return null;
				}
				
				// A short page is accepted only when the server reports it as the last page.
				// Example: perpage 30 with 12 results on page 2 of 3 fails, while the same on page
				// 3 of 3 succeeds. The check uses the requested perpage, not the server's pp.
				if (itemBasicArray.length() != perpage && (allItemsBasic.getInt("page") != allItemsBasic.getInt("totalpage"))) {
					//使用itemBasicArray.length() != allItemsBasic.getInt("pp")来校正毫无意义，当总页数与当前页数相同时，结果的总数目可以小于预期
					setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
					return null;
				}
				// When the response's timestamp is null, the previous cursor is kept.
				if (!allItemsBasic.isNull("timestamp")) {
					timestamp = allItemsBasic.getLong("timestamp");
				}


				// Every element must contain Item, Cover, Seller and SellerHeadIcon objects. If
				// any key is missing, a JSONException drops the whole page and reports
				// CONNECTION_FAILED.
				for (int i=0;i < itemBasicArray.length(); i++) {
					ItemBasicInfo itemBasicInfo = new ItemBasicInfo();
					JSONObject arrayElementJSON = itemBasicArray.getJSONObject(i);
					JSONObject itemBasicJsonObject = arrayElementJSON.getJSONObject("Item");
					JSONObject coverJsonObject = arrayElementJSON.getJSONObject("Cover");
					JSONObject sellerJsonObject = arrayElementJSON.getJSONObject("Seller");
					JSONObject sellerHeadIconObject = arrayElementJSON.getJSONObject("SellerHeadIcon");
					
					itemBasicInfo.itemid = itemBasicJsonObject.getString("itemid");
					itemBasicInfo.title = itemBasicJsonObject.getString("title");
					itemBasicInfo.price = itemBasicJsonObject.getInt("price");
					itemBasicInfo.oldprice = itemBasicJsonObject.getInt("oldprice");
					
					itemBasicInfo.amount = itemBasicJsonObject.getInt("amount");
					
					itemBasicInfo.coverHash = coverJsonObject.getString("hash");
					// Cover height and width are optional; the other fields are read with getters
					// that throw when absent.
					if (!coverJsonObject.isNull("height"))
						itemBasicInfo.coverheight = coverJsonObject.getInt("height");
					if (!coverJsonObject.isNull("width"))
						itemBasicInfo.coverWidth = coverJsonObject.getInt("width");
					
					itemBasicInfo.coverid = itemBasicJsonObject.getString("cover");
					itemBasicInfo.nickname = sellerJsonObject.getString("nickname");
					itemBasicInfo.schoolid = itemBasicJsonObject.getString("schoolid");
					itemBasicInfo.locationid = itemBasicJsonObject.getString("location");
					itemBasicInfo.edittime = itemBasicJsonObject.getString("edittime");
					itemBasicInfo.degree = itemBasicJsonObject.getInt("degree");
					
					// The head icon id comes from Seller, while its hash comes from the separate
					// SellerHeadIcon object.
					itemBasicInfo.sellerHeadIconId = sellerJsonObject.getString("headiconid");
					itemBasicInfo.sellerHeadIconHash = sellerHeadIconObject.getString("hash"); 
					
					itemBasicInfos.add(itemBasicInfo);
				}
				setErrorCode(ErrorCode.SUCCED, "成功！");
				return itemBasicInfos;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		// Reached on a non-200 status or any caught exception, so JSON parse errors are also
		// reported as a connection failure.
		setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
		return null;
	}
	
	//获取一个商品的详细信息（比列表多一些内容）
	public ItemExtendedInfo getItemDetails(String itemid) {
		// The result object and request are built before the null check, but nothing is sent when
		// itemid is null.
		ItemExtendedInfo itemExtendedInfo = new ItemExtendedInfo();
		HttpPost httpRequst = new HttpPost(ITEMDETAILSURI);
		
		//参数验证
		if (itemid == null) {
			setErrorCode(ErrorCode.ILLEGAL_ITEM_ID, "不合法的商品编号");
			return null;
		}
		
		//添加对应的参数，而后执行
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair ("itemid",itemid));
		
		try {
			HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequst.setEntity(requestHttpEntity);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
									.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse response = httpClient.execute(httpRequst);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity(),"GBK");
				JSONObject allItemDetails = new JSONObject(strResult);
				
				//如果发生错误？
				if (!allItemDetails.isNull("err")) {
					setErrorCode(ErrorCode.UNKNWON, allItemDetails.getString("msg"));
					return null;
				}
				
				JSONObject itemDetailsJsonObject = allItemDetails.getJSONObject("Item");
				JSONObject itemCoverJsonObject = allItemDetails.getJSONObject("Cover");
				JSONObject itemSellerJsonObject = allItemDetails.getJSONObject("Seller");
				JSONObject sellerHeadIconJsonObject = allItemDetails.getJSONObject("SellerHeadIcon");
				// Images must be present in the response, even as an empty array, or parsing
				// throws.
				JSONArray itemImages = allItemDetails.getJSONArray("Images");
								
				//设置商品的图片信息
				for (int i=0; i<itemImages.length(); i++) {
					JSONObject one = itemImages.getJSONObject(i);
					itemExtendedInfo.addImage(one.getString("imageid"), one.getString("hash"));
				}
						
				// Field mapping mirrors getItemBasics, plus classid, content, reply count, payment
				// and transport.
				itemExtendedInfo.classid = itemDetailsJsonObject.getString("classid");
				itemExtendedInfo.itemid = itemDetailsJsonObject.getString("itemid");
				itemExtendedInfo.title = itemDetailsJsonObject.getString("title");
				itemExtendedInfo.price = itemDetailsJsonObject.getInt("price");
				itemExtendedInfo.oldprice = itemDetailsJsonObject.getInt("oldprice");
				itemExtendedInfo.schoolid = itemDetailsJsonObject.getString("schoolid");
				itemExtendedInfo.degree = itemDetailsJsonObject.getInt("degree");
				itemExtendedInfo. edittime = itemDetailsJsonObject.getString("edittime");
				itemExtendedInfo.coverHash = itemCoverJsonObject.getString("hash");
				if (!itemCoverJsonObject.isNull("height"))
					itemExtendedInfo.coverheight = itemCoverJsonObject.getInt("height");
				if (!itemCoverJsonObject.isNull("width"))
					itemExtendedInfo.coverWidth = itemCoverJsonObject.getInt("width");
				itemExtendedInfo.userid = itemSellerJsonObject.getString("userid");
				itemExtendedInfo.nickname = itemSellerJsonObject.getString("nickname");
				itemExtendedInfo.sellerHeadIconHash = sellerHeadIconJsonObject.getString("hash");
				
				itemExtendedInfo.sellerHeadIconId = itemSellerJsonObject.getString("headiconid");
				
				itemExtendedInfo.coverid = itemDetailsJsonObject.getString("cover");
				itemExtendedInfo.campus = itemDetailsJsonObject.getString("location");
				itemExtendedInfo.amount = itemDetailsJsonObject.getInt("amount");
				itemExtendedInfo.content = itemDetailsJsonObject.getString("content");
				itemExtendedInfo.commentNumber = itemDetailsJsonObject.getInt("reply");
				itemExtendedInfo.payment = itemDetailsJsonObject.getInt("payment");
				itemExtendedInfo.transport = itemDetailsJsonObject.getInt("transport");
				itemExtendedInfo.sellerNickname = itemSellerJsonObject.getString("nickname");
				
				setErrorCode(ErrorCode.SUCCED, "成功！");
				return itemExtendedInfo;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
		return null;
	}
	
	/**
	 * Validates the input, then requires a valid OAuth token before posting itemid, content and
	 * access_token. The returned code is also stored for getErrorCode.
	 */
	public ErrorCode addItemReplies(String itemid, String content) {
		//参数验证
		if (itemid == null) {
			return setErrorCode(ErrorCode.ILLEGAL_ITEM_ID, "请选择正确商品");
		} else if (content == null || content.equals("")) {
				// Only null or the exact empty string is rejected; whitespace-only content is
				// sent.
				return setErrorCode(ErrorCode.EMPTY_CONTENT, "评论内容不能为空");
		}
		
		//数据获取配置
		HttpPost httpRequst = new HttpPost(ADDITEMREPLY);
		
		//添加对应的参数，而后执行
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair ("itemid",itemid));
		params.add(new BasicNameValuePair("content", content));
		
		OAuthManager mOAuth = OAuthManager.getInstance(context);
		// The latest user's token is checked first. On failure OAuthManager's own message is
		// copied and no request is sent.
		if (mOAuth.checkToken(mOAuth.getLatestUsr()) != OAuthManager.ErrorCode.SUCCED) {
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
		}
		// getLatestUsr is called again after the check to read the token to send.
		String atoken = mOAuth.getLatestUsr().accessToken;

		params.add(new BasicNameValuePair("access_token", atoken));
		
		try {
			HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequst.setEntity(requestHttpEntity);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
									.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse response = httpClient.execute(httpRequst);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity(),"GBK");
				JSONObject itemReplyReceived = new JSONObject(strResult);
				// err is read as an integer: 0 means success, and any other value reports the
				// server's msg. A missing err throws and ends as CONNECTION_FAILED.
				if (itemReplyReceived.getInt("err")==0) {
					return setErrorCode(ErrorCode.SUCCED, "回复成功");
				} else {
					return setErrorCode(ErrorCode.UNKNWON, itemReplyReceived.getString("msg"));
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
	}
	
	//获得商品的评论资料
	public ArrayList<ReplyData> getReplies(String itemid,int page, int perpage) {
		// itemid, page and perpage are sent without validation. Unlike the other endpoints, this
		// response body is a bare JSON array.
		HttpPost httpRequst = new HttpPost(ITEMREPLYURI);
		
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		context.getResources().getInteger(R.integer.NUMBER_PER_EXTENDED);
		
		params.add(new BasicNameValuePair ("itemid",itemid));
		params.add(new BasicNameValuePair("page", Integer.toString(page)));
		params.add(new BasicNameValuePair("perpage", Integer.toString(perpage)));
		
		ArrayList<ReplyData> replyDatas = new ArrayList<ReplyData>();
		try {
			HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequst.setEntity(requestHttpEntity);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
									.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse response = httpClient.execute(httpRequst);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity(),"GBK");
				JSONArray itemReply = new JSONArray(strResult);
				
				// An empty array on page 1 gives EMPTY_CONTENT, and on later pages END_OF_DATA.
				// Both return null, so callers must check getErrorCode to tell them apart from a
				// failure.
				if (itemReply.length() == 0) {
					if (page==1) {
						setErrorCode(ErrorCode.EMPTY_CONTENT, "暂时没有评论");	
					} else {
						setErrorCode(ErrorCode.END_OF_DATA, "没有更多数据了");							
					}
					return null;
				}
								
				for (int i=0;i<itemReply.length(); i++) {
					ReplyData replyData = new ReplyData();
					JSONObject itemCurrent = itemReply.getJSONObject(i);
					// Each element must carry ItemReply, Account and HeadIcon objects, or the page
					// is dropped as CONNECTION_FAILED.
					JSONObject tempitemReply = itemCurrent.getJSONObject("ItemReply");
					JSONObject account = itemCurrent.getJSONObject("Account");
					JSONObject headicon = itemCurrent.getJSONObject("HeadIcon");
								
					replyData.nickname = account.getString("nickname");
					replyData.content = tempitemReply.getString("content");
					replyData.headHash = headicon.getString("hash");
					// headIconId comes from Account, while userid and the date come from the reply
					// record itself.
					replyData.headIconId = account.getString("headiconid");
					replyData.date = tempitemReply.getString("addtime");
					replyData.userid = tempitemReply.getString("userid");
					
					replyDatas.add(replyData);
				}
				setErrorCode(ErrorCode.SUCCED, "成功！");
				return replyDatas;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
		return null;
	}
	
	/**
	 * Uses the same flow as addItemReplies: validate itemid, require an OAuth token, then post
	 * itemid with access_token.
	 */
	public ErrorCode removeItem(String itemid) {
		//参数验证
		if (null==itemid) {
			return setErrorCode(ErrorCode.INVALID_ITEMID, "请指定要下架的商品");					
		}
		
		//数据获取配置
		HttpPost httpRequst = new HttpPost(REMOVEITEMURI);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair ("itemid", itemid));
		
		OAuthManager mOAuth = OAuthManager.getInstance(context);
		// On a failed token check the OAuthManager message is returned and nothing is sent.
		if (mOAuth.checkToken(mOAuth.getLatestUsr()) != OAuthManager.ErrorCode.SUCCED) {
			return setErrorCode(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
		}
		String atoken = mOAuth.getLatestUsr().accessToken;
		params.add(new BasicNameValuePair ("access_token", atoken));
				
		List<ReplyData> replyDatas = new ArrayList<ReplyData>();
		try {
			HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequst.setEntity(requestHttpEntity);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
									.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse response = httpClient.execute(httpRequst);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult=EntityUtils.toString(response.getEntity(),"GBK");
				JSONObject removeResponse = new JSONObject(strResult);
				// err is read as a string and compared to "0". org.json's getString converts a
				// numeric 0 to "0", so either form counts as success.
				if  (removeResponse.getString("err").equals("0")) {
					return setErrorCode(ErrorCode.SUCCED,"下架成功！");	
				} else {
					// Server failures here use SPECIFY_BY_MSG, whereas addItemReplies reports them
					// as UNKNWON.
					return setErrorCode(ErrorCode.SPECIFY_BY_MSG, removeResponse.getString("msg"));
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		// Reached on a non-200 status or any caught exception.
		return setErrorCode(ErrorCode.CONNECTION_FAILED, "连接失败");
	}
	
}
