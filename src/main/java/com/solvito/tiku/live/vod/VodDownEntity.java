/*
 * It is Serializable so that a whole list of entries can travel in an intent extra to the screens.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** One entry of the download list, as broadcast to the screens. */
public class VodDownEntity implements Serializable {
	public int nStatus;
	public String vodSubject;
	public int nPercent;
	public String downloadId;
	public long nLength;
}
