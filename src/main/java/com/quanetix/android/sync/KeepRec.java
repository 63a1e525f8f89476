package com.quanetix.android.sync;

/**
 * One usage record for KeepDB's queue.
 */
public class KeepRec {

	private final String rec;

	public KeepRec(String rec) {
		this.rec = rec;
	}

	public String getRec() {
		return rec;
	}
}
