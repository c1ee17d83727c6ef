/*
 * Turns a timestamp string into a relative Chinese phrase, measured against the current clock.
 */
package com.ralnodor.util;

import java.text.SimpleDateFormat;

/**
 * 
 * @名称：TimeFormatter 
 * @描述：提供对时间字段格式化的静态方法
 */
public class TimeFormatter {

	private static final long sec   = 1000L;
	private static final long min   = 1000L * 60 ;
	private static final long hour  = 1000L * 60 * 60 ;
	private static final long day   = 1000L * 60 * 60 * 24 ;
	private static final long week  = 1000L * 60 * 60 * 24 * 7 ;
	/**
	 * Month and year are fixed at 30 and 365 days.
	 */
	private static final long month = 1000L * 60 * 60 * 24 * 30 ;
	private static final long year  = 1000L * 60 * 60 * 24 * 365 ;
	/**
	 * 
	 * @描述：对时间项的格式化方法
	 * @param unixTime 输入字符串时间（标准输入为yyyy-MM-dd HH:mm:ss，函数会进行异常处理）
	 * @return 返回格式化后的中文说法时间；无法解析时返回null，超出范围时原样返回输入
	 */
	public static String format(String unixTime){
		String result = unixTime;
		long unixdate;	
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			unixdate = sdf.parse(unixTime).getTime();
		}catch(Exception e){
			return null;
		}
		long currentdate=System.currentTimeMillis();
		long timedelta = currentdate - unixdate;
		// Times up to 30 minutes in the future still count as just now. Anything further ahead, or
		// a year or more ago, falls through and returns the input unchanged.
		if(timedelta>=-30*min){
			if(-30*min <= timedelta && timedelta <  min ){
				result = "刚刚";
			}else if(min <= timedelta && timedelta <  hour ){
				result = String.format("%d分钟前", timedelta/min);
			}else if(hour <= timedelta && timedelta <  day ){
				result = String.format("%d小时前", timedelta/hour);
			}else if(day <= timedelta && timedelta <  week * 2 ){
				result = String.format("%d天前" , timedelta/day);
			}else if(week * 2 <= timedelta && timedelta <  month ){
				result = String.format("%d周前" , timedelta/week);
			}else if(month <= timedelta && timedelta <  year ){
				result = String.format("%d个月前" , timedelta/month);
			}
		}
		return result; 
	}
	
}
