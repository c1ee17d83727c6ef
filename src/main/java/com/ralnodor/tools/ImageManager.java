/*
 * Serves images for the app's lists. The display calls tag the ImageView, put up a placeholder and
 * queue a load on a shared three-thread scheduled pool. getBitmapFromHttp then tries the LruCache,
 * the disk file from getFilePath and finally an HTTP download, fills both caches on the way back
 * and posts the result to the caller's Handler. The tags R.id.img_first and R.id.img_second on
 * each view are the shared state that lets late or repeated loads be dropped. Static helpers
 * downsample a file, recompress it to a size limit and box-blur a bitmap.
 */
package com.ralnodor.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LruCache;
import android.widget.ImageView;

import com.ralnodor.boxbuy.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Loads images by their scheme-less url (memory cache, then the disk cache under
 * IMAGE_FILE_DIR, then http) and hands them to a Handler: msg.obj is the Bitmap (null on
 * failure) and msg.getData().getString("url") the very String that was asked for.
 */
public class ImageManager {
	/**
	 * This is the default directory of getFilePath, and every bitmap downloaded by
	 * getBitmapFromHttp is saved here.
	 */
	public static final String IMAGE_FILE_DIR = Environment.getExternalStorageDirectory().getPath() + "/boxbuy/image";
	/**
	 * getUrl returns this marker when there is no image; prepareView shows defaultRes for it and
	 * never loads it.
	 */
	private static final String NULL_URL = "null_url";
	private static final String IMAGE_URL_FORMAT = "img.market.example/%s/%s-%s.jpg";
	private static final int GUASS_RADIUS = 20;
	private static final int COMPRESS_MAX_SIDE = 1280;
	/**
	 * Every load and delayed load shares this pool, so at most three fetches or decodes run at
	 * once.
	 */
	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(3);
	private static ImageManager instance;
	/**
	 * Each getInstance call replaces this context, and download reads its timeouts through
	 * whichever context was passed last.
	 */
	private Context context;
	private LruCache<String, Bitmap> memoryCache;

