// Stand-in for the WeChat mini-program login endpoint (GET /sns/jscode2session), which can't be
// reached from here and is not rebuilt. It answers on 127.0.0.1 with JSON computed from the query.
// Run: java stubs/JsCode2SessionStub.java <port>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class JsCode2SessionStub
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", JsCode2SessionStub::handle);
		server.start();
		System.out.println("jscode2session stand-in on http://127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange exchange) throws IOException
	{
		if (!"/sns/jscode2session".equals(exchange.getRequestURI().getPath()))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	static Map<String, String> query(String rawQuery)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery == null)
			return map;
		for (String pair : rawQuery.split("&"))
		{
			int at = pair.indexOf('=');
			String key = at < 0 ? pair : pair.substring(0, at);
			String value = at < 0 ? "" : pair.substring(at + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	static String answer(Map<String, String> query)
	{
		for (String name : new String[] { "appid", "secret", "js_code", "grant_type" })
		{
			if (query.getOrDefault(name, "").isEmpty())
				return "{\"errcode\":41001,\"errmsg\":\"missing " + name + "\"}";
		}
		if (!"authorization_code".equals(query.get("grant_type")))
			return "{\"errcode\":40002,\"errmsg\":\"invalid grant_type, expected authorization_code\"}";
		// Here any non-empty secret and js_code are accepted, and openid and session_key are
		// derived from a SHA-256 of appid and js_code, so the same pair always gets the same
		// answer; the real WeChat service checks the secret and rejects an invalid code.
		byte[] hash = sha256(query.get("appid") + "\n" + query.get("js_code"));
		String openid = "o" + HexFormat.of().formatHex(hash, 0, 14);
		String sessionKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(hash, 14, hash.length));
		return "{\"openid\":\"" + openid + "\",\"session_key\":\"" + sessionKey + "\"}";
	}

	static byte[] sha256(String text)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
