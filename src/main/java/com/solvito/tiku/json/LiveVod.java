/*
 * A plain holder with public fields that the database helper fills from a row and writes back to
 * it.
 */
package com.solvito.tiku.json;

/** A recording's row: its download status and the path of the downloaded file. */
public class LiveVod {
	public String status;
	public String localPath;
}
