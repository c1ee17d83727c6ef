/*
 * An ImageView whose onDraw blurs its drawable's bitmap on each draw and stretches a centered
 * slice of the blur over the whole view, without calling the superclass draw.
 */
package com.ralnodor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralnodor.tools.ImageManager;

/******************************************************************************************************
*
*                 模 糊 半 径 50 ， 模 糊 后 的 图 片 居 中 裁 剪 后 填 满 整 个 视 图
*
*******************************************************************************************************/
public class ImageGuassView extends ImageView
{
	Paint paint = new Paint();

	public ImageGuassView(Context context){
		super(context);
	}

	public ImageGuassView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public ImageGuassView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override protected void onDraw(Canvas canvas){
		Drawable d = getDrawable();
		if (d != null){
			// Assumes the drawable is a BitmapDrawable; any other drawable type fails this cast.
			Bitmap originBitmap = ((BitmapDrawable) d).getBitmap();
			Bitmap result = ImageManager.doBlur(originBitmap, 50, false);
			int rh = result.getHeight(), rw = result.getWidth();
			int imgH = getHeight(), imgW = getWidth();
			Rect srcR = null;
			// Cross-multiplied aspect comparison: the blur is wider than the view, so equal strips
			// are cut from left and right. Example: a 400x200 blur in a 100x100 view gives width
			// 200, dw 100, source 100..300.
			if (rh * imgW < rw * imgH){
				int width = imgW * rh / imgH;
				int dw = (rw - width) / 2;
				srcR = new Rect(dw, 0, result.getWidth() - dw, result.getHeight());
			} else{
				// Otherwise the blur is relatively taller, so top and bottom are trimmed instead.
				int height = rw * imgH / imgW;
				int dh = (rh - height) / 2;
				srcR = new Rect(0, dh, result.getWidth(), result.getHeight() - dh);
			}
			Rect dstR = new Rect(0, 0, getWidth(), getHeight());
			paint.reset();
			canvas.drawBitmap(result, srcR, dstR, paint);
		}
	}
}
