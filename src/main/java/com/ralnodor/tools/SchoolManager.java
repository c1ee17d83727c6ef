/*
 * Keeps the list of schools and their campuses. updateSchoolsInfoFromHttp downloads all schools
 * and stores each one through the database helper, with its campuses kept as JSON text.
 * loadSchool, loadSchoolList and loadLatestSchool read them back into SchoolInfo objects. The
 * chosen school id is persisted through the helper's app store and cached in memory after the
 * first read. A single instance reports results through errorCode and strErrMsg, which each call
 * overwrites.
 */
package com.ralnodor.tools;

import android.content.Context;

import com.ralnodor.boxbuy.R;
import com.ralnodor.db.DatabaseHelper;
import com.ralnodor.db.DatabaseInterface;
import com.ralnodor.db.SchoolHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolManager {
	private Context context = null;
	/**
	 * In-memory copy of the persisted choice; while it is null, getLatestSchool goes back to the
	 * database on every call.
	 */
	private String latestSchoolid = null;
	private static String GETSCHOOLSURI = "http://v2.api.shop.example/getSchools";
	private DatabaseHelper myDBHelper = null;

	/**
	 * Writes to the database before updating the cache, so both hold the same id once it returns.
	 */
	public String setLatestSchool(String id) {
		myDBHelper.helperApp.setLatestSchool(id);
		latestSchoolid = id;
		return id;
	}

	public String getLatestSchool() {
		if (latestSchoolid != null) {
			return latestSchoolid;
		} else {
			latestSchoolid = myDBHelper.helperApp.getLatestSchool();
			// 默认学校id视为未选择
			if(DatabaseInterface.STR_EMPTY.equals(latestSchoolid))latestSchoolid = null;
			return latestSchoolid;
		}
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	private ErrorCode setErrorCode(ErrorCode code, String msg) {
		strErrMsg = msg;
		errorCode = code;
		return errorCode;
	}

	public String getErrMsg() {
		return strErrMsg;
	}

	/**
	 * The context is replaced on every call, but the database helper is fetched only once, from
	 * the context given while it was still null.
	 */
	public static SchoolManager getInstance(Context context) {
		if (instance == null) {
			synchronized (SchoolManager.class) {
				if (instance == null) {
					instance = new SchoolManager();
				}
			}
		}
		instance.context = context;
		if (instance.myDBHelper == null)
			instance.myDBHelper = DatabaseHelper.getInstance(context);
		
		return instance;
	}

	private SchoolManager() {
	}

	public enum ErrorCode {
		SUCCEED, CONNECTED_FAILED, NO_SORTED_SCHOOL, NO_SCHOOL_RECORD, NO_SCHOOL_SELECTED, NO_CAMPUS_FOUND
	}

	private ErrorCode errorCode = null;
	private String strErrMsg = null;
	private static SchoolManager instance = null;

	public ErrorCode updateSchoolsInfoFromHttp() {
		// Each call builds a new client, so no cookies or settings carry over from other requests.
		// The reply is one JSON object whose values are school objects, and its keys are ignored.
		HttpGet httpRequst = new HttpGet(GETSCHOOLSURI + "?json=1");
		try {
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams()
					.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
							context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
					.setParameter(CoreConnectionPNames.SO_TIMEOUT, context.getResources().getInteger(R.integer.SO_TIMEOUT));
			HttpResponse httpResponse = httpClient.execute(httpRequst);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "GBK");
				DatabaseHelper mDBHelper = DatabaseHelper.getInstance(context);
				JSONObject obj = new JSONObject(strResult);
				@SuppressWarnings("unchecked")
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					JSONObject jsonObject = obj.getJSONObject(it.next());
					// isNull is true both for a missing id and for a JSON null, so such entries
					// are skipped; any other missing field throws and stops the loop after the
					// earlier schools have already been passed to insertSchool.
					if (!jsonObject.isNull("id")) {
						// campus is stored as its JSON array text and parsed only in loadSchool.
						mDBHelper.helperSchool.insertSchool(jsonObject.getString("id"),
								jsonObject.getString("location"), jsonObject.getString("nameCh"),
								jsonObject.getString("nameEn"), jsonObject.getString("tag"),
								jsonObject.getJSONArray("campus").toString());
					}
				}
				// Success is reported even if every entry was skipped.
				return setErrorCode(ErrorCode.SUCCEED, "成功！");
			}
		} catch (ClientProtocolException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return setErrorCode(ErrorCode.CONNECTED_FAILED, "更新学校信息失败，请检查网络");
	}

	/**
	 * Campuses are added only through addCampus, so the list and hashMap stay in step.
	 */
	public static class SchoolInfo {
		public SchoolInfo() {
		}

		public String schoolid = null;
		public String location = null;
		public String nameCh = null;
		public String nameEn = null;
		public String tag = null;
		public ArrayList<CampusInfo> campus = new ArrayList<CampusInfo>();
		// 校区id到campus下标的映射
		private HashMap<String, Integer> hashMap = new HashMap<String, Integer>();

		/**
		 * Looks up the list index. After adding campuses "a" then "b", id "b" maps to 1 and
		 * returns campus.get(1); an unknown id gives null.
		 */
		public CampusInfo getCampusInfoById(String id) {
			return hashMap.get(id) == null ? null : campus.get(hashMap.get(id));
		}

		/**
		 * The new entry's index is size()-1 after the add; a repeated id points the map at the
		 * newest entry while the list keeps both.
		 */
		private void addCampus(CampusInfo campusInfo) {
			campus.add(campusInfo);
			hashMap.put(campusInfo.id, campus.size() - 1);
		}
	}

	/**
	 * An inner class, so instances need an enclosing SchoolManager, which loadSchool supplies.
	 */
	public class CampusInfo {
		public String id;
		public String name;
		public String ZTD_DZ;
		public String ZTD_LXFS;

		public CampusInfo(String _id, String _name, String _ZTD_DZ, String _ZTD_LXFS) {
			id = _id;
			name = _name;
			ZTD_DZ = _ZTD_DZ;
			ZTD_LXFS = _ZTD_LXFS;
		}
	}

	/**
	 * A null id is passed on to loadSchool, which sets the same NO_SCHOOL_SELECTED result and
	 * returns null.
	 */
	public SchoolInfo loadLatestSchool() {
		String schoolid = getLatestSchool();
		if (schoolid == null) {
			setErrorCode(ErrorCode.NO_SCHOOL_SELECTED, "暂无学校记录");
		}
		return loadSchool(schoolid);
	}

	/**
	 * Fills only the basic fields and leaves campus empty, so use loadSchool for campus data. An
	 * empty list from the helper gives an empty result with SUCCEED.
	 */
	public ArrayList<SchoolInfo> loadSchoolList() {
		ArrayList<SchoolInfo> schoolInfos = new ArrayList<SchoolInfo>();
		ArrayList<SchoolHelper.SchoolData> schoolDatas = myDBHelper.helperSchool.getAllSchool();
		if (schoolDatas == null) {
			setErrorCode(ErrorCode.NO_SCHOOL_RECORD, "暂无任何学校记录");
			return null;
		}

		int size = schoolDatas.size();
		for (int i = 0; i < size; ++i) {
			SchoolHelper.SchoolData schoolData = schoolDatas.get(i);
			SchoolInfo schoolInfo = new SchoolInfo();
			schoolInfo.schoolid = schoolData.schoolid;
			schoolInfo.location = schoolData.location;
			schoolInfo.nameCh = schoolData.nameCh;
			schoolInfo.nameEn = schoolData.nameEn;
			schoolInfo.tag = schoolData.tag;
			schoolInfos.add(schoolInfo);
		}
		setErrorCode(ErrorCode.SUCCEED, "成功获取学校列表");
		return schoolInfos;
	}

	/**
	 * Returns null with NO_SCHOOL_SELECTED both for a null id and for an id the database does not
	 * hold.
	 */
	public SchoolInfo loadSchool(String schoolid) {
		if (schoolid == null) {
			setErrorCode(ErrorCode.NO_SCHOOL_SELECTED, "暂无学校记录");
			return null;
		}
		SchoolHelper.SchoolData schoolData = myDBHelper.helperSchool.selectSchool(schoolid);
		if (schoolData == null) {
			setErrorCode(ErrorCode.NO_SCHOOL_SELECTED, "暂无学校记录");
			return null;
		}
		SchoolInfo schoolInfo = new SchoolInfo();
		schoolInfo.schoolid = schoolData.schoolid;
		schoolInfo.location = schoolData.location;
		schoolInfo.nameCh = schoolData.nameCh;
		schoolInfo.nameEn = schoolData.nameEn;
		schoolInfo.tag = schoolData.tag;
		JSONArray jsonArray;
		try {
			// If any campus lacks id, name, ZTD_DZ or ZTD_LXFS, or the text is not a JSON array,
			// the whole school is dropped and the method returns null with NO_CAMPUS_FOUND.
			jsonArray = new JSONArray(schoolData.campus);
			JSONObject jsonObject;
			for (int i = 0; i < jsonArray.length(); ++i) {
				jsonObject = jsonArray.getJSONObject(i);
				schoolInfo.addCampus(new CampusInfo(jsonObject.getString("id"), jsonObject.getString("name"),
						jsonObject.getString("ZTD_DZ"), jsonObject.getString("ZTD_LXFS")));
			}
			setErrorCode(ErrorCode.SUCCEED, "成功");
		} catch (JSONException e) {
			setErrorCode(ErrorCode.NO_CAMPUS_FOUND, "未记录该校详细校区");
			return null;
		}
		return schoolInfo;
	}

}
