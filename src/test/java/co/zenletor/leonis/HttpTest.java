/*
 * Tests Http against a local HttpServer on a free port, started before each test and stopped after
 * it. The server echoes the method, the raw query, the body and the X-Test header, which every
 * request from request() carries, so one string shows what Http sent. Synchronous calls are
 * checked for encoding, each verb, byte and bitmap handlers and failure codes. Asynchronous calls
 * are driven by idling Robolectric's main looper until the handler answers, and onDestory is
 * checked to drop pending ones.
 */
package co.zenletor.leonis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.zenletor.leonis.Http.Param;
import co.zenletor.leonis.Http.Request;
import co.zenletor.leonis.Http.Response;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

	/** Answers /echo with "METHOD query|body|X-Test header", /png with a 2x3 PNG, /slow late, anything else 404. */
	static HttpServer server() throws IOException {
		// Port 0 lets the system pick a free port; setUp reads it back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.equals("/echo")) {
				// getRawQuery is null when there is no query, and concatenation prints it as
				// "null", which the expected strings rely on.
				body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + "|"
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "|"
						+ exchange.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/png")) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
				body = png.toByteArray();
			} else if (path.equals("/slow")) {
				try {
					// The 300 ms delay keeps /slow unanswered while onDestory runs in the cancel
					// test, which then waits 400 ms.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				body = "late".getBytes();
			} else {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		server = server();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Request request(int method, String path) {
		Request request = new Request();
		request.method = method;
		request.url = base + path;
		request.headers.add(new Param("X-Test", "yes"));
		return request;
	}

	private static void runMainLooperUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of about 10 ms, roughly 5 s, of running the main looper, which is
		// where the asynchronous answers arrive.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void requestSyncSendsParamsBodyAndHeaders() {
		Http http = Http.getInstance();
		Request get = request(Http.METHOD_GET, "/echo");
		// For GET the params go into the query, form-encoded, so "a b" becomes a+b; the body field
		// of the echo stays empty.
		get.params.add(new Param("q", "a b"));
		get.params.add(new Param("n", "1"));
		Response response = http.requestSync(get, Http.StringResponseHandler.getInstance());
		assertEquals(200, (int) response.code);
		assertEquals("GET q=a+b&n=1||yes", response.value);
		assertNotNull(response.headers.get("Date"));

		// verbs[0] is blank, and the loop needs METHOD_POST, METHOD_PUT and METHOD_DELETE to be 1,
		// 2 and 3 so that verbs[method] matches.
		String[] verbs = { "", "POST", "PUT", "DELETE" };
		for (int method = Http.METHOD_POST; method <= Http.METHOD_DELETE; method++) {
			Request form = request(method, "/echo");
			form.params.add(new Param("k", "v あ"));
			// When params are present they are sent form-encoded as the body and this body string
			// is not sent; the non-ASCII character goes out percent-encoded as UTF-8.
			form.body = "ignored";
			assertEquals(verbs[method] + " null|k=v+%E3%81%82|yes", http.requestSync(form, Http.StringResponseHandler.getInstance()).value);
			Request raw = request(method, "/echo");
			// With no params the body string is sent exactly as given.
			raw.body = "{\"raw\":true}";
			assertEquals(verbs[method] + " null|{\"raw\":true}|yes", http.requestSync(raw, Http.StringResponseHandler.getInstance()).value);
		}
	}

	@Test
	public void byteAndBitmapHandlers() {
		Http http = Http.getInstance();
		byte[] bytes = (byte[]) http.requestSync(request(Http.METHOD_GET, "/png"), Http.ByteResponseHandler.getInstance()).value;
		// 0x89 followed by 'P' opens the PNG signature, so the byte handler passes the bytes
		// through unchanged.
		assertEquals((byte) 0x89, bytes[0]);
		assertEquals('P', bytes[1]);
		Bitmap bitmap = (Bitmap) http.requestSync(request(Http.METHOD_GET, "/png"), Http.BitmapResponseHandler.getInstance()).value;
		assertEquals(2, bitmap.getWidth());
		assertEquals(3, bitmap.getHeight());
	}

	@Test
	public void failuresGiveTheirCode() throws IOException, InterruptedException {
		Http http = Http.getInstance();
		Response missing = http.requestSync(request(Http.METHOD_GET, "/missing"), Http.StringResponseHandler.getInstance());
		assertEquals(404, (int) missing.code);
		// A 404 still returns a Response, with the code and a null value.
		assertNull(missing.value);

		server.stop(0);
		Response refused = http.requestSync(request(Http.METHOD_GET, "/echo"), Http.StringResponseHandler.getInstance());
		// Once the server is stopped the connection fails with code 0 and the value
		// "SocketException".
		assertEquals(0, (int) refused.code);
		assertEquals("SocketException", refused.value);

		Request bad = request(Http.METHOD_GET, "/echo");
		bad.url = "http://127.0.0.1:1/a b";
		// A space in the URL gives the value "UNKNOWN".
		assertEquals("UNKNOWN", http.requestSync(bad, Http.StringResponseHandler.getInstance()).value);

		// a URL without a scheme fails, and the caller is woken
		Request noScheme = request(Http.METHOD_GET, "/echo");
		noScheme.url = "127.0.0.1/echo";
		Http.StringResponseHandler handler = Http.StringResponseHandler.getInstance();
		AtomicReference<Response> answer = new AtomicReference<Response>();
		// The call runs on a daemon thread joined for at most 5 s, so a requestSync that never
		// returned fails the test on a null answer instead of hanging the run.
		Thread caller = new Thread(() -> answer.set(http.requestSync(noScheme, handler)));
		caller.setDaemon(true);
		caller.start();
		caller.join(5000);
		assertEquals(0, (int) answer.get().code);
	}

	@Test
	public void requestAnswersThroughTheHandler() throws InterruptedException {
		Http http = Http.getInstance();
		AtomicReference<Response> answer = new AtomicReference<Response>();
		http.request(request(Http.METHOD_POST, "/echo"), new Http.StringResponseHandler() {
			@Override
			public void onFinish(Response response) {
				answer.set(response);
			}
		});
		// request returns at once; the handler is not called until the main looper runs.
		assertNull(answer.get());
		runMainLooperUntil(() -> answer.get() != null);
		assertEquals("POST null||yes", answer.get().value);
		// A finished request is removed from http.requests.
		assertTrue(http.requests.isEmpty());
	}

	@Test
	public void onDestoryCancelsPendingRequests() throws InterruptedException {
		Http http = Http.getInstance();
		AtomicInteger finished = new AtomicInteger();
		http.request(request(Http.METHOD_GET, "/slow"), new Http.StringResponseHandler() {
			@Override
			public void onFinish(Response response) {
				finished.incrementAndGet();
			}
		});
		// onDestory runs while /slow is still unanswered; after the answer and a looper idle,
		// onFinish has still not been called.
		http.onDestory(); // onStop, then the fields are let go
		assertNull(http.requests);
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, finished.get());
	}

	@Test
	public void isConencted() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric starts with an active network; clearing it turns isConencted false.
		assertTrue(Http.isConencted(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Http.isConencted(context));
	}
}
