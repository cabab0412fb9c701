package com.qd.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unionpay.uppay.PayActivity;

import java.net.URI;
import java.util.function.BooleanSupplier;

import orderserver.OrderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (see README): with Robolectric as the host, does Android's part for MainActivity: hands it
 * the order of -Dorderid/-Dtestmode or -Dlink, runs its pay activity and prints what a user and the
 * calling app see. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		OrderServer server = serve("pay.url");
		System.setProperty("pay.testurl", System.getProperty("pay.url"));
		String link = System.getProperty("link");
		MainActivity activity = start(link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
				: new Intent().putExtra("orderid", System.getProperty("orderid"))
						.putExtra("testmode", System.getProperty("testmode")));
		ShadowActivity shadow = shadowOf(activity);
		runUntil(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
				|| shadow.peekNextStartedActivityForResult() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [OK]");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		ShadowActivity.IntentForResult pay = shadow.getNextStartedActivityForResult();
		if (pay != null) {
			System.out.println("UnionPay asked for TN " + pay.intent.getStringExtra("tn") + ", mode "
					+ pay.intent.getStringExtra("mode"));
			pay(activity, pay.intent);
		}
		runUntil(activity::isFinishing);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("result code for the calling app: " + shadow.getResultCode() + ", finished: "
				+ activity.isFinishing());
		server.stop();
	}

	/** Starts an order server and points the address setting at it, on the port it had before in this JVM. */
	static OrderServer serve(String setting) throws Exception {
		String url = System.getProperty(setting);
		OrderServer server = new OrderServer(url == null ? 0 : URI.create(url).getPort());
		System.setProperty(setting, "http://127.0.0.1:" + server.port() + "/mpi/nocardUpmp?sp=0");
		return server;
	}

	/** Starts MainActivity with the intent that a calling app or a link hands Android. */
	static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Runs the pay activity that MainActivity started and hands its result back, as Android does. */
	static void pay(MainActivity activity, Intent pay) {
		PayActivity payActivity = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		shadowOf(activity).receiveResult(pay, shadowOf(payActivity).getResultCode(),
				shadowOf(payActivity).getResultIntent());
	}

	/** Runs the main looper, as Android does, until done holds, for 20 s at most. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
	}
}
