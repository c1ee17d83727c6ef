/*
 * Fetches the banner entries of one school's index header group as JSON and turns each entry into
 * an ExhibitionInfo holding a weight, an image address and a link. The status of the last call is
 * kept on the shared singleton and read with getStrErrMsg. The return value is null both for a
 * missing school id and for a failed request; the error code tells the two apart.
 */
package com.ralnodor.tools;

import android.content.Context;

import com.ralnodor.boxbuy.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此管理类用于获取当前展板数据
 * 
 */
public class ExhibitionManager {

    public static enum ErrorCode{
        SUCCEED, CONNECTED_FAILED, INVALID_SCHOOL_ID, EMPTY_ARRAY_LIST, SPECIFY_BY_MSG
    }

    private static ExhibitionManager instance;
    private ErrorCode errorCode;
    private Context context;
    private String strErrMsg;
    private static String GET_EXHIBITIONS = "http://v2.api.market.example/getExhibitions";

    /**
     * One banner entry. Fields keep these defaults only until the parse fills them.
     */
    public static class ExhibitionInfo{
        public int weight = 0;
        public String image_url = null;
        public String url = null;
    }

    public ErrorCode setErrorCode(ErrorCode code, String msg){
        strErrMsg = msg;
        errorCode = code;
        return code;
    }

    public String getStrErrMsg(){
        return strErrMsg;
    }

    private ExhibitionManager(){}

    /**
     * Every call replaces the singleton's context, which is used to read the timeout resources.
     */
    public static ExhibitionManager getInstance(Context context){
        if ( instance == null ){
            synchronized (ExhibitionManager.class){
                if ( instance == null ){
                    instance = new ExhibitionManager();
                }
            }
        }
        instance.context = context;
        return instance;
    }

    /**
     * Returns null for a null schoolid (INVALID_SCHOOL_ID) or a failed request (CONNECTED_FAILED).
     * On a 200 response it returns a list, which may be empty.
     */
    public ArrayList<ExhibitionInfo> getExhibitions(String schoolid){
        ArrayList<ExhibitionInfo> exhibitions = null;

        if ( schoolid == null )
            setErrorCode(ErrorCode.INVALID_SCHOOL_ID, "请选择学校");
        else{
            exhibitions = new ArrayList<ExhibitionInfo>();

            // The exhibition group id is fixed. The school id is inserted into the query string as
            // given.
            String param = String.format("?exhibition_group_id=index_school_header_1&school_id=%s&json=true", schoolid);
            String strURL = GET_EXHIBITIONS + param;
            HttpGet httpRequest = new HttpGet(strURL);

            try{
                HttpClient client = new DefaultHttpClient();
                client.getParams()
                        .setParameter( HttpConnectionParams.CONNECTION_TIMEOUT,
                                context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT) )
                        .setParameter( HttpConnectionParams.SO_TIMEOUT,
                                context.getResources().getInteger(R.integer.SO_TIMEOUT) );
                HttpResponse response = client.execute(httpRequest);
                if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
                    // The response body is decoded as GBK.
                    String strResult = EntityUtils.toString(response.getEntity(), "GBK");
                    JSONArray array = new JSONArray(strResult);

                    for (int i=0; i<array.length(); i++){
                        ExhibitionInfo exhibitionInfo = new ExhibitionInfo();
                        JSONObject obj = array.getJSONObject(i);

                        // A missing or non-numeric weight throws JSONException, which discards the
                        // partly built list and fails the whole call.
                        exhibitionInfo.weight = obj.getInt("weight");
                        exhibitionInfo.image_url = obj.getString("image_url");
                        exhibitionInfo.image_url = exhibitionInfo.image_url.replace("http://", "");
                        exhibitionInfo.url = obj.getString("url");

                        exhibitions.add(exhibitionInfo);
                    }

                    setErrorCode(ErrorCode.SUCCEED, "成功获取展板");
                    return exhibitions;
                }
            } catch (ClientProtocolException e){
            } catch (UnsupportedEncodingException e){
            } catch (IOException e){
                e.printStackTrace();
            } catch (JSONException e){
                e.printStackTrace();
            }
            // Reached on a non-200 status or any caught exception.
            setErrorCode(ErrorCode.CONNECTED_FAILED, "网络连接失败");
            return null;
        }
        // Reached only on the null school id path, where exhibitions is still null.
        return exhibitions;
    }
}