	private ImageManager() {
		// in KB, an eighth of what the VM may use
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The size is in KB, rounded down plus one so no bitmap counts as zero: a 100 x
				// 100 ARGB_8888 bitmap has 400 row bytes, so 400 * 100 / 1024 = 39 and it counts
				// 40.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
			}
		};
	}

	public static ImageManager getInstance(Context context) {
		if (instance==null) {
			synchronized (ImageManager.class) {
				if (instance==null) {
					instance = new ImageManager();
				}
			}
		}
		instance.context = context;
		return instance;
	}

	/**
	 * Shows each bitmap it receives on its ImageView; a null bitmap leaves the view as it is.
	 */
	public static class ImageHandler extends Handler {
		private ImageView img;

		public ImageHandler(Looper looper, ImageView img) {
			super(looper);
			this.img = img;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				img.setImageBitmap((Bitmap) msg.obj);
			}
		}
	}

	/**
	 * "img.market.example/<id>/<hash>-<size>.jpg", or NULL_URL when there is no image (hash null
	 * or the text "null").
	 */
	public String getUrl(String id, String hash, String size) {
		if (hash == null || "null".equals(hash)) {
			return NULL_URL;
		}
		return String.format(IMAGE_URL_FORMAT, id, hash, size);
	}

	public void displayImg(String id, String hash, String size, ImageView img, Handler handler, int defaultRes, int loadingRes) {
		displayImgWithDelay(id, hash, size, img, handler, defaultRes, loadingRes, 0);
	}

	/**
	 * Tags the view with its url (getTag() and R.id.img_first), shows defaultRes when there is no
	 * image or loadingRes while a new url loads, and loads it after delayMs if the view still
	 * wants it then. R.id.img_second is left to handlers that record the url they have shown; it
	 * is cleared when the view moves to another url.
	 */
	public void displayImgWithDelay(String id, String hash, String size, final ImageView img, final Handler handler,
									int defaultRes, int loadingRes, int delayMs) {
		final String url = prepareView(id, hash, size, img, defaultRes, loadingRes);
		if (url == null) {
			return;
		}
		// A memory hit, or no delay, is loaded at once through the pool. Only misses wait, so a
		// row scrolled past quickly need not start a download.
		if (delayMs <= 0 || memoryCache.get(url) != null) {
			loadBitmap(url, handler);
			return;
		}
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				// a row that has scrolled on to another image skips this one
				if (url == img.getTag(R.id.img_first)) {
					getBitmapFromHttp(url, handler);
				}
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * As displayImg, but the handler receives the blurred image.
	 */
	public void displayGuassImg(String id, String hash, String size, ImageView img, final Handler handler, int defaultRes, int loadingRes) {
		final String url = prepareView(id, hash, size, img, defaultRes, loadingRes);
		if (url == null) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The handler is null here, so the sharp image is only cached. The blur works on a
				// copy (canReuse false), so the cached bitmap is not changed.
				Bitmap bitmap = getBitmapFromHttp(url, null);
				sendBitmap(handler, url, bitmap == null ? null : doBlur(bitmap, GUASS_RADIUS, false));
			}
		});
	}

	/**
	 * Returns the url still to load, or null when there is nothing to load.
	 */
	private String prepareView(String id, String hash, String size, ImageView img, int defaultRes, int loadingRes) {
		String url = getUrl(id, hash, size);
		// A view that moves to a new url gets a placeholder at once and loses its record of the
		// image it showed, so a recycled row never keeps the old picture while loading.
		if (!url.equals(img.getTag(R.id.img_first))) {
			img.setImageResource(NULL_URL.equals(url) ? defaultRes : loadingRes);
			img.setTag(R.id.img_second, null);
		}
		// Both tags are rewritten on every call, so the delayed check and any handler reading
		// getTag() see this url.
		img.setTag(R.id.img_first, url);
		img.setTag(url);
		// There is nothing to load when the view has no image, or when a handler has already
		// recorded this url in R.id.img_second as shown.
		if (NULL_URL.equals(url) || url.equals(img.getTag(R.id.img_second))) {
			return null;
		}
		return url;
	}

	/**
	 * Loads in the background; a null handler only fills the caches.
	 */
	public void loadBitmap(final String url, final Handler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				getBitmapFromHttp(url, handler);
			}
		});
	}

	/**
	 * Fetches the covers and seller icons of a market page into the caches.
	 */
	public void preReadingImg(ArrayList<ItemManager.ItemBasicInfo> itemBasicInfos) {
		if (itemBasicInfos == null) {
			return;
		}
		for (ItemManager.ItemBasicInfo info : itemBasicInfos) {
			// Each load is called with a null handler, so it only warms the memory and disk
			// caches; items with no image are skipped.
			String cover = getUrl(info.coverid, info.coverHash, "lg");
			String head = getUrl(info.sellerHeadIconId, info.sellerHeadIconHash, "md");
			if (!NULL_URL.equals(cover)) {
				loadBitmap(cover, null);
			}
			if (!NULL_URL.equals(head)) {
				loadBitmap(head, null);
			}
		}
	}

	/**
	 * Blocking: the bitmap from the memory cache, the disk cache or the network (null on
	 * failure); a handler, when given, receives it too.
	 */
	public Bitmap getBitmapFromHttp(String url, Handler handler) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap == null) {
			// The disk file is tried only on a memory miss. A file that fails to decode falls
			// through to a fresh download, which rewrites it.
			File file = new File(getFilePath(url, null));
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
			}
			if (bitmap == null) {
				byte[] bytes = download(url);
				if (bytes != null) {
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					// Only bytes that decode are written to disk, so a failed or non-image
					// response is never cached and is tried again next time.
					if (bitmap != null) {
						saveFile(file, bytes);
					}
				}
			}
			if (bitmap != null) {
				memoryCache.put(url, bitmap);
			}
		}
		// The handler is told even on failure, with a null bitmap, so each request with a handler
		// yields exactly one message.
		sendBitmap(handler, url, bitmap);
		return bitmap;
	}

	/**
	 * The disk cache file of a url, in dir (IMAGE_FILE_DIR when null).
	 */
	public String getFilePath(String url, String dir) {
		// Every character other than a letter, digit, dot, underscore or dash becomes an
		// underscore, so img.market.example/5/ab-lg.jpg is stored as
		// img.market.example_5_ab-lg.jpg.
		return new File(dir == null ? IMAGE_FILE_DIR : dir, url.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	private void sendBitmap(Handler handler, String url, Bitmap bitmap) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.obj = bitmap;
			Bundle data = new Bundle();
			// The url lets a handler match the result against the view's current tag.
			data.putString("url", url);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	private byte[] download(String url) {
		try {
			// Urls without a scheme, as getUrl builds them, are fetched over http.
			HttpURLConnection con = (HttpURLConnection) new URL(url.contains("://") ? url : "http://" + url).openConnection();
			con.setConnectTimeout(context.getResources().getInteger(R.integer.CONNECTION_TIMEOUT));
			con.setReadTimeout(context.getResources().getInteger(R.integer.SO_TIMEOUT));
			// Any status other than 200, and any exception below, yields null, which
			// getBitmapFromHttp treats as a failed load.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private static void saveFile(File file, byte[] bytes) {
		try {
			// This creates the cache directory on first use.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			// only the disk cache misses it
		}
	}

	/**
	 * A fresh bitmap of the file, subsampled to about reqW x reqH at least; null on failure.
	 */
	public static Bitmap getSmallBitmap(String path, int reqW, int reqH) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This reads only the header to learn the size. A missing or non-image file leaves the
		// sizes at zero or below, and the method returns null.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// The sample doubles while the halved image still covers the request. With 4000 x 3000 and
		// 1280 x 1280 the sample becomes 2 (2000 x 1500), and 1000 < 1280 stops the next step. A
		// request that is not positive keeps sample 1.
		while (reqW > 0 && reqH > 0 && options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The image as JPEG of at most maxKb KB, lowering the quality and then the size; null on
	 * failure.
	 */
	public byte[] compressFile(String path, int maxKb) {
		// Large photos are first decoded down to about 1280 px a side, before any quality steps.
		Bitmap bitmap = getSmallBitmap(path, COMPRESS_MAX_SIDE, COMPRESS_MAX_SIDE);
		int quality = 90;
		while (bitmap != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				return null;
			}
			if (out.size() <= maxKb * 1024) {
				return out.toByteArray();
			}
			// Quality goes 90, 70, 50, 30. Once at 30, each pass halves both sides until the image
			// fits, and a bitmap down to one pixel wide or high gives null.
			if (quality > 30) {
				quality -= 20;
			} else if (bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Box blur of the given radius, across the rows and then the columns. With canReuse a mutable
	 * bitmap is blurred in place, else a blurred copy is returned.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuse) {
		// A copy is taken unless the caller allows reuse and the bitmap is mutable, since
		// setPixels needs a mutable bitmap; otherwise the caller's bitmap is left as it was.
		Bitmap bitmap = (canReuse && sentBitmap.isMutable()) ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (radius < 1) {
			return bitmap;
		}
		int[] pixels = new int[w * h];
		int[] turned = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// The first pass blurs rows and writes them transposed. The second pass blurs those rows,
		// which are the original columns, and transposes back into pixels, so one routine gives a
		// two-dimensional blur.
		blurRows(pixels, turned, w, h, radius);
		blurRows(turned, pixels, h, w, radius);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs each row of in (w x h) and writes it as a column of out (h x w).
	 */
	private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
		// Each output is the mean of div samples; with radius 20 that is 41 pixels.
		int div = 2 * radius + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int a = 0, r = 0, g = 0, b = 0;
			// The first window is centred on x = 0, with indices past either edge clamped to the
			// edge pixel, so border pixels weigh more.
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// Each channel sum is at most 255 * div, so every average fits its 8 bits.
				out[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				// This is a sliding window: after pixel x is written, the sample at x - radius
				// leaves and the one at x + radius + 1 enters, both clamped, so a row costs the
				// same whatever the radius.
				int pOut = in[row + Math.max(x - radius, 0)];
				int pIn = in[row + Math.min(x + radius + 1, w - 1)];
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}
}
