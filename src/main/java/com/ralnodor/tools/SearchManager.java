/*
 * Records and reads a user's search history through the shared database helper, and fetches a list
 * of hot search terms from a remote endpoint. One instance is shared, and getInstance must be
 * called first so that the context and database helper are set. Each operation stores its outcome
 * in errorCode and strErrMsg, which callers read afterwards through getErrorCode and getStrErrMsg,
 * so those values reflect only the most recent call.
 */
package com.ralnodor.tools;

import android.content.Context;

import com.ralnodor.boxbuy.R;
import com.ralnodor.db.DatabaseHelper;
import com.ralnodor.db.SearchHelper;
import com.ralnodor.util.StreamTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;

/**
 * @category 提供搜索历史的查询与记录工具
 * 提供对历史记录的操作
 * 查询热点
*/

public class SearchManager {
	private Context context;
	private static String GET_HOTTEST_SEARCH = "http://v2.api.market.example/getHottestSearch";
	/**
	 * Used as the user id whenever insertHistory or getHistory receives a null id, so all such
	 * records are stored and queried under this one key.
	 */
	private static String EMPTY_USER = "872B4F371D29D47EE31D4BFBD074C6F5";  //用户为空时的替代id
	
	public static enum ErrorCode {
		  SUCCEED			
		, FILED_DOWNLOAD
		, SPECIFY_BY_MSG	//使用错误提示内容
		, CONNECTED_FAILED	//连接失败
		, EMPTY_CONTNET		//无内容，提交错误
		, EMPTY_DATA		//检查失败，数据为空
	};
	private String	strErrMsg;							//错误信息
	/**
	 * 设置错误状态，及错误提示内容
	*/
	public ErrorCode setErrorCode(ErrorCode code, String strErrMsg) {
		this.strErrMsg 	= strErrMsg;
		errorCode 		= code;
		return errorCode;
	}
	/**
	 * 获得最后操作的错误提示内容
	*/
	public String getStrErrMsg() {
		return strErrMsg;
	}
	/**
	 * 获得错误码
	*/
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	private ErrorCode 	errorCode;
	private DatabaseHelper data	= null;
	/**
	 * 获取单例
	*/
	private static SearchManager	m_this;
	/**
	 * Double-checked creation of the shared instance; the context is replaced on every call, while
	 * the database helper is looked up only once, from the first context given.
	 */
	public static SearchManager getInstance(Context context) {
		if(m_this == null) {
			synchronized (SearchManager.class) {
				if(m_this == null)
					m_this = new SearchManager();
			}
		}
		m_this.context = context;
		if(m_this.data == null)
			m_this.data = DatabaseHelper.getInstance(context);
		return m_this;
	}
	private SearchManager()	{ }
	
	/**
	 * 插入一条搜索历史
	*/
	public ErrorCode insertHistory(String userid, String content) {
		// Null or empty content is rejected before the database is touched, whereas a null user id
		// is accepted and mapped to EMPTY_USER.
		if(content == null || content.equals("")) {
			return setErrorCode(ErrorCode.EMPTY_CONTNET, "请输入搜索内容");
		}
		if(userid == null) 
			userid = EMPTY_USER;
		SearchHelper.SearchData searchData = new SearchHelper.SearchData();
		searchData.content = content;
		// Stored as epoch milliseconds.
		searchData.date	   = System.currentTimeMillis();
		searchData.userid  = userid;
		data.helperSearch.insertSearchData(searchData);
		return setErrorCode(ErrorCode.SUCCEED, "成功");
	}
	/**
	 * 获取起始的某个搜索历史记录
	*/
	public ArrayList<SearchInfo> getHistory(String userid, int startPosition, int count) {
		if(userid == null) 
			userid = EMPTY_USER;
		// A null list from the helper gives EMPTY_DATA but still returns an empty list, never
		// null, so callers must check getErrorCode to tell that case from an empty result marked
		// SUCCEED.
		ArrayList<SearchHelper.SearchData> list = data.helperSearch.selectSearchHistory(userid, startPosition, count);
		ArrayList<SearchInfo> searchList = new ArrayList<SearchInfo>();
		if(list == null) 
			setErrorCode(ErrorCode.EMPTY_DATA, "没有得到数据");
		else {
			int num = list.size();
			for(int i = 0 ; i < num ; ++i) {
				SearchInfo info = new SearchInfo();
				SearchHelper.SearchData sData= list.get(i);
				info.user		= sData.userid;
				info.content	= sData.content;
				info.date		= sData.date;
				info.id			= sData.id;
				searchList.add(info);
			}
			setErrorCode(ErrorCode.SUCCEED, "成功");
		}
		return searchList;
	}
	/**
	 * 删除某条历史记录
	*/
	public ErrorCode delete(int recordid) {
		// Reports SUCCEED without checking whether a record with this id existed; the helper's
		// outcome is not inspected.
		data.helperSearch.deleteRecord(recordid);
		return setErrorCode(ErrorCode.SUCCEED, "成功");
	}
	/**
 	 * 热点搜索
	*/
	public ArrayList<String> getHottestSearch() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			URL url 							= new URL(GET_HOTTEST_SEARCH);
			HttpURLConnection con 				= (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET"); 
			con.setConnectTimeout(context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT)); 
			con.setDoInput(true);
			con.connect();
			// Any status other than HTTP 200 falls through to the CONNECTED_FAILED result below,
			// as does every caught exception.
			if (HttpURLConnection.HTTP_OK == con.getResponseCode()){ 
				InputStream inputStream 	= con.getInputStream(); 
				// The body is decoded as GBK and must be a JSON array whose elements are read as
				// strings; for example ["a","b"] yields a two-element list.
				String strResult 			= StreamTool.readInputStream(inputStream, "GBK");
				JSONArray jsonArray			= new JSONArray(strResult);
				for(int i = 0 ; i < jsonArray.length() ; ++i) {
					list.add(jsonArray.getString(i));
				}
				setErrorCode(ErrorCode.SUCCEED, "成功");
				return list;
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e){
		} catch (Exception e){ 
			e.printStackTrace(); 
		} 
		setErrorCode(ErrorCode.CONNECTED_FAILED, "网络连接失败");
		// Failure returns null here, unlike getHistory, which returns an empty list.
		return null;
	}
	/**
	 * 保存读取的历史记录
	*/
	public static class SearchInfo {
		public String	user;
		public String	content;
		public long		date;
		public int		id;
	}
	
}
