/*
 * Records each message locally instead of delivering it, and accepts any non-empty token, whereas
 * the real Telegram and WhatsApp APIs reject tokens they don't know (Telegram with 401
 * Unauthorized).
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * STAND-IN, not the real services: one small HTTP server on this machine that stands in for the
 * Telegram Bot API (/bot<token>/sendMessage and /bot<token>/sendDocument), the WhatsApp Cloud API
 * messages call (/whatsapp/messages) and an SMS gateway (/sms), which can't be reached from here.
 * Like them it refuses a request with no token or no chat id or number, answers in their JSON
 * form, and records each delivered message in {@link #received}.
 */
public class ChannelStandIn {
	public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;

	public ChannelStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Object answer;
		int status = 200;
		try {
			if (path.startsWith("/bot")) {
				String token = path.substring(4, path.lastIndexOf('/'));
				String method = path.substring(path.lastIndexOf('/') + 1);
				Map<String, String> message = new LinkedHashMap<String, String>();
				message.put("api", method);
				if ("sendDocument".equals(method)) {
					readDocument(body, exchange.getRequestHeaders().getFirst("Content-Type"), message);
				} else {
					// Only form-encoded fields are read here, so a sendMessage sent as a JSON body
					// is refused as having an empty chat_id, while the Telegram Bot API also
					// accepts JSON.
					message.putAll(readForm(body));
				}
				String chatId = message.getOrDefault("chat_id", "");
				if (token.isEmpty() || !(method.equals("sendMessage") || method.equals("sendDocument"))) {
					status = 404;
					answer = Map.of("ok", false, "error_code", 404, "description", "Not Found");
				} else if (chatId.isEmpty()) {
					status = 400;
					answer = Map.of("ok", false, "error_code", 400, "description", "Bad Request: chat_id is empty");
				} else if (method.equals("sendMessage") ? message.getOrDefault("text", "").isEmpty() : !message.containsKey("document")) {
					status = 400;
					answer = Map.of("ok", false, "error_code", 400, "description", "Bad Request: message is empty");
				} else {
					received.add(message);
					// message_id is the count of messages received on all three paths together,
					// unlike Telegram, where message ids are unique only within one chat.
					answer = Map.of("ok", true, "result", Map.of("message_id", received.size(), "chat", Map.of("id", chatId)));
				}
			} else if (path.startsWith("/whatsapp/")) {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				JsonNode request = mapper.readTree(body);
				String number = request.path("to").asText();
				if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).trim().isEmpty()) {
					status = 401;
					answer = Map.of("error", Map.of("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190));
				} else if (number.isEmpty()) {
					status = 400;
					answer = Map.of("error", Map.of("message", "(#100) The parameter to is required.", "type", "OAuthException", "code", 100));
				} else {
					received.add(Map.of("api", "whatsapp", "to", number, "text", request.path("text").path("body").asText()));
					answer = Map.of("messaging_product", "whatsapp", "contacts", List.of(Map.of("input", number, "wa_id", number)),
							"messages", List.of(Map.of("id", "wamid." + received.size())));
				}
			} else if (path.startsWith("/sms")) {
				Map<String, String> message = new LinkedHashMap<String, String>();
				message.put("api", "sms");
				message.putAll(readForm(body));
				if (message.getOrDefault("to", "").isEmpty()) {
					status = 400;
					answer = Map.of("status", "error", "message", "to is required");
				} else {
					received.add(message);
					answer = Map.of("status", "sent", "id", received.size());
				}
			} else {
				status = 404;
				answer = Map.of("error", "Not Found");
			}
		} catch (Exception e) {
			status = 400;
			answer = Map.of("error", String.valueOf(e));
		}
		byte[] response = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, response.length);
		OutputStream out = exchange.getResponseBody();
		out.write(response);
		out.close();
	}

	private static Map<String, String> readForm(byte[] body) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			if (pair.indexOf('=') != -1) {
				fields.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	// multipart/form-data: chat_id and the document, recorded by its file name and size
	private static void readDocument(byte[] body, String contentType, Map<String, String> message) throws Exception {
		MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, contentType));
		for (int partCtr = 0; partCtr < multipart.getCount(); partCtr++) {
			BodyPart part = multipart.getBodyPart(partCtr);
			String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
			byte[] content = part.getInputStream().readAllBytes();
			if ("document".equals(name)) {
				message.put("document", part.getFileName());
				message.put("size", String.valueOf(content.length));
			} else {
				message.put(name, new String(content, StandardCharsets.UTF_8).trim());
			}
		}
	}
}
