// Stand-in for the UnionPay payment SDK's entry point, which no registry serves.
// It starts the given pay activity and installs no plug-in.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UPPayAssistEx {

	public static void startPayByJAR(Activity activity, Class<?> payActivity,
			String spId, String sysProvide, String tn, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("spId", spId);
		intent.putExtra("sysProvide", sysProvide);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, 10);
	}

	public static boolean installUPPayPlugin(Context context) {
		return false;
	}
}
