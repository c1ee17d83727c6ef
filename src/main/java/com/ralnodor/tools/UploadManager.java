/*
 * Publishes new listings, edits existing ones and uploads listing images to remote endpoints,
 * reporting results through the error code and message inherited from ErrorBase. A caller fills an
 * UploadItemInfo and uploads each image with uploadImages to obtain server ids. It stores those
 * ids in the images list and in cover, then calls uploadItem or editItem. Both item calls first
 * run checkFormat, which rejects missing required fields and fills defaults in place, then check
 * the latest user's token through OAuthManager before posting URL-encoded form fields. The id of
 * the item last published or edited is kept in itemid for getItemid.
 */
package com.ralnodor.tools;

import android.content.Context;
import android.util.Base64;

import com.ralnodor.boxbuy.R;
import com.ralnodor.util.StreamTool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @category 提供上传工具
 * 可以进行商品信息与图片的上传
*/
public class UploadManager  extends ErrorBase {
    /**
     * Replaced on every getInstance call; used for resource lookups and for obtaining the other
     * managers.
     */
    private Context     context;
    /**
     * Holds the item id from the last successful uploadItem or editItem; a failed call leaves the
     * previous value in place.
     */
    private String      itemid;

    /**
     * Passed to checkFormat to choose whether itemid (edit) or schoolid (new) is required.
     */
    public final static int OPERATION_EDIT 	= 1;
    public final static int OPERATION_NEW 	= 2;
    private final static String ADDIMAGESURI= "https://img.market.example/images/add";
    private final static String ADDITEMURI 	= "https://v2.api.market.example/addItem";
    private final static String EDITITEMURI = "https://v2.api.market.example/editItem";
    
    private static UploadManager instance;
    
