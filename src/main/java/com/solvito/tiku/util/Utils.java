/*
 * Holds one shared image display setting, built once when the class loads, for callers to pass to
 * the image loader.
 */
package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utils {
	/** How pictures are shown: kept in memory and on disk once loaded. */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();
}
