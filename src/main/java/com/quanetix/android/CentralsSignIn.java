package com.quanetix.android;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONObject;

/**
 * The sign-in dialog's content: the server's sign-in page, and with a purchase action the post
 * that completes the purchase. postBillingHandler gets what=0 with a preliminary key stored, or
 * what=3 when the purchase gave no data.
 */
public class CentralsSignIn extends RelativeLayout {
	public static final String TAG = "UB_CentralsSignIn";

	private SignInWebView siwv;

	public CentralsSignIn(final Activity activity, boolean canRestore, final InAppAction iaa, final Handler postBillingHandler) {
		super(activity);
		PropsLoader p = PropsLoader.getProperties(activity);
		siwv = new SignInWebView(activity, p.getBaseUrl(activity) + "signin" + (canRestore ? "?restore=true" : ""));
		addView(siwv.getView());
		siwv.setWebViewVisibility(View.VISIBLE);

		if (iaa != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String json = HttpConnectivity.httpPost(iaa.getUrl(), null, null);
					Logr.i("ub-bil", "CentralsSignIn, purchase answer: " + json);
					try {
						PropsLoader.getProperties(activity).setPreliminaryCustomerKey(activity, new JSONObject(json).getString("ck"));
						postBillingHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						postBillingHandler.sendEmptyMessage(3);
					}
				}
			}).start();
		}
	}

	public boolean goBack() {
		return siwv.goBackInWebView();
	}
}