    /**
     * Reads the whole file into memory in 1024-byte chunks; if the file cannot be opened or read,
     * the error is printed and null is returned, so callers must check for null.
     */
    public static byte[] File2byte(String filePath)
    {
        byte[] buffer = null;
        try
        {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1)
            {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray(); 
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return buffer;
    }
    
    /**
     * Synchronized so that only one instance is created; every call overwrites the stored context,
     * so later work uses the context from the most recent caller.
     */
    synchronized public static UploadManager getInstance(Context context)
    {
    	if(instance == null)
    		instance = new UploadManager();
    	instance.context = context;
    	return instance;
    }
    
    /**
     * Null until an uploadItem or editItem call succeeds; after that it holds the id from the
     * latest such success.
     */
    public String getItemid() {
    	return itemid;
    }
    
    /**
     * 上传的商品信息
    */
    public static class UploadItemInfo implements Serializable {
        /**
         * Only id is sent by uploadItem and editItem, and per the cover field's note it is the id
         * returned by uploadImages.
         */
        public static class ImageInfo implements Serializable {
            public String   id          = null;
            public String   hash        = null;
            public String   filePath    = null;
            public ImageInfo(String id, String hash, String filePath) {
                this.id         = id;
                this.hash       = hash;
                this.filePath   = filePath;
            }
        };
    	public String       title       = null; //商品名 
    	public int      	price       = -1;   //购买价格 
    	public int      	oldprice    = -1;   //原价 
    	public int  		amount      = -1;   //数量 
    	public int      	degree      = -1;   //成色 
    	public int      	payment     = -1;   //支付方式 
    	public int      	transport   = -1;   //配送方式 
    	public String       classid     = null; //类别ID  
    	public String       content     = null; //内容
    	public String       location    = null; //地址 
    	public String       itemid      = null; //若为编辑，则需要此字段
    	public String       cover       = null; //图片id [需要是uploadimage提交之后得到的id]  
    	public String       EAN13       = null; //条码
        public String       schoolid    = null; //学校id  
    	/**
    	 * Ids are taken in list order into the images JSON array; a null list is tolerated and
    	 * sends an empty array.
    	 */
    	public ArrayList<ImageInfo>    images = new ArrayList<ImageInfo>(); //上传的图片组
    }

    /**
     * 各种格式检查
    */
    public ErrorCode checkFormat(UploadItemInfo uploadItemInfo, int operation) {
        if(operation == OPERATION_EDIT) {
            if(uploadItemInfo.itemid == null || uploadItemInfo.itemid.equals(""))
                return setErrorCode(ErrorCode.EMPTY_ITEMID, "商品id不能为空");
        } else {
            if(uploadItemInfo.schoolid == null || uploadItemInfo.schoolid.equals(""))
                return setErrorCode(ErrorCode.EMPTY_SCHOOLID, "学校不能为空");
        }
    	if(uploadItemInfo.title    == null || uploadItemInfo.title.equals("")) {
    		return setErrorCode(ErrorCode.EMPTY_TITLE, "商品名不能为空");
    	}
    	if(uploadItemInfo.content == null || uploadItemInfo.content.equals("")) {
    		return setErrorCode(ErrorCode.EMPTY_CONTENT, "商品介绍不能为空");
    	}
    	if(uploadItemInfo.classid == null || uploadItemInfo.classid.equals("")) {
    		return setErrorCode(ErrorCode.EMPTY_CLASSID, "请选择分类");
    	}
        if(uploadItemInfo.location == null || uploadItemInfo.location.equals("")) {
            return setErrorCode(ErrorCode.EMPTY_LOCATION, "请选择校区");
        }
    	if(uploadItemInfo.degree   == -1) {
    		return setErrorCode(ErrorCode.EMPTY_DEGREE, "请选择成色");
    	}
    	if(uploadItemInfo.price   == -1) {
    		return setErrorCode(ErrorCode.EMPTY_PRICE, "请输入价格");
    	}
    	if(uploadItemInfo.amount   == -1) {
    		return setErrorCode(ErrorCode.EMPTY_AMOUNT, "请输入数量");
    	}
    	// Optional values get defaults: price 50 with oldprice -1 leaves oldprice at 50; unset
    	// payment and transport become 1, and a null cover becomes "0".
    	if(uploadItemInfo.oldprice == -1)
    		uploadItemInfo.oldprice = uploadItemInfo.price;
    	if(uploadItemInfo.payment  == -1)
    		uploadItemInfo.payment = 1;
    	if(uploadItemInfo.transport== -1)
    		uploadItemInfo.transport = 1;
    	if(uploadItemInfo.cover    == null)
    		uploadItemInfo.cover = "0";
    	return setErrorCode(ErrorCode.SUCCEED, "成功");
    }
    
    /**
     * @category 编辑某商品信息
     */
    public ErrorCode editItem(UploadItemInfo uploadItemInfo) {
    	// Validation, including the default filling, happens before any network work, so a failed
    	// check returns its own code without contacting the server.
    	ErrorCode errorCode = checkFormat(uploadItemInfo, OPERATION_EDIT);
    	if(ErrorCode.SUCCEED == errorCode) {
    		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
    		//图片组
    		JSONArray jsonArray = new JSONArray();
    		// Builds a JSON array of image ids, so ids "7" and "9" give ["7","9"], which is sent
    		// as a single form field.
    		if(uploadItemInfo.images != null) {
	    		for(int i = 0 ; i < uploadItemInfo.images.size() ; ++i) {
	    			jsonArray.put(uploadItemInfo.images.get(i).id);
	    		}
    		}
    		String images = jsonArray.toString();

            // The token of the latest user is checked before the request is built; on failure the
            // method returns SPECIFY_BY_MSG with OAuthManager's message.
            OAuthManager oAuthManager = OAuthManager.getInstance(context);
    		//检查token
			if(oAuthManager.checkToken(oAuthManager.getLatestUsr()) != OAuthManager.ErrorCode.SUCCED)
				return 		setErrorCode(ErrorCode.SPECIFY_BY_MSG, oAuthManager.getErrMsg());
			String accessToken = oAuthManager.getLatestUsr().accessToken;
    		
			listParams.add(new BasicNameValuePair("access_token", accessToken));
			listParams.add(new BasicNameValuePair("title"      , uploadItemInfo.title));
			listParams.add(new BasicNameValuePair("price"      , Integer.toString(uploadItemInfo.price)));
			listParams.add(new BasicNameValuePair("oldprice"   , Integer.toString(uploadItemInfo.oldprice)));
			listParams.add(new BasicNameValuePair("amount"     , Integer.toString(uploadItemInfo.amount)));
			listParams.add(new BasicNameValuePair("degree"     , Integer.toString(uploadItemInfo.degree)));
			listParams.add(new BasicNameValuePair("payment"    , Integer.toString(uploadItemInfo.payment)));
			listParams.add(new BasicNameValuePair("transport"  , Integer.toString(uploadItemInfo.transport)));
			listParams.add(new BasicNameValuePair("classid"    , uploadItemInfo.classid));
			listParams.add(new BasicNameValuePair("content"    , uploadItemInfo.content));
			listParams.add(new BasicNameValuePair("location"   , uploadItemInfo.location));
			// Unlike uploadItem, the edit request sends itemid and no schoolid, matching what
			// checkFormat required for OPERATION_EDIT.
			listParams.add(new BasicNameValuePair("itemid"     , uploadItemInfo.itemid));
			listParams.add(new BasicNameValuePair("cover"      , uploadItemInfo.cover));	//封面及图片[需要按照uploadImage之后得到的相应id填写]
			listParams.add(new BasicNameValuePair("EAN13"      , uploadItemInfo.EAN13));
			listParams.add(new BasicNameValuePair("images"     , images));
			// Fields are joined into an application/x-www-form-urlencoded string in UTF-8, for
			// example title=a+b&price=50.
			String strParams = URLEncodedUtils.format(listParams, HTTP.UTF_8); 
			try {
				URL url 							= new URL(EDITITEMURI);
				HttpURLConnection con 				= (HttpURLConnection) url.openConnection();
				con.setRequestMethod("POST"); 
				con.setConnectTimeout(context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT)); 
				con.setDoOutput(true); //设置允许输出 
				con.setDoInput(true); 
				con.connect();
				// The body is written after connect; the encoded string is plain ASCII, so
				// getBytes with the default charset leaves it unchanged.
				con.getOutputStream().write(strParams.toString().getBytes());
				// A status other than 200 skips to the CONNECTION_FAILED result below, as do
				// caught exceptions, including JSON parse errors.
				if (HttpURLConnection.HTTP_OK == con.getResponseCode()){ 
					InputStream inputStream 	= con.getInputStream(); 
					String strResult 			= StreamTool.readInputStream(inputStream, "GBK");
					JSONObject jsonObj 			= new JSONObject(strResult);
					// The server signals success with err equal to "0"; any other value returns
					// the server's msg under SPECIFY_BY_MSG, and a missing key throws into the
					// catch below.
					if(!jsonObj.getString("err").equals("0"))
						return setErrorCode(ErrorCode.SPECIFY_BY_MSG, jsonObj.getString("msg"));
						
                    // For an edit the item id is already known, so it is copied from the request
                    // rather than read from the response.
                    this.itemid = uploadItemInfo.itemid;
					return setErrorCode(ErrorCode.SUCCEED, "成功");
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e){
			} catch (Exception e){ 
				e.printStackTrace(); 
			} 
			return setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
    	}
    	return errorCode;
    }
    
    /**
     * @category 上传某图片
     * 返回null时，需要通过错误机制得到相应信息
     */
    public String uploadImages(String filePath) {
        String strUrl = ADDIMAGESURI;
        // A null or empty path fails before compression; every failure path returns null, and the
        // reason must be read from the error state.
        if(filePath == null || "".equals(filePath))
            return (String)setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG, "请选择图片路径");
        ImageManager imageManager = ImageManager.getInstance(context);
        // Compresses to the size set in the upload_image_size resource; a null result means
        // compression failed.
        byte[] bytes = imageManager.compressFile(filePath, context.getResources().getInteger(R.integer.upload_image_size));
        if(bytes == null) {
            setErrorCode(ErrorCode.SPECIFY_BY_MSG, "图片压缩失败");
            return null;
        }
        OAuthManager mOAuth = OAuthManager.getInstance(context);
        //check
        if(mOAuth.checkToken(mOAuth.getLatestUsr()) != OAuthManager.ErrorCode.SUCCED)
            return (String)setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG, mOAuth.getErrMsg());
        String accessToken  = mOAuth.getLatestUsr().accessToken;

