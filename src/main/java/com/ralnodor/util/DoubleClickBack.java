/*
 * Detects a second back press within a configured interval: the first press shows a hint toast and
 * returns false, and a quick second press returns true.
 */
package com.ralnodor.util;

import android.content.Context;
import android.widget.Toast;

import com.ralnodor.boxbuy.R;

public class DoubleClickBack{
	private Context context;
	private long lastTime = 0;
	private Toast toast;
	private long during;
	public DoubleClickBack(Context context){
		this.context = context;
		toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
		toast.setText("再按一次退出程序");
		during = context.getResources().getInteger(R.integer.DOUBLE_CLICK_BACK_DURING_MILLIONS);
	}
	public boolean doubleClickBack(){
		long date = System.currentTimeMillis();
		boolean result;
		long delta =  date - lastTime;
		// lastTime starts at 0, so the first call always shows the toast.
		if(Math.abs(delta)>during){
			lastTime = date;
			toast.show();
			result = false;
		}else{
			result = true;
			lastTime = date;
		}
		return result;
	}

	
}
