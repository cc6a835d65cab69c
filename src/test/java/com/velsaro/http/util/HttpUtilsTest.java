/*
 * Tests HttpUtils against an in-process HttpServer on a loopback port that is started before each
 * test and stopped after it. The server's handler records the method, URI, Content-Type, X-Test
 * header and body of the latest request in fields, and answers with the text "METHOD URI". Tests
 * can therefore check both what HttpUtils sent and which HttpBack callback received what. A path
 * of the form /status/N makes the server answer with status N, with no body for 204. Each
 * assertion comes right after the call, so the tests rely on HttpUtils invoking its callback
 * before it returns.
 */
package com.velsaro.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velsaro.http.service.HttpBack;
import com.velsaro.http.service.HttpHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpUtilsTest
{
	private HttpServer server;
	private String base;
	private final HttpUtils httpUtils = new HttpUtils();
	private final Back back = new Back();
	// What the server last received.
	private volatile String method, uri, contentType, custom, body;
	/**
	 * Counts requests within one test; JUnit 4 makes a fresh instance per test, so it starts at
	 * zero each time.
	 */
	private volatile int received;

	@Before
	public void start() throws Exception
	{
		// Port 0 lets the system pick a free port, which the base URL reads back once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			received++;
			method = exchange.getRequestMethod();
			uri = exchange.getRequestURI().toString();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			custom = exchange.getRequestHeaders().getFirst("X-Test");
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = (method + " " + uri).getBytes(StandardCharsets.UTF_8);
			// For "/status/404", substring(8) drops the eight characters of "/status/" and leaves
			// "404"; every other path answers 200.
			int status = uri.startsWith("/status/") ? Integer.parseInt(uri.substring(8)) : 200;
			// A length of -1 tells HttpServer there is no response body, which a 204 answer must
			// not carry.
			exchange.sendResponseHeaders(status, status == 204 ? -1 : answer.length);
			if (status != 204)
				exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	@Test
	public void getReachesSuccessShapedByTheHeader()
	{
		httpUtils.get(base + "/plain", back);
		assertEquals("GET /plain", back.result);

		Object object = new Object();
		httpUtils.get(base + "/shaped", object, header(null), back);
		assertEquals("yes", custom);
		assertSame(object, back.object);

		// Nothing listens on port 1, yet the answer comes from /ready, so the prebuilt request
		// from httpRequestBase() replaces the URL argument while addHeader still adds X-Test.
		httpUtils.get("http://127.0.0.1:1/unused", header(new HttpGet(base + "/ready")), back);
		assertEquals("GET /ready", back.result);
		assertEquals("yes", custom);
	}

	@Test
	public void getMapBuildsTheQueryAndFailsOnAMalformedUrl()
	{
		Map<String, String> map = pairs();
		httpUtils.getMap(base + "/map", map, back);
		// LinkedHashMap keeps a before b, and the space in "x y" is form-encoded as '+'.
		assertEquals("GET /map?a=1&b=x+y", back.result);

		// The space in the host makes URI parsing fail, and received staying at 1 shows that no
		// request went out.
		httpUtils.getMap("http://exa mple.com/", map, back);
		assertTrue(back.failure instanceof URISyntaxException);
		assertEquals(1, received);
	}

	@Test
	public void postSendsAnEmptyBody()
	{
		httpUtils.post(base + "/empty", back);
		assertEquals("POST", method);
		assertEquals("", body);
		assertTrue(back.printed.contains(base + "/empty"));
	}

	@Test
	public void postJsonSendsUtf8Json()
	{
		Object object = new Object();
		httpUtils.postJson(base + "/json", "{\"name\":\"é\"}", object, header(null), back);
		assertEquals("application/json", contentType);
		assertEquals("{\"name\":\"é\"}", body);
		assertEquals("yes", custom);
		assertSame(object, back.object);
	}

	@Test
	public void postMapSendsAForm()
	{
		httpUtils.postMap(base + "/form", pairs(), back);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", contentType);
		assertEquals("a=1&b=x+y", body);
	}

	@Test
	public void postHttpEntitySendsTheEntity()
	{
		httpUtils.postHttpEntity(base + "/entity", new StringEntity("payload", StandardCharsets.UTF_8), back);
		assertEquals("payload", body);
		assertTrue(back.printed.contains("payload"));

		// An InputStreamEntity can be read only once, so this checks that both the printed text
		// and the body the server received still carry the content.
		httpUtils.postHttpEntity(base + "/entity", new InputStreamEntity(new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8))), back);
		assertEquals("streamed", body);
		assertTrue(back.printed.contains("streamed"));
	}

	@Test
	public void optionsIsShapedByTheHeader()
	{
		httpUtils.options(base + "/options", header(null), back);
		assertEquals("OPTIONS", method);
		assertEquals("yes", custom);
	}

	@Test
	public void otherStatusesGoToErrorAndRefusalsToFail() throws Exception
	{
		httpUtils.get(base + "/status/404", back);
		assertEquals(404, back.status.getStatusCode());
		assertEquals("GET /status/404", back.error);

		// Back is reused, so status 204 here shows that error was called again, and its text
		// replaced the 404 one with null because a 204 answer has no body.
		httpUtils.get(base + "/status/204", back);
		assertEquals(204, back.status.getStatusCode());
		assertNull(back.error);

		int port;
		// Closing the socket frees the port, so nothing is listening and the connection is
		// refused, which should reach fail as a ConnectException.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		httpUtils.get("http://127.0.0.1:" + port + "/", back);
		assertTrue(back.failure instanceof java.net.ConnectException);
	}

	@Test
	public void mainPrintsTheLoginAnswerToStderr()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Stderr is captured and the property points main's login request at the local server;
		// both are restored in finally so that later tests are not affected.
		System.setErr(new PrintStream(captured, true));
		System.setProperty("weixin.api", base);
		try
		{
			HttpUtils.main(new String[0]);
		}
		finally
		{
			System.setErr(err);
			System.clearProperty("weixin.api");
		}
		assertTrue(captured.toString().contains("GET /sns/jscode2session?appid=YOUR_APP_ID&"));
	}

	private static Map<String, String> pairs()
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("a", "1");
		map.put("b", "x y");
		return map;
	}

	/**
	 * A null argument means no prebuilt request; in every case, the returned header adds X-Test:
	 * yes to the request.
	 */
	private static HttpHeader header(HttpRequestBase ready)
	{
		return new HttpHeader()
		{
			public HttpRequestBase httpRequestBase()
			{
				return ready;
			}

			public void addHeader(HttpRequestBase httpRequestBase)
			{
				httpRequestBase.addHeader("X-Test", "yes");
			}
		};
	}

	/**
	 * Each field keeps the last value its callback received and is never cleared between calls
	 * within a test.
	 */
	private static class Back extends HttpBack
	{
		String printed, result, error;
		Object object;
		StatusLine status;
		Exception failure;

		public void print(String message)
		{
			printed = message;
		}

		public void success(HttpEntity httpEntity, String result, Object object)
		{
			this.result = result;
			this.object = object;
		}

		public void error(StatusLine statusLine, HttpEntity httpEntity, String error)
		{
			status = statusLine;
			this.error = error;
		}

		public void fail(Exception e)
		{
			failure = e;
		}
	}
}