        List<NameValuePair> listParams = new ArrayList<NameValuePair>();
        // fileElementName names the field that carries the image, fileToUpload, whose value is the
        // compressed bytes as Base64 text.
        listParams.add(new BasicNameValuePair("fileElementName", "fileToUpload"));
        listParams.add(new BasicNameValuePair("access_token"   , accessToken));
        // Base64.DEFAULT wraps lines, and the form encoding then percent-escapes those line breaks
        // along with + and /.
        listParams.add(new BasicNameValuePair("fileToUpload"   , Base64.encodeToString(bytes, 0, bytes.length, Base64.DEFAULT)));
        String strParams = URLEncodedUtils.format(listParams, HTTP.UTF_8);
        try {
            URL url                             = new URL(strUrl);
            HttpURLConnection con               = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST"); 
            con.setConnectTimeout(this.context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT)); 
            con.setDoOutput(true); //设置允许输出
            con.setDoInput(true); 
            con.setUseCaches(false);
            con.connect();
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            dos.write(strParams.toString().getBytes());
            // Flushing pushes the buffered body out before the response code is requested.
            dos.flush();
            if (HttpURLConnection.HTTP_OK == con.getResponseCode()){ 
                InputStream inputStream     = con.getInputStream(); 
                String strResult            = StreamTool.readInputStream(inputStream, "GBK");
                JSONObject jsonObj          = new JSONObject(strResult);
                if(!jsonObj.getString("err").equals("0"))
                    return (String)setErrorReturnWithNull(ErrorCode.SPECIFY_BY_MSG, jsonObj.getString("msg"));
                else
                	setErrorCode(ErrorCode.SUCCEED, "成功");
                // The returned imageid is the value that belongs in ImageInfo.id and cover; a
                // missing key throws and ends in the connection-failed result.
                return jsonObj.getString("imageid");
            }
        } catch (Exception e){
        }
        // All exceptions in the request are swallowed without logging, so network, response and
        // JSON errors all surface as CONNECTION_FAILED with a null return.
        return  (String)setErrorReturnWithNull(ErrorCode.CONNECTION_FAILED, "连接失败");
    }
    
    
    /**
     * @category 发布出售 / 出售 上传商品信息
     * 返回前需要填写 图片的id
     */
    public ErrorCode uploadItem(UploadItemInfo uploadItemInfo) {
    	// Same flow as editItem, but validated as OPERATION_NEW and posted to the add endpoint
    	// with schoolid instead of itemid.
    	ErrorCode errorCode = checkFormat(uploadItemInfo, OPERATION_NEW);
    	if(ErrorCode.SUCCEED == errorCode) {
    		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
    		//图片组
    		JSONArray jsonArray = new JSONArray();
    		if(uploadItemInfo.images != null) {
	    		for(int i = 0 ; i < uploadItemInfo.images.size() ; ++i) {
	    			jsonArray.put(uploadItemInfo.images.get(i).id);
	    		}
    		}
    		String images = jsonArray.toString();

            OAuthManager oAuthManager = OAuthManager.getInstance(context);
    		//检查token
			if(oAuthManager.checkToken(oAuthManager.getLatestUsr()) != OAuthManager.ErrorCode.SUCCED)
				return 		setErrorCode(ErrorCode.SPECIFY_BY_MSG, oAuthManager.getErrMsg());
			String accessToken = oAuthManager.getLatestUsr().accessToken;

			listParams.add(new BasicNameValuePair("access_token", accessToken));
			listParams.add(new BasicNameValuePair("title"      , uploadItemInfo.title));
			listParams.add(new BasicNameValuePair("price"      , Integer.toString(uploadItemInfo.price)));
			listParams.add(new BasicNameValuePair("oldprice"   , Integer.toString(uploadItemInfo.oldprice)));
			listParams.add(new BasicNameValuePair("amount"     , Integer.toString(uploadItemInfo.amount)));
			listParams.add(new BasicNameValuePair("degree"     , Integer.toString(uploadItemInfo.degree)));
			listParams.add(new BasicNameValuePair("payment"    , Integer.toString(uploadItemInfo.payment)));
			listParams.add(new BasicNameValuePair("transport"  , Integer.toString(uploadItemInfo.transport)));
			listParams.add(new BasicNameValuePair("classid"    , uploadItemInfo.classid));
			listParams.add(new BasicNameValuePair("content"    , uploadItemInfo.content));
			listParams.add(new BasicNameValuePair("location"   , uploadItemInfo.location));
			// cover is "0" when the caller set none, because checkFormat fills it.
			listParams.add(new BasicNameValuePair("cover"      , uploadItemInfo.cover));		//封面及图片[需要按照uploadImage之后得到的相应id填写]
			listParams.add(new BasicNameValuePair("EAN13"      , uploadItemInfo.EAN13));
			listParams.add(new BasicNameValuePair("images"     , images));
			listParams.add(new BasicNameValuePair("schoolid"   , uploadItemInfo.schoolid));
			String strParams = URLEncodedUtils.format(listParams, HTTP.UTF_8); 
			try {
				URL url 							= new URL(ADDITEMURI);
				HttpURLConnection con 				= (HttpURLConnection) url.openConnection();
				con.setRequestMethod("POST"); 
				con.setConnectTimeout(context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT)); 
				con.setDoOutput(true); //设置允许输出 
				con.setDoInput(true); 
				con.connect();
				con.getOutputStream().write(strParams.toString().getBytes());
				if (HttpURLConnection.HTTP_OK == con.getResponseCode()){ 
					InputStream inputStream 	= con.getInputStream(); 
					String strResult 			= StreamTool.readInputStream(inputStream, "GBK");
					JSONObject jsonObj 			= new JSONObject(strResult);
					if(!jsonObj.getString("err").equals("0"))
						return setErrorCode(ErrorCode.SPECIFY_BY_MSG, jsonObj.getString("msg"));
					// The new item's id comes from the server response and is kept for getItemid;
					// if the key is missing, the exception leads to CONNECTION_FAILED.
					this.itemid = jsonObj.getString("itemid");
					return setErrorCode(ErrorCode.SUCCEED, "成功");
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e){
			} catch (Exception e){ 
				e.printStackTrace(); 
			} 
			return setErrorCode(ErrorCode.CONNECTION_FAILED, "网络连接失败");
    	}
    	return errorCode;
    }
}
