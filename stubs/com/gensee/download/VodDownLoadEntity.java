/* Stand-in for the Gensee SDK's VodDownLoadEntity, which no registry serves. */
package com.gensee.download;

/** One recording in the download list. Subject and nick name stay empty: the source gives neither. */
public class VodDownLoadEntity {
	String downLoadId;
	int nStatus;
	int nPercent;
	long nLength;
	String localPath = "";

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}

	public String getVodSubject() {
		return "";
	}

	public String getNickName() {
		return "";
	}
}
