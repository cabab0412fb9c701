// Stand-in for the merchant's order server, which can't be had here: an HTTP server on 127.0.0.1
// that answers the app's FIND_ORDER and TRADE_STATE requests from the orders in stubs/orders.json.
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderServer {

	/** One line for each request taken: action, order and, for TRADE_STATE, the status reported. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final JSONObject orders;
	private final HttpServer server;

	public OrderServer(int port) throws IOException, JSONException {
		orders = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/orders.json")),
				StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mpi/nocardUpmp", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			String action = req.getString("ACTION_NAME");
			JSONObject info = req.getJSONObject("ACTION_INFO");
			String id = info.optString("ORDER_ID");
			String line = "TRADE_STATE".equals(action) ? action + " " + id + " " + info.optString("STATUS")
					: action + " " + id;
			requests.add(line);
			System.out.println("order server: " + line);

			JSONObject order = orders.optJSONObject(id);
			JSONObject rsp = new JSONObject();
			// 000000 answers a known order; an unknown one gets an error code and no ACTION_INFO
			rsp.put("ACTION_RETURN_CODE", order == null ? "100001" : "000000");
			if (order != null && "FIND_ORDER".equals(action)) {
				rsp.put("ACTION_INFO", order);
			}
			byte[] body = rsp.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
