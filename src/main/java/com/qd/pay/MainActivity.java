/*
 * Takes an order id, asks a server to look the order up, and if its status allows, starts the
 * UnionPay payment plugin with the transaction number the server returned. The order id comes
 * either from intent extras or from the query string of the launching URI. onCreate parses the
 * input and picks the endpoint, and checkOrder sends a FIND_ORDER request on a worker thread
 * through netProcess. findorderHandler checks the reply on the main thread and passes SP_ID and
 * SYS_PROVIDE to handler, which reads TN from the shared field and calls startPayByJAR. The
 * plugin's outcome, or a back press, goes to notifyhandler, which posts a TRADE_STATE report, then
 * sets the result, finishes and kills the process.
 */
package com.qd.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private final static int PLUGIN_VALID = 0;
	private final static int PLUGIN_NOT_INSTALLED = -1;
	private final static int PLUGIN_NEED_UPGRADE = 2;

	/**
	 * Test endpoint, replaceable through a system property; onCreate picks it only when testmode
	 * is exactly "01".
	 */
	private static final String testurl = System.getProperty("pay.testurl", "http://203.0.113.22:8081/mpi/nocardUpmp?sp=0");
	private static final String url = System.getProperty("pay.url", "http://pay.example/mpi/nocardUpmp?sp=0");
	/**
	 * Set in onCreate before checkOrder runs; netProcess reads it on the worker thread for every
	 * request.
	 */
	private String chkurl = null;

	private String orderid = null;
	private String testmode = null;

	/**
	 * Chooses the plugin mode in handler: "01" when true, "00" otherwise.
	 */
	private boolean isTest = false;

	Context mContext = null;
	/**
	 * Becomes the return value of installUPPayPlugin when the user agrees to install; onResume
	 * relaunches payment while it is true, and handler clears it.
	 */
	private boolean isStartInstall = false;

	JSONObject decodeInfoObject = null;

	/**
	 * Gets the raw reply string from checkOrder's worker thread, or null when netProcess failed.
	 */
	Handler findorderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.obj == null) {

				// A null reply means there was no usable HTTP 200 body, so the activity ends with
				// result 1 and the process is killed.
				MainActivity.this.setResult(1);
				MainActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());

			} else {
				String rsp = (String) msg.obj;
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(rsp);
				} catch (Exception e) {
					// A reply that is not JSON finishes with result 1 but, unlike the null case,
					// does not kill the process.
					MainActivity.this.setResult(1);
					MainActivity.this.finish();
					return;
				}
				// optString gives an empty string for a missing key, so a reply without a code
				// takes the failure branch and the toast shows an empty code.
				String reCode = jObject.optString("ACTION_RETURN_CODE");
				if (reCode.equals("000000")) {
					String encodeInfoStr = jObject.optString("ACTION_INFO");
					try {
						decodeInfoObject = new JSONObject(encodeInfoStr);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Stays null when ACTION_INFO is missing or not valid JSON, because new
					// JSONObject("") throws.
					if (decodeInfoObject == null) {
						Toast.makeText(mContext, "订单校验失败", Toast.LENGTH_SHORT)
								.show();
						MainActivity.this.setResult(1);
						MainActivity.this.finish();
						android.os.Process.killProcess(android.os.Process.myPid());

					} else {
						String status = decodeInfoObject.optString("STATUS");
						// Statuses "0", "1" and "99" go on to payment, "3" is reported as a closed
						// order, and anything else fails the check.
						if (status != null
								&& (status.equals("0") || status.equals("1")
										|| status.equals("3") || status
										.equals("99"))) {
							if ("3".equals(status)) {
								Toast.makeText(mContext, "该订单已关闭！",
										Toast.LENGTH_SHORT).show();
								MainActivity.this.setResult(1);
								MainActivity.this.finish();
							} else {
								// The null fallback makes a missing TN come back as null, which
								// isEmpty rejects the same way as an empty string.
								TN = decodeInfoObject.optString("TN", null);
								if (TextUtils.isEmpty(TN)) {
									Toast.makeText(mContext, "订单校验失败",
											Toast.LENGTH_SHORT).show();
									MainActivity.this.setResult(1);
									MainActivity.this.finish();
								} else {
									String spid = decodeInfoObject
											.optString("SP_ID");
									String sysprovide = decodeInfoObject
											.optString("SYS_PROVIDE");
									// spid and sysprovide travel as a two-element array; TN is
									// read by handler from the field set above.
									Message paymsg = handler.obtainMessage();
									paymsg.what = 0;
									String[] obj = { spid, sysprovide };
									paymsg.obj = obj;
									paymsg.sendToTarget();
								}
							}
						} else {
							Toast.makeText(mContext, "订单校验失败",
									Toast.LENGTH_SHORT).show();
							MainActivity.this.setResult(1);
							MainActivity.this.finish();

						}
					}

				} else
				// 失败
				{
					Toast.makeText(mContext, "订单校验失败 ，错误码" + reCode,
							Toast.LENGTH_SHORT).show();
					MainActivity.this.setResult(1);
					MainActivity.this.finish();
				}
			}
		}
	};

	String TN = null;
	/**
	 * Starts the payment plugin. When onResume triggers it after a plugin install, the message has
	 * no obj, so spid and sysprovide are null.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {

				// Cleared first so that the next onResume does not start payment a second time.
				isStartInstall = false;
				String spid = null;
				String sysprovide = null;
				if (msg.obj != null) {
					String[] strs = (String[]) msg.obj;
					spid = strs[0];
					sysprovide = strs[1];
				}

				// 真实模式
				String mMode = "00";
				if (isTest) {
					// 测试模式
					mMode = "01";
				}

				UPPayAssistEx.startPayByJAR(MainActivity.this, PayActivity.class, spid,
						sysprovide, TN, mMode);
			}

		}
	};

	/**
	 * Works in two phases: what 0 builds the report and sends it on a worker thread, and what 1
	 * arrives once that request has ended, whether or not it succeeded.
	 */
	Handler notifyhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				String[] obj = (String[]) msg.obj;
				try {
					JSONObject jObject = new JSONObject();
					// obj holds {result code, order id}, the layout built by onActivityResult and
					// onBackPressed.
					jObject.put("ORDER_ID", obj[1]);
					jObject.put("STATUS", obj[0]);

					JSONObject jObject2 = new JSONObject();
					jObject2.put("ACTION_NAME", "TRADE_STATE");
					jObject2.put("ACTION_INFO", jObject);
					final String req = jObject2.toString();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The server's reply is ignored; the activity finishes even when the
							// report could not be sent.
							netProcess(req);
							Message msg = new Message();
							msg.what = 1;
							msg.obj = obj;
							notifyhandler.sendMessage(msg);
						}
					}).start();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == 1) {
				if (msg.obj != null && ((String[]) msg.obj).length == 2) {
					try {
						// Turns the code string back into an int, for example "-1" becomes -1; a
						// non-numeric code leaves any earlier result in place.
						MainActivity.this.setResult(
								Integer.parseInt(((String[]) msg.obj)[0]), null);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				MainActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		// A null data string means the caller used intent extras instead of a URI.
		String urlStr = getIntent().getDataString();
		if (null == urlStr) {
			String orderid = getIntent().getStringExtra("orderid");
			if (orderid == null || orderid.trim().length() == 0) {

				showNoticeDialog(this, "参数错误", 0);
				return;
			} else {
				MainActivity.this.orderid = orderid;

				String testmode = getIntent().getStringExtra("testmode");

				this.testmode = testmode;

				if ("01".equals(testmode)) {
					isTest = true;
					this.chkurl = testurl;
				} else {
					isTest = false;
					this.chkurl = url;
				}

				initData();
			}
		} else {
			int i = urlStr.indexOf('?');
			if (i == -1) {
				showNoticeDialog(this, "参数错误", 0);
				return;
			}
			// Everything after the first '?' is split into key=value pairs; fragments are not
			// removed.
			String[] queryStrs = urlStr.substring(i + 1).split("&");
			if (queryStrs.length < 1) {
				showNoticeDialog(this, "参数错误", 0);
				return;
			}
			HashMap<String, String> hm = new HashMap<String, String>();
			for (i = 0; i < queryStrs.length; i++) {
				// "a=b=c" splits into three parts and only "b" is kept, while "orderid=" has one
				// part and shows the error dialog.
				String[] tmp = queryStrs[i].split("=");
				// a parameter without a value is malformed
				if (tmp.length < 2) {
					showNoticeDialog(this, "参数错误", 0);
					return;
				} else {
					// Values are stored without URL decoding, and a repeated key keeps its last
					// value.
					hm.put(tmp[0], tmp[1]);
				}
			}
			if ((hm.get("orderid") == null) || "".equals(hm.get("orderid"))) {
				showNoticeDialog(this, "参数错误", 0);
				return;
			}

			orderid = hm.get("orderid");

			testmode = hm.get("testmode");

			// this.testmode is the same field assigned just above, so both launch paths choose the
			// URL the same way.
			if ("01".equals(this.testmode)) {
				isTest = true;
				chkurl = testurl;
			} else {
				isTest = false;
				chkurl = url;
			}
			initData();
		}
	}

	private void initData() {
		checkOrder();
	}

	/**
	 * type 0 is a fatal parameter error that ends with result -1; type 1 offers to install the
	 * plugin and adds a cancel button that also exits with -1.
	 */
	private void showNoticeDialog(final Context context, String message,
			final int type) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("提示");
		dialog.setMessage(message);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (type == 0) {
					MainActivity.this.setResult(-1);
					MainActivity.this.finish();
					android.os.Process.killProcess(android.os.Process.myPid());

				} else if (type == 1) {
					dialog.dismiss();
					isStartInstall = UPPayAssistEx
							.installUPPayPlugin(context);

				}
			}
		});

		if (type == 1) {
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.setResult(-1);
					MainActivity.this.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});

		}
		dialog.create();
		showDialog(dialog);
	}

	private void showDialog(AlertDialog.Builder dialog) {
		// The dialog cannot be cancelled, so only its buttons close it; an exception from show is
		// only printed.
		dialog.setCancelable(false);
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkOrder() {
		JSONObject jObject = null;
		JSONObject jObject2 = null;
		try {
			jObject = new JSONObject();
			jObject.put("ORDER_ID", MainActivity.this.orderid);
			// org.json removes the key when the value is null, so the request carries only
			// ORDER_ID.
			jObject.put("CSN", null);
			jObject2 = new JSONObject();
			jObject2.put("ACTION_NAME", "FIND_ORDER");
			jObject2.put("ACTION_INFO", jObject);

			final String req = jObject2.toString();

			// The network call runs off the main thread, and its reply, possibly null, goes back
			// to findorderHandler.
			new Thread() {
				public void run() {

					String rsp = netProcess(req);

					Message msg = findorderHandler.obtainMessage();
					msg.what = 0;
					msg.obj = rsp;
					msg.sendToTarget();

				}
			}.start();
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * POSTs req to chkurl with 15-second connect and read timeouts. It returns the body only for
	 * status 200 with an entity and returns null in every other case, exceptions included.
	 */
	private String netProcess(String req) {

		// 使用Timeout配置超时
		HttpClient httpclient = new DefaultHttpClient();
		// 请求超时
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
		// 读取超时
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);

		HttpPost post = new HttpPost();
		post.setURI(URI.create(MainActivity.this.chkurl));
		// Turns off Expect: 100-continue, so the body is sent together with the headers.
		post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
				false);
		HttpEntity reqentity = null;
		try {
			// StringEntity without a charset encodes the body as ISO-8859-1, the HttpClient
			// default.
			reqentity = new StringEntity(req);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		post.setEntity(reqentity);
		HttpResponse response = null;
		try {
			response = httpclient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			if (code == 200) {
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream is = entity.getContent();

					String charset = null;
					Header header = response.getFirstHeader("Content-Type");
					if (header != null) {
						charset = header.getValue();
						// 此处获得编码
						int index = charset.indexOf("charset=");
						if (index != -1 && charset.length() > (index + 8)) {
							charset = charset.substring(index + 8);
						}

					}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int tmp = 0;
					// Reads one byte at a time until end of stream, collecting the bytes before
					// decoding so a multi-byte character is not split.
					while ((tmp = is.read()) != -1) {
						bos.write(tmp);
					}
					byte[] b = bos.toByteArray();
					if (charset == null) {
						return new String(b);
					}
					try {
						return new String(b, charset);
					} catch (Exception e) {
						return new String(b);
					}
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call makes its own client, and the shutdown here closes its connections on
			// every exit path.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/*
	 * onActivityResult(int requestCode, int resultCode, Intent data)
	 * requestCode 请求码，即调用startActivityForResult()传递过去的值 resultCode 结果码，结果码用于标识返回数据来自哪个新Activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Maps pay_result success/fail/cancel to 0/1/-1. Any other value, or null data, keeps the
		// resultCode the system delivered.
		if (data != null) {
			// data为和交易返回并且返回比较全面的结果
			String str = data.getExtras().getString("pay_result");
			// 支付结果成功
			if (str != null && str.equalsIgnoreCase("success")) {
				resultCode = 0;
			}
			// 支付结果失败
			else if (str != null && str.equalsIgnoreCase("fail")) {
				resultCode = 1;
			}
			// 支付结果取消
			else if (str != null && str.equalsIgnoreCase("cancel")) {
				resultCode = -1;
			}
		}
		Message msg = new Message();
		msg.what = 0;
		// The code goes out as a string, for example "0", and notifyhandler parses it back after
		// the report has been sent.
		String[] obj = { resultCode + "", orderid };
		msg.obj = obj;
		notifyhandler.sendMessage(msg);
	}

	@Override
	public void onBackPressed() {
		// Reports the back press as a cancel (-1) through the same path as a plugin result.
		super.onBackPressed();
		Message msg = new Message();
		msg.what = 0;
		String[] obj = { "-1", orderid };
		msg.obj = obj;
		notifyhandler.sendMessage(msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After the install dialog hands control to the installer, coming back to this activity
		// starts payment again with the stored TN.
		if (isStartInstall) {
			Message msg = handler.obtainMessage();
			msg.what = 0;
			msg.sendToTarget();
		}
	}
}
