/*
 * Formats byte counts as B, KB, MB or GB in 1024-based steps, with saveDouble doing the half-up
 * rounding. The variants return the number with its unit, the number alone, or a two-element
 * array, and getUnitText gives the unit for the same thresholds.
 */
package com.cydalin.mobilego.daemon.util;

import java.math.BigDecimal;

public class UnitUtil {
	
	/**
	 * Below 1024 the value is shown as a double, so 512 gives "512.0B". 1536 gives "1.5KB",
	 * because rounding returns a double whose trailing zeros are dropped. Negative sizes fall into
	 * the byte branch.
	 */
	public static String unitChange(long size)
	{
		String m_size = null;
		if (size < 1024) 
		{
			m_size = (double) size + "B";
		} else if (size >= 1024 && size < 1024 * 1024) 
		{
			m_size = saveDouble((size / 1024d), 2) + "KB";
		} else if(size >= 1024 * 1024 && size < 1024 * 1024 * 1024)
		{
			m_size = saveDouble((size /1024d /1024d), 2) + "MB";
		} else if (size >= 1024 * 1024 *1024) 
		{
			m_size = saveDouble((size /1024d /1024d /1024d), 2) + "GB";
		}
		return m_size;
	}
	
	/**
	 * Uses the same thresholds but one decimal place and no unit; getUnitText supplies the
	 * matching unit.
	 */
	public static String unitChangeWithoutUnitText(long size)
	{
		String m_size = null;
		if (size < 1024) 
		{
			m_size = String.valueOf((double) size);
		} else if (size >= 1024 && size < 1024 * 1024) 
		{
			m_size = String.valueOf(saveDouble((size / 1024d), 1));
		} else if(size >= 1024 * 1024 && size < 1024 * 1024 * 1024)
		{
			m_size = String.valueOf(saveDouble((size /1024d /1024d), 1));
		} else if (size >= 1024 * 1024 *1024) 
		{
			m_size = String.valueOf(saveDouble((size /1024d /1024d /1024d), 1));
		}
		return m_size;
	}
	
	/**
	 * Returns the number at index 0 and the unit at index 1.
	 */
	public static String[] unitChange1(long size)
	{
		String[] result = new String[2];
		if (size < 1024) 
		{
			result[0] = String.valueOf((double) size);
			result[1] = "B";
		} else if (size >= 1024 && size < 1024 * 1024) 
		{
			result[0] = String.valueOf(saveDouble((size / 1024d), 2));
			result[1] = "KB";
		} else if(size >= 1024 * 1024 && size < 1024 * 1024 * 1024)
		{
			result[0] = String.valueOf(saveDouble((size /1024d /1024d), 2));
			result[1] = "MB";
		} else if (size >= 1024 * 1024 *1024) 
		{
			result[0] = String.valueOf(saveDouble((size /1024d /1024d /1024d), 2));
			result[1] = "GB";
		}
		return result;
	}
	
	/**
	 * Rounds the exact binary value of d half-up, so 1.005, which is stored slightly below 1.005,
	 * rounds to 1.0 at two places.
	 */
	public static double saveDouble(double d, int scale){
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
	
	public static String getUnitText(long size)
	{
		String m_size = null;
		if (size < 1024) 
		{
			m_size = "B";
		} else if (size >= 1024 && size < 1024 * 1024) 
		{
			m_size = "KB";
		} else if(size >= 1024 * 1024 && size < 1024 * 1024 * 1024)
		{
			m_size = "MB";
		} else if (size >= 1024 * 1024 *1024) 
		{
			m_size = "GB";
		}
		return m_size;
	}
	
	/**
	 * Divides by 1024, e.g. 2048 KB gives 2.0.
	 */
	public static double kb2mb(double kb)
	{
		return kb / 1024d;
	}
}
