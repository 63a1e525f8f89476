/*
 * Carries a purchase's URL between screens as a Parcelable, so it can travel as the iap_buy extra;
 * CentralsSignIn posts to that URL.
 */
package com.quanetix.android.billing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A purchase to complete: the URL that the purchase is posted to.
 */
public class InAppAction implements Parcelable {

	private final String url;

	public InAppAction(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel holds only the url string, so createFromParcel reads exactly that one string
		// back.
		dest.writeString(url);
	}

	public static final Parcelable.Creator<InAppAction> CREATOR = new Parcelable.Creator<InAppAction>() {
		@Override
		public InAppAction createFromParcel(Parcel in) { return new InAppAction(in.readString()); }

		@Override
		public InAppAction[] newArray(int size) { return new InAppAction[size]; }
	};
}
