/*
 * Requests are handled on the HttpServer's own threads, so received is a synchronized list that
 * readers lock to iterate. Any exception while answering, such as a missing file or a body that is
 * not JSON, gives an empty 404. Each token's MAM state is an AuthSid and an accessToken, the
 * second null until a login succeeds.
 */
package org.sytavik.wbpalmstar.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.platform.analytics.AnalyticsUtil;

/**
 * Stand-in for the analytics and MAM (sign-in) servers, on localhost. It
 * answers startup posts with the policy file it is given, records every
 * request ("path body", or "path Range" for downloads), serves files from a
 * folder with Range support, and keeps a MAM state per token for one account.
 */
public class AnalyticsServer implements HttpHandler {

	public final List<String> received = Collections
			.synchronizedList(new ArrayList<String>());
	private final Map<String, String[]> terms = new ConcurrentHashMap<>();
	private final HttpServer server;
	private final File policy, files;
	private final String user, password;

	public AnalyticsServer(int port, File policy, File files, String user,
			String password) throws IOException {
		this.policy = policy;
		this.files = files;
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		String range = exchange.getRequestHeaders().getFirst("Range");
		received.add(path + " " + (range == null ? body : range));
		String[] parts = path.split("/");
		int status = 200;
		byte[] answer;
		try {
			if (path.startsWith("/widgetStartup/")) {
				JSONObject answerPolicy = new JSONObject(new String(
						Files.readAllBytes(policy.toPath()), "UTF-8"));
				answer = (answerPolicy.getString("appId").equals(
						new JSONObject(body).getString("appId")) ? answerPolicy
						.toString() : "{\"status\":\"error\",\"info\":\"error\"}")
						.getBytes("UTF-8");
			} else if (path.startsWith("/term/")) {
				answer = mam(parts[2], parts[3], body).getBytes("UTF-8");
			} else if (path.startsWith("/an")) {
				answer = "{\"status\":\"success\"}".getBytes("UTF-8");
			} else {
				byte[] data = Files.readAllBytes(new File(files, path).toPath());
				int from = range == null ? 0 : Integer.parseInt(range
						.replaceAll("\\D", ""));
				if (range != null) {
					status = 206;
					exchange.getResponseHeaders().add("Content-Range",
							"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
				}
				answer = Arrays.copyOfRange(data, from, data.length);
			}
		} catch (Exception e) {
			status = 404;
			answer = new byte[0];
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private String mam(String token, String action, String body)
			throws Exception {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}
		String[] term = terms.computeIfAbsent(token,
				t -> new String[] { UUID.randomUUID().toString(), null });
		if ("login".equals(action)) {
			if (!user.equals(form.get("userName"))
					|| !password.equals(form.get("password"))) {
				return "{\"status\":\"error\"}";
			}
			term[1] = UUID.randomUUID().toString();
			return new JSONObject().put("status", "ok")
					.put("accessToken", term[1]).toString();
		}
		String state = term[1] == null ? "audit" : "auth";
		if (form.containsKey("md5Code")
				&& !form.get("md5Code").equals(
						AnalyticsUtil.md5(new String[] { term[1], term[0] }))) {
			state = "audit";
		}
		return new JSONObject().put("status", "ok").put("info",
				new JSONObject().put("AuthStatus", state).put("AuthSid", term[0]))
				.toString();
	}
}
