/* Stand-in for the Gensee SDK's VodDownLoadStatus, which no registry serves. */
package com.gensee.download;

/** A download's state; getStatus() is the code stored for it. */
public enum VodDownLoadStatus {
	BEGIN, START, WAIT, DENY, FINISH, STOP, FAILED;

	public int getStatus() {
		return ordinal();
	}
}
