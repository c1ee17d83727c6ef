/*
 * Keeps the two-level item category tree. updateClassesInfoFromHttp downloads the tree as JSON,
 * flattens top-level classes and their subclasses into one list, and writes it to the database
 * through ClassesHelper. loadItemClassesFromDatabase rebuilds the tree from the database, starting
 * from the classes with father id "0", and caches it. loadClasses reuses that cache when present.
 * Each operation records a status code and message on the shared singleton, and getErrMsg reads
 * the message back.
 */
package com.ralnodor.tools;

import android.content.Context;

import com.ralnodor.boxbuy.R;
import com.ralnodor.db.ClassesHelper;
import com.ralnodor.db.DatabaseHelper;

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
 * 此管理类用于对所有分类进行管理
 *
 */
public class ClassManager {

    /**
     * Tree node. The subclass list holds children; this manager builds only two levels.
     */
    public static class ClassInfo{
        public String classid;
        public String fatherid;
        public String groupid;
        public String name;
        public ArrayList<ClassInfo> subclass;

        public ClassInfo(String classid, String fatherid, String groupid, String name){
            this.classid = classid;
            this.fatherid = fatherid;
            this.groupid = groupid;
            this.name = name;
            subclass = new ArrayList<ClassInfo>();
        }

        public void addSubClass(ClassInfo subClassInfo){
            // Guards against the public field having been set to null after construction.
            if ( subclass == null )
                subclass = new ArrayList<ClassInfo>();

            subclass.add(subClassInfo);
        }
    }

    public static enum ErrorCode{
        SUCCEED, NO_SORTED_CLASS, CONNECTED_FAILED
    }

    private static ClassManager instance;
    private Context context;
    private ErrorCode errorCode;
    private static String GETITEMCLASSESURI = "http://v2.api.market.example/getItemClasses";
    private String strErrMsg = null;

    private DatabaseHelper myDB;
    private ArrayList<ClassInfo> classes = null;
    private ClassManager(){
        classes = null;
    }

    private ErrorCode setErrorCode(ErrorCode code, String strMsg){
        strErrMsg = strMsg;
        errorCode = code;
        return errorCode;
    }

    public String getErrMsg(){
        return strErrMsg;
    }

    /**
     * Every call replaces the singleton's context and database helper, so the most recent caller's
     * context is the one used for resources and the database.
     */
    public static ClassManager getInstance(Context context){
        if ( instance == null ){
            synchronized (ClassManager.class) {
                if ( instance == null ){
                    instance = new ClassManager();
                }
            }
        }
        instance.context = context;
        instance.myDB = DatabaseHelper.getInstance(context);
        return instance;
    }

    public ErrorCode updateClassesInfoFromHttp(){
        // json=true is appended to the endpoint.
        String strURL = GETITEMCLASSESURI + "?json=true";
        HttpGet httpRequest = new HttpGet(strURL);

        try{
            HttpClient httpClient = new DefaultHttpClient();
            // Connection and socket timeouts come from integer resources.
            httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
                    context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT))
                    .setParameter(HttpConnectionParams.SO_TIMEOUT,
                            context.getResources().getInteger(R.integer.SO_TIMEOUT));

            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if ( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
                // The response body is decoded as GBK.
                String strResult = EntityUtils.toString(httpResponse.getEntity(), "GBK");
                JSONArray json = new JSONArray(strResult);

                // An array with exactly one element is reported as NO_SORTED_CLASS and nothing is
                // written. An empty array continues and writes an empty list.
                if ( json.length() == 1 )
                    return setErrorCode(ErrorCode.NO_SORTED_CLASS, "暂无商品分类");

                ArrayList<ClassesHelper.ClassesData> list = new ArrayList<ClassesHelper.ClassesData>();
                // Flattens in order, each top-level class followed by its subclasses. For example,
                // [A{subclass:[A1,A2]}, B{subclass:[]}] becomes A, A1, A2, B. A missing "subclass"
                // or other key throws JSONException.
                for (int i=0; i<json.length(); i++){
                    JSONObject obj = json.getJSONObject(i);

                    ClassesHelper.ClassesData class_one = new ClassesHelper.ClassesData();
                    class_one.id = obj.getString("classid");
                    class_one.fatherid = obj.getString("fatherid");
                    class_one.groupid = obj.getString("groupid");
                    class_one.name = obj.getString("name");
                    list.add(class_one);

                    JSONArray subArray = obj.getJSONArray("subclass");
                    for (int j=0; j<subArray.length(); j++){
                        JSONObject obj_two = subArray.getJSONObject(j);

                        ClassesHelper.ClassesData class_two = new ClassesHelper.ClassesData();
                        class_two.id = obj_two.getString("classid");
                        class_two.fatherid = obj_two.getString("fatherid");
                        class_two.groupid = obj_two.getString("groupid");
                        class_two.name = obj_two.getString("name");
                        list.add(class_two);
                    }
                }
                // The database is written only after the whole array has parsed, so a parse error
                // leaves the stored categories unchanged.
                myDB.helperClass.updateItemClass(list);
                return setErrorCode(ErrorCode.SUCCEED,
                        "成功！");
            }
        }catch (ClientProtocolException e){
        }catch (UnsupportedEncodingException e){
        }catch (IOException e){
            e.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Reached on any non-200 status or any caught exception, including the silently swallowed
        // protocol and encoding errors.
        return setErrorCode(ErrorCode.CONNECTED_FAILED, "更新商品分类失败，请检查网络");
    }

    /**
     * Null until loadItemClassesFromDatabase succeeds.
     */
    public ArrayList<ClassInfo> getClasses(){
        return classes;
    }

    public ErrorCode loadItemClassesFromDatabase(){

        ErrorCode ret = ErrorCode.SUCCEED;
        // Father id "0" selects top-level classes. A null result means none are stored.
        ArrayList<ClassesHelper.ClassesData> array_one = myDB.helperClass.getClass("0");
        if ( array_one == null ){
            ret = setErrorCode(ErrorCode.NO_SORTED_CLASS, "暂无商品分类");
        }else{
            int size_one = array_one.size();

            ArrayList<ClassInfo> classInfos= new ArrayList<ClassInfo>();
            for (int i=0; i<size_one; i++){
                ClassesHelper.ClassesData one = array_one.get(i);
                ClassInfo classInfo_one = new ClassInfo(one.id, one.fatherid, one.groupid, one.name);
                classInfos.add(classInfo_one);

                ArrayList<ClassesHelper.ClassesData> array_two = myDB.helperClass.getClass(one.id);
                // null when the class has no subclasses
                for (int j=0; array_two != null && j<array_two.size(); j++){
                    ClassesHelper.ClassesData two = array_two.get(j);
                    ClassInfo classInfo_two = new ClassInfo(two.id, two.fatherid, two.groupid, two.name);
                    classInfo_one.addSubClass(classInfo_two);
                }
            }
            // The cache is replaced only after the full tree is built.
            classes = classInfos;
            ret = setErrorCode(ErrorCode.SUCCEED, "成功！");
        }
        return ret;
    }

    public ErrorCode loadClasses(){
        // Once loaded, the cache is returned as is. A later updateClassesInfoFromHttp does not
        // refresh it; only loadItemClassesFromDatabase does.
        if ( classes != null )
            return setErrorCode(ErrorCode.SUCCEED, "成功！");

        return loadItemClassesFromDatabase();
    }
}
