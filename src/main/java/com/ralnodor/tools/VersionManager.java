/*
 * Checks a server for a newer build of the app, compares it with the installed version, and offers
 * a dialog that downloads and installs it. getInstance keeps one shared object but rebinds it to
 * the caller's Context on every call, reads the installed version once, and fetches the
 * DownloadManager again. updateVersionInfoFromHttp fills the new-version fields and the update
 * flag with blocking network I/O, and alertUpdate then shows a dialog built from that state.
 * Accepting the dialog enqueues the download and registers a receiver. When the download
 * completes, the receiver checks the APK's package name and signatures against the installed app
 * before it opens the installer.
 */
package com.ralnodor.tools;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.ralnodor.boxbuy.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {
	/**
	 * errorCode and strErrMsg hold the outcome of the most recent call that went through
	 * setErrorCode, and each later operation overwrites them.
	 */
	private ErrorCode errorCode;
	private String strErrMsg;
	private static VersionManager instance;
	private Context context;
	/**
	 * True only after a successful server check that returned a higher versionCode than the
	 * installed one.
	 */
	private boolean updateFlag;
	private VersionInfo versionInfo;
	private DownloadManager downloadManager;
	/**
	 * One receiver object is reused, and it is registered again for every download that is
	 * started.
	 */
	DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
	private static String VERSIONCHECKURI = "http://app.shop.example/version.php";

	public enum ErrorCode {
		SUCCEED, CONNECTION_FAILED, INVALID_APK_URL, FILED_DOWNLOAD,SPECIFY_BY_MSG
	}

	private class OnUpdatePositiveClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The returned status is discarded here, but downLoadAPK still records it through
			// setErrorCode, so getStrErrMsg reflects it.
			downLoadAPK();
		}

	}

	/**
	 * This listener serves both as the decline button of the update dialog and as the only button
	 * of the no-update dialog; it does nothing, so pressing it just closes the dialog.
	 */
	private class OnUpdateNegtiveClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	}

	/**
	 * Stores the message and the code together and returns the code, so callers can end with a
	 * single return setErrorCode(...).
	 */
	public ErrorCode setErrorCode(ErrorCode code, String strErrMsg) {
		this.strErrMsg = strErrMsg;
		return this.errorCode = code;
	}

	public boolean hasNewVersion() {
		return updateFlag;
	}

	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	public String getStrErrMsg() {
		return strErrMsg;
	}

	public class VersionInfo {
		public int oldVersionCode;
		public int newVersionCode;
		public String oldVersionName;
		public String newVersionName;
		public String url;
		public String log;
		public String addtime;

	}

	/**
	 * The object is created on the first call only, but every call replaces its context. Later
	 * dialogs, downloads and receiver registrations therefore use the most recently passed
	 * Context.
	 */
	public static VersionManager getInstance(Context context) {
		if (instance == null) {
			synchronized (VersionManager.class) {
				if (instance == null) {
					instance = new VersionManager();
				}
			}
		}
		instance.context = context;
		// Cached after the first read, because setOldVersionInfo does nothing once oldVersionName
		// is set.
		instance.setOldVersionInfo();
		instance.setDownloadManager();
		return instance;
	}

	private void setDownloadManager() {
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private void setOldVersionInfo() {
		PackageInfo packInfo = null;
		// Reads the installed package's version name and code only while no version name has been
		// stored yet.
		if (versionInfo.oldVersionName == null) {
			PackageManager packageManager = context.getPackageManager();
			try {
				packInfo = packageManager.getPackageInfo(
						context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			versionInfo.oldVersionName = packInfo.versionName;
			versionInfo.oldVersionCode = packInfo.versionCode;
		}
	}

	/**
	 * versionInfo is created here, so setOldVersionInfo can write into it without a null check; no
	 * update is reported until a check succeeds.
	 */
	private VersionManager() {
		updateFlag = false;
		versionInfo = new VersionInfo();
	}

	/**
	 * Parses the downloaded APK from the path of its local URI. Returns false if the file cannot
	 * be parsed, carries no signatures, or declares a package name other than this app's.
	 * Otherwise it compares the archive's signatures with those of the installed package.
	 */
	private boolean matchesInstalledSignature(Context context, String localUri) {
		String path = Uri.parse(localUri).getPath();
		if (path == null) {
			return false;
		}
		PackageManager packageManager = context.getPackageManager();
		PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(path,
				PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| archiveInfo.signatures.length == 0
				|| !context.getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = packageManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same length and equal elements in the same order, so an
			// installed [A] against an archive [A] passes, while [A] against [B] or [A, B] fails.
			return Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void setVersionFlag() {
		// For example, installed 12 with server 13 sets the flag; 13 with 13, or a server reply of
		// 11, clears it.
		if (this.versionInfo.oldVersionCode < this.versionInfo.newVersionCode) {
			updateFlag = true;
		} else {
			updateFlag = false;
		}
	}

	/**
	 * Builds one of two dialogs. If an update is available, it shows both version names, the
	 * change log and the release time, with decline and accept buttons. Otherwise it shows the
	 * current version and one dismiss button. The stored context must be able to host a dialog.
	 */
	public void alertUpdate() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		if (hasNewVersion()) {
			String title = "检测到版本更新";
			String message = "最新版本：" + versionInfo.newVersionName;
			message += "\n当前版本：" + versionInfo.oldVersionName;
			message += "\n更新内容：\n" + versionInfo.log;
			message += "\n发布时间：" + versionInfo.addtime;
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setNegativeButton("以后再说",
					new OnUpdateNegtiveClickListener());
			alertDialog.setPositiveButton("立即更新",
					new OnUpdatePositiveClickListener());
		} else {
			alertDialog.setTitle("未检测到版本更新");
			alertDialog.setMessage("当前版本：" + versionInfo.oldVersionName);
			alertDialog.setPositiveButton("确定",
					new OnUpdateNegtiveClickListener());
		}
		alertDialog.create().show();
	}

	/**
	 * Sends a bodiless POST with timeouts taken from integer resources. A 200 reply must be a JSON
	 * object with log, addtime, url, versionCode and versionName, and any missing key throws
	 * JSONException. A non-200 status and every caught exception fall through to
	 * CONNECTION_FAILED.
	 */
	public ErrorCode updateVersionInfoFromHttp() {
		HttpClient httpClient = null;
		HttpPost httpRequst = null;
		HttpResponse httpResponse = null;
		String strResult;
		httpRequst = new HttpPost(VERSIONCHECKURI);
		try {
			httpClient = new DefaultHttpClient();
			// setParameter returns the HttpParams object, which lets the two timeouts be chained.
			httpClient.getParams()
					.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							context.getResources().getInteger(
									R.integer.CONNECTION_TIMEOUT))
					.setParameter(
							CoreConnectionPNames.SO_TIMEOUT,
							context.getResources().getInteger(
									R.integer.SO_TIMEOUT));
			httpResponse = httpClient.execute(httpRequst);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The response body is decoded as GBK whatever charset the server declares.
				strResult = EntityUtils.toString(httpResponse.getEntity(),
						"GBK");
				JSONObject jsonObject = new JSONObject(strResult);
				versionInfo.log = jsonObject.getString("log");
				versionInfo.addtime = jsonObject.getString("addtime");
				versionInfo.url = jsonObject.getString("url");
				versionInfo.newVersionCode = jsonObject.getInt("versionCode");
				versionInfo.newVersionName = jsonObject.getString("versionName");
				// The flag is recomputed only on success; a failed check leaves the previous value
				// in place.
				setVersionFlag();
				return setErrorCode(ErrorCode.SUCCEED,"成功！");
			}

		} catch (ClientProtocolException e) {
			
		} catch (UnsupportedEncodingException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return setErrorCode(ErrorCode.CONNECTION_FAILED,"网络连接失败");
	}

	private ErrorCode downLoadAPK() {
		String url = versionInfo.url;
		// Without a URL from a successful server check, nothing is enqueued.
		if (url == null) {
			return setErrorCode(ErrorCode.INVALID_APK_URL, "请求的下载地址无效");
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// The download may use either mobile data or Wi-Fi.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

		SimpleDateFormat dateformat = new SimpleDateFormat(
				"yyyy-MM-ddhh-mm-ss");
		// The timestamp sets file names apart, and each name carries the same marker that the
		// completion receiver searches for.
		String date = dateformat.format(new Date());

		// A null type saves the file at the root of this app's external files directory.
		request.setDestinationInExternalFilesDir(context, null, "boxbuy-"+date+".apk");
		downloadManager.enqueue(request);
		// The receiver is registered only after the request is enqueued, so it hears the
		// completion broadcast of this download.
		context.registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		return setErrorCode(ErrorCode.SUCCEED, "成功");
	}

	public class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

				Toast toast = Toast.makeText(context, null,Toast.LENGTH_SHORT );
				DownloadManager.Query query = new DownloadManager.Query();
				// Filtering by both status and id means a failed download, or a missing id (-1),
				// gives an empty cursor, and then nothing is shown.
				query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
				query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
				Cursor c = downloadManager.query(query);
				if (c.moveToFirst()) {
					final String filename = c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

					// Three outcomes: a file with the marker that fails the signature check is
					// reported; one that passes opens the installer; anything else is reported as
					// not found.
					if (filename != null && filename.contains("boxbuy")
							&& !matchesInstalledSignature(context, filename)) {
						toast.setText("安装文件校验失败");
						toast.show();
					} else if (filename != null && filename.contains("boxbuy")) {
						toast.setText("下载完成");
						toast.show();
						// Launch the package installer for the downloaded APK
						new Thread(new Runnable() {
			                @Override
			                public void run() {
			                    Intent i = new Intent(Intent.ACTION_VIEW);
			                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                    i.setDataAndType(Uri.parse(filename),
			                            "application/vnd.android.package-archive");
			                    context.startActivity(i);
			                }
			            }).start();
					}else{
						toast.setText("找不到安装文件");
						toast.show();
					}
				}
			} else {
				context.unregisterReceiver(this);
			}
		}

	}
}
