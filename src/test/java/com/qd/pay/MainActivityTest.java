/*
 * Drives MainActivity under Robolectric against two local order servers, one on pay.url and one on
 * pay.testurl, and checks which server each order reaches, the requests it logs, the intent handed
 * to UnionPay, dialogs, toasts and the result code for the caller. Each test starts a fresh
 * activity with Launch.start, pumps the main looper with Launch.runUntil and reads outcomes
 * through shadows.
 */
package com.qd.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import orderserver.OrderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Each server's requests list is what the tests assert on, so a test can tell the live address
	 * from the test address.
	 */
	private OrderServer live;
	private OrderServer test;

	@Before
	public void serve() throws Exception {
		live = Launch.serve("pay.url");
		test = Launch.serve("pay.testurl");
	}

	@After
	public void stop() {
		// Both servers stop after every test so the next test's serve can bind the same ports
		// again.
		live.stop();
		test.stop();
	}

	private static Intent order(String orderid) {
		// Testmode "01" sends the order to the pay.testurl server, as paysOrderHandedInByExtras
		// asserts.
		return new Intent().putExtra("orderid", orderid).putExtra("testmode", "01");
	}

	private static Intent link(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/** Runs MainActivity until it starts the payment; answers the intent that it started. */
	private static Intent awaitPay(MainActivity activity) throws InterruptedException {
		// runUntil returns quietly after 20 s, so if no payment was started the next line fails on
		// a null.
		Launch.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void paysOrderHandedInByExtras() throws Exception {
		MainActivity activity = Launch.start(order("1001"));
		Intent pay = awaitPay(activity);
		assertEquals(List.of("201612161001", "0001", "00000001", "01"), List.of(pay.getStringExtra("tn"),
				pay.getStringExtra("spId"), pay.getStringExtra("sysProvide"), pay.getStringExtra("mode")));
		// The PayActivity stub always answers "fail", which the app reports as status 1 and
		// returns as result code 1.
		Launch.pay(activity, pay);
		Launch.runUntil(activity::isFinishing);
		assertEquals(List.of("FIND_ORDER 1001", "TRADE_STATE 1001 1"), test.requests);
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(live.requests.isEmpty());
	}

	@Test
	public void linkPaysOnTheAddressAndModeOfItsTestmode() throws Exception {
		// A link without testmode goes to the live server with mode "00"; adding testmode=01
		// switches to the test server and mode "01".
		assertEquals("00", awaitPay(Launch.start(link("qdpay://pay?orderid=1002"))).getStringExtra("mode"));
		assertEquals(List.of("FIND_ORDER 1002"), live.requests);
		assertEquals("01", awaitPay(Launch.start(link("qdpay://pay?orderid=1002&testmode=01"))).getStringExtra("mode"));
		assertEquals(List.of("FIND_ORDER 1002"), test.requests);
	}

	@Test
	public void badInputShowsParameterErrorAndOkClosesWithMinusOne() throws Exception {
		// Covers a missing orderid extra, a link with no query, a testmode key with no value and a
		// link with only testmode.
		for (Intent intent : List.of(new Intent().putExtra("testmode", "01"), link("qdpay://pay"),
				link("qdpay://pay?orderid=1001&testmode"), link("qdpay://pay?testmode=01"))) {
			MainActivity activity = Launch.start(intent);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("参数错误", shadowOf(dialog).getMessage());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Launch.runUntil(activity::isFinishing);
			assertEquals(-1, shadowOf(activity).getResultCode());
		}
		// Rejected input must never reach either server.
		assertTrue(live.requests.isEmpty() && test.requests.isEmpty());
	}

	@Test
	public void orderThatMayNotBePaidClosesWithOne() throws Exception {
		String[][] cases = { { "1004", "该订单已关闭！" }, { "9999", "订单校验失败 ，错误码100001" },
				{ "1005", "订单校验失败" }, { "1006", "订单校验失败" } };
		for (String[] c : cases) {
			MainActivity activity = Launch.start(order(c[0]));
			Launch.runUntil(activity::isFinishing);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertEquals(1, shadowOf(activity).getResultCode());
		}
		// With the test server gone the request gets no answer, yet the activity still closes with
		// 1.
		test.stop(); // no answer from the server
		MainActivity activity = Launch.start(order("1001"));
		Launch.runUntil(activity::isFinishing);
		assertEquals(1, shadowOf(activity).getResultCode());
		// an answer that isn't JSON, such as a proxy's page
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", test.port()), 0);
		proxy.createContext("/", exchange -> {
			byte[] page = "<html>Service Unavailable</html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		proxy.start();
		activity = Launch.start(order("1001"));
		Launch.runUntil(activity::isFinishing);
		proxy.stop(0);
		assertEquals(1, shadowOf(activity).getResultCode());
	}

	@Test
	public void paymentOutcomeIsReportedAndReturned() throws Exception {
		// Each pay_result maps to the status reported and the result code: success to 0, fail to
		// 1, cancel to -1.
		String[][] cases = { { "success", "0" }, { "fail", "1" }, { "cancel", "-1" } };
		for (String[] c : cases) {
			MainActivity activity = Launch.start(order("1003"));
			shadowOf(activity).receiveResult(awaitPay(activity), Activity.RESULT_OK,
					new Intent().putExtra("pay_result", c[0]));
			Launch.runUntil(activity::isFinishing);
			// The request list grows across loop passes, so only its last entry belongs to this
			// case.
			assertEquals("TRADE_STATE 1003 " + c[1], test.requests.get(test.requests.size() - 1));
			assertEquals(Integer.parseInt(c[1]), shadowOf(activity).getResultCode());
		}
	}

	@Test
	public void backWhilePayingReportsAndReturnsMinusOne() throws Exception {
		MainActivity activity = Launch.start(order("1001"));
		awaitPay(activity);
		activity.onBackPressed();
		// Back while paying ends by killing the process, so the wait checks for that rather than
		// for finishing.
		Launch.runUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(List.of("FIND_ORDER 1001", "TRADE_STATE 1001 -1"), test.requests);
		assertEquals(-1, shadowOf(activity).getResultCode());
	}
}
