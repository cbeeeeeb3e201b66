/*
 * Stand-in for the relay host that the app talks to (POST <host>/rpc/<method>, form fields plus
 * mobile_protocol). The real server can't be had: this one runs in-process on a free loopback port
 * and keeps its state in memory. It makes connect codes, registers devices, keeps their contacts
 * and uploaded messages, and hands out outgoing messages that a run queues, all in the app's
 * formats (URL-safe Base64, {"ct","iv"} JSON, AES/CTS/PKCS5Padding).
 */
package com.wellerex.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelayHost {
	/** A message queued for a device to send. */
	public static final class Outgoing {
		public final String id;
		public final String message;
		public final String[] addresses;
		public final String[] sub_status;
		public String status = "queued";
		public JSONArray alias_map;

		Outgoing(String id, String message, String[] addresses) {
			this.id = id;
			this.message = message;
			this.addresses = addresses;
			this.sub_status = new String[addresses.length];
			Arrays.fill(sub_status, "queued");
		}
	}

	/** What the host knows of one attached device. */
	public static final class Device {
		public SecretKey key;
		public String gcm_id;
		public String uuid;
		public int contacts_version;
		public final Map<String, JSONObject> contact_chunks = new HashMap<String, JSONObject>();
		/** Each update_contacts batch that was accepted: {version, updated, deleted}. */
		public final List<JSONObject> contact_batches = new ArrayList<JSONObject>();
		/** Decrypted uploads of new_message. */
		public final List<JSONObject> messages = new ArrayList<JSONObject>();
		public final List<Outgoing> outgoing = new ArrayList<Outgoing>();

		/** All contacts and groups, the union of the chunks. */
		public Map<String, JSONObject> contacts() {
			Map<String, JSONObject> contacts = new HashMap<String, JSONObject>();
			for (JSONObject chunk : contact_chunks.values()) {
				for (Iterator<String> it = chunk.keys(); it.hasNext(); ) {
					String id = it.next();
					contacts.put(id, chunk.optJSONObject(id));
				}
			}
			return contacts;
		}
	}

	private final HttpServer server;
	private final Map<String, SecretKey> connect_keys = new HashMap<String, SecretKey>();
	/** The attached devices by device id; a run may read them, or remove one to forget it. */
	public final Map<String, Device> devices = Collections.synchronizedMap(new HashMap<String, Device>());
	private int next_id;
	/** The mobile_protocol that the host takes; any other is answered OUTDATED. */
	public volatile String protocol = "12";

	public RelayHost() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/rpc/", this::handle);
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A fresh connect code, "<connect id>.<base64 key>", as the link's k carries it. */
	public synchronized String newConnectCode() {
		String connect_id = "c" + (++next_id);
		SecretKey key = newKey();
		connect_keys.put(connect_id, key);
		return connect_id + "." + Base64.getUrlEncoder().encodeToString(key.getEncoded());
	}

	/** The connect link that the web page shows as a QR code. */
	public String newConnectLink() {
		return "https://www.smsweb.example/connect?k=" + newConnectCode() + "&h=" + url();
	}

	/** Queues a message for the device to send to the given addresses. */
	public synchronized Outgoing queueMessage(String device_id, String message, String... addresses) {
		Outgoing outgoing = new Outgoing("m" + (++next_id), message, addresses);
		devices.get(device_id).outgoing.add(outgoing);
		return outgoing;
	}

	private static SecretKey newKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			return generator.generateKey();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static String encrypt(SecretKey key, String text) throws GeneralSecurityException, JSONException {
		Cipher cipher = Cipher.getInstance("AES/CTS/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] ct = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return new JSONObject()
				.put("ct", Base64.getUrlEncoder().encodeToString(ct))
				.put("iv", Base64.getUrlEncoder().encodeToString(cipher.getIV())).toString();
	}

	public static String decrypt(SecretKey key, String json) throws GeneralSecurityException, JSONException {
		JSONObject encrypted = new JSONObject(json);
		Cipher cipher = Cipher.getInstance("AES/CTS/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key,
				new IvParameterSpec(Base64.getUrlDecoder().decode(encrypted.getString("iv"))));
		byte[] pt = cipher.doFinal(Base64.getUrlDecoder().decode(encrypted.getString("ct")));
		return new String(pt, StandardCharsets.UTF_8);
	}

	private static final class Reply {
		final int status;
		final String content_type;
		final String body;

		Reply(int status, String content_type, String body) {
			this.status = status;
			this.content_type = content_type;
			this.body = body;
		}
	}

	private static final Reply OK = new Reply(200, "application/json", "\"OK\"");

	private static Reply error(String error_name) {
		return new Reply(403, "application/json", "{\"error_name\":\"" + error_name + "\"}");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String method = exchange.getRequestURI().getPath().substring("/rpc/".length());
			Map<String, String> params = new LinkedHashMap<String, String>();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			synchronized (this) {
				reply = call(method, params);
			}
		} catch (GeneralSecurityException | JSONException | RuntimeException e) {
			reply = new Reply(400, "text/plain", String.valueOf(e));
		}
		byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.content_type);
		exchange.sendResponseHeaders(reply.status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Reply call(String method, Map<String, String> params) throws GeneralSecurityException, JSONException {
		if (!protocol.equals(params.get("mobile_protocol"))) {
			return error("OUTDATED");
		}
		String device_id = params.get("device_id");
		if ("attach_client".equals(method)) {
			SecretKey connect_key = connect_keys.get(params.get("connect_id"));
			if (connect_key == null) {
				return new Reply(403, "text/plain", "unknown connect code");
			}
			Device device = devices.containsKey(device_id) ? devices.get(device_id) : new Device();
			device.key = new SecretKeySpec(
					Base64.getUrlDecoder().decode(decrypt(connect_key, params.get("encrypted_key"))), "AES");
			device.gcm_id = params.get("gcm_id");
			device.uuid = params.get("device_uuid");
			devices.put(device_id, device);
			return OK;
		}
		Device device = devices.get(device_id);
		if (device == null) {
			return error("UNKNOWN_DEVICE");
		}
		switch (method) {
		case "set_c2dm":
			device.gcm_id = params.get("gcm_id");
			return OK;
		case "update_contacts":
			return updateContacts(device, params);
		case "get_next_message":
			return nextMessage(device, params);
		case "message_status":
			for (Outgoing outgoing : device.outgoing) {
				if (outgoing.id.equals(params.get("id"))) {
					outgoing.sub_status[Integer.parseInt(params.get("address_idx"))] = params.get("status");
				}
			}
			return OK;
		case "new_message":
			device.messages.add(new JSONObject(decrypt(device.key, params.get("message"))));
			return OK;
		default:
			return new Reply(404, "text/plain", "no such method");
		}
	}

	/** Takes a batch only at the current version; version "0" starts afresh. */
	private Reply updateContacts(Device device, Map<String, String> params) throws GeneralSecurityException, JSONException {
		String version = params.get("version");
		if ("0".equals(version)) {
			device.contact_chunks.clear();
			device.contacts_version = 0;
		} else if (!version.equals(String.valueOf(device.contacts_version))) {
			return new Reply(200, "application/json", JSONObject.quote("WRONG_VERSION"));
		}
		JSONObject updated = new JSONObject(params.get("updated_contacts"));
		JSONArray deleted = new JSONArray(params.get("deleted_contacts"));
		JSONObject batch = new JSONObject().put("version", version).put("deleted", deleted);
		JSONObject chunks = new JSONObject();
		for (Iterator<String> it = updated.keys(); it.hasNext(); ) {
			String chunk_id = it.next();
			JSONObject chunk = new JSONObject(decrypt(device.key, updated.getString(chunk_id)));
			device.contact_chunks.put(chunk_id, chunk);
			chunks.put(chunk_id, chunk);
		}
		for (int i = 0; i < deleted.length(); i++) {
			device.contact_chunks.remove(deleted.getString(i));
		}
		device.contact_batches.add(batch.put("updated", chunks));
		device.contacts_version++;
		return OK;
	}

	/**
	 * Records the device's report of the previous step. While the message being sent still has a
	 * queued address after the reported one, answers {} so that the device goes on with it;
	 * otherwise hands out the next queued message.
	 */
	private Reply nextMessage(Device device, Map<String, String> params) throws GeneralSecurityException, JSONException {
		String sending_id = params.get("sending_id");
		for (Outgoing outgoing : device.outgoing) {
			if (outgoing.id.equals(sending_id)) {
				outgoing.status = params.get("status");
				if (params.containsKey("alias_map")) {
					outgoing.alias_map = new JSONArray(decrypt(device.key, params.get("alias_map")));
				}
				if (!"sending".equals(outgoing.status)) {
					continue;
				}
				// A "failed" report may carry the index of an earlier message, so it is read only here.
				String address_idx = params.get("address_idx");
				int reported = address_idx == null ? -1 : Integer.parseInt(address_idx);
				if (reported >= 0 && "queued".equals(outgoing.sub_status[reported])) {
					outgoing.sub_status[reported] = "sending";
				}
				for (int i = reported + 1; i < outgoing.sub_status.length; i++) {
					if ("queued".equals(outgoing.sub_status[i])) {
						return new Reply(200, "application/json", "{}");
					}
				}
			}
		}
		for (Outgoing outgoing : device.outgoing) {
			if ("queued".equals(outgoing.status)) {
				outgoing.status = "handed out";
				JSONObject payload = new JSONObject()
						.put("addresses", new JSONArray(outgoing.addresses))
						.put("message", outgoing.message);
				return new Reply(200, "application/json", new JSONObject()
						.put("id", outgoing.id)
						.put("message", encrypt(device.key, payload.toString()))
						.put("sub_status", new JSONArray(outgoing.sub_status)).toString());
			}
		}
		return new Reply(200, "application/json", "{}");
	}
}
