package co.zenletor.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.zenletor.platform.Leonis.LeonisListener;

/** Leonis as a host app calls it, against the stand-in server that this class starts. */
@RunWith(RobolectricTestRunner.class)
public class LeonisTest {

	private static Process server;
	private static String host;
	private Application app;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/LeonisServer.java", "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		host = "127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().substring(5);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings(host, 1.0f);
	}

	@After
	public void tearDown() {
		Leonis.getInstance().onTerminate();
	}

	private void settings(String host, float version) {
		Bundle meta = new Bundle();
		meta.putString("LEONIS_SERVER_PROTOCOL", "http");
		meta.putString("LEONIS_SERVER_HOST", host);
		meta.putFloat("LEONIS_SERVER_VERSION", version);
		meta.putString("LEONIS_APPLICATION_KEY", "demo-application-key");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
	}

	/** Runs the main looper until the listener has answered: [params of onDone] or [code of onFail]. */
	private static Object await(LeonisCall call) throws InterruptedException {
		AtomicReference<Object> answer = new AtomicReference<Object>();
		call.run(new LeonisListener() {
			public void onDone(Map<String, Object> params) { answer.set(params); }
			public void onFail(Integer resCode) { answer.set(resCode); }
		});
		for (int i = 0; i < 1000 && answer.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull("no answer", answer.get());
		return answer.get();
	}

	private interface LeonisCall {
		void run(LeonisListener listener);
	}

	@SuppressWarnings("unchecked")
	private static int statusCode(Object answer) {
		return ((LeonisStatus) ((Map<String, Object>) answer).get("status")).getCode();
	}

	/** The stand-in's record of this user's end-user extensions. */
	private static JSONObject extensions(String token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/api/1.0/end_user_extensions").openConnection();
		connection.setRequestProperty("Authentication-Token", token);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
			return new JSONObject(reader.readLine()).getJSONObject("end_user_extensions");
		}
	}

	@Test
	public void initWithConnectFetchesTokenAndAppInfo() {
		Leonis leonis = new Leonis(app);
		assertSame(leonis, Leonis.getInstance());
		leonis.init(app, "user-1", true);
		assertTrue(leonis.isInitialized());
		assertNotNull(leonis.getToken());
		assertTrue(new File(app.getCacheDir(), "server_apps_cache.txt").exists());
		assertEquals("user-1", leonis.uid());
	}

	@Test
	public void initWithoutConnectAndOnCreateFetchOnlyTheToken() {
		Leonis.getInstance().init(app);
		assertNotNull(Leonis.getInstance().getToken());
		assertFalse(Leonis.getInstance().isInitialized());
		assertFalse(new File(app.getCacheDir(), "server_apps_cache.txt").exists());

		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		Leonis leonis = new Leonis(app);
		leonis.onCreate();
		assertNotNull(leonis.getToken());
	}

	@Test
	public void missingSettingsAreAllNamed() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
		try {
			new Leonis(app).init(app);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Required parameters are not defined! Please set LEONIS_SERVER_PROTOCOL, LEONIS_SERVER_HOST, "
					+ "LEONIS_APPLICATION_KEY, LEONIS_SERVER_VERSION to AndroidManifest.xml", e.getMessage());
		}
		settings(host, 0);
		try {
			new Leonis(app).init(app);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Required parameter is not defined! Please set LEONIS_SERVER_VERSION to AndroidManifest.xml", e.getMessage());
		}
	}

	@Test
	public void blockingTokenIsKeptAndReused() throws Exception {
		Leonis leonis = new Leonis(app);
		leonis.init(app, "user-2", false);
		String token = leonis.getAuthenticationToken();
		assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("LeonisToken", null));
		assertEquals(token, leonis.getAuthenticationToken());
		assertEquals(0, extensions(token).length());
	}

	@Test
	public void blockingTokenIsNullWhenTheServerRefuses() {
		settings(host, 2.0f);
		Leonis leonis = new Leonis(app);
		leonis.init(app);
		assertNull(leonis.getAuthenticationToken());
		assertNull(leonis.getServerAppInfo("chat"));
	}

	@Test
	public void callbackTokenGivesTokenAndStatus() throws Exception {
		Leonis leonis = new Leonis(app);
		leonis.init(app, "user-3", false);
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("LeonisToken").commit();

		@SuppressWarnings("unchecked")
		Map<String, Object> answer = (Map<String, Object>) await(leonis::authenticationToken);
		assertEquals(0, statusCode(answer));
		assertEquals(leonis.getToken(), answer.get("token"));
		assertNotNull(answer.get("token"));

		// a stored token is handed on at once, with no status
		@SuppressWarnings("unchecked")
		Map<String, Object> again = (Map<String, Object>) await(leonis::authenticationToken);
		assertEquals(answer.get("token"), again.get("token"));
		assertFalse(again.containsKey("status"));

		settings(host, 2.0f);
		leonis.init(app);
		leonis.resetAll();
		assertEquals(404, await(leonis::authenticationToken));
	}

	@Test
	public void serverAppInfoIsCachedForADay() throws Exception {
		Leonis leonis = new Leonis(app);
		leonis.init(app, "user-4", false);
		assertEquals("Leonis Chat", leonis.getServerAppInfo("chat").getString("name"));
		assertNull(leonis.getServerAppInfo("unknown"));

		File cache = new File(app.getCacheDir(), "server_apps_cache.txt");
		try (FileWriter writer = new FileWriter(cache)) {
			writer.write("{\"server_apps\":[{\"service_name\":\"chat\",\"name\":\"cached\"}]}");
		}
		assertEquals("cached", leonis.getServerAppInfo("chat").getString("name"));

		cache.setLastModified(System.currentTimeMillis() - 86500 * 1000L);
		assertEquals("Leonis Chat", leonis.getServerAppInfo("chat").getString("name"));
	}

	@Test
	public void endUserExtensionsAreSetAndRemoved() throws Exception {
		Leonis leonis = new Leonis(app);
		leonis.init(app, "user-5", false);
		String token = leonis.getAuthenticationToken();

		assertEquals(0, statusCode(await(l -> leonis.setEndUserExtension("profile", "nickname", "leo", l))));
		JSONObject resources = new JSONObject("{\"profile\":{\"age\":\"30\",\"city\":\"Tokyo\"},\"game\":{\"level\":\"7\"}}");
		assertEquals(0, statusCode(await(l -> leonis.addEndUserExtensions(resources, l))));
		assertEquals("{\"profile\":{\"nickname\":\"leo\",\"age\":\"30\",\"city\":\"Tokyo\"},\"game\":{\"level\":\"7\"}}",
				extensions(token).toString());

		assertEquals(0, statusCode(await(l -> leonis.removeEndUserExtension("profile", "nickname", l))));
		JSONObject removed = new JSONObject("{\"profile\":{\"age\":\"\"},\"game\":{\"level\":\"\"}}");
		assertEquals(0, statusCode(await(l -> leonis.removeEndUserExtensions(removed, l))));
		assertEquals("{\"profile\":{\"city\":\"Tokyo\"}}", extensions(token).toString());

		settings(host, 2.0f);
		leonis.init(app);
		assertEquals(404, await(l -> leonis.setEndUserExtension("profile", "nickname", "leo", l)));
	}

	@Test
	public void staleTokenIsReplacedAndTheCallSentAgain() throws Exception {
		Leonis leonis = new Leonis(app);
		leonis.init(app, "user-6", false);
		String stale = leonis.getAuthenticationToken();
		leonis.resetAll();
		String fresh = leonis.getAuthenticationToken();
		assertNotEquals(stale, fresh);

		// blocking path
		leonis.setToken(stale);
		assertNotNull(leonis.getServerAppInfo("chat"));
		String renewed = leonis.getToken();
		assertNotEquals(stale, renewed);

		// callback path
		leonis.setToken(stale);
		assertEquals(0, statusCode(await(l -> leonis.setEndUserExtension("profile", "nickname", "leo", l))));
		assertNotEquals(stale, leonis.getToken());
		assertEquals("leo", extensions(leonis.getToken()).getJSONObject("profile").getString("nickname"));
	}

	@Test
	public void aServerThatKeepsRefusingEndsEachCall() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		AtomicReference<String> body = new AtomicReference<String>("no json");
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", exchange -> {
			calls.incrementAndGet();
			byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		refusing.start();
		try {
			settings("127.0.0.1:" + refusing.getAddress().getPort(), 1.0f);
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LeonisToken", "kept").commit();
			Leonis leonis = new Leonis(app);
			leonis.init(app, "user-8", false);

			// an answer that is not JSON fails with its HTTP code
			assertEquals(200, await(l -> leonis.setEndUserExtension("profile", "nickname", "leo", l)));

			// a call refused again after a new token is asked for is answered with the refusal
			body.set("{\"status\":{\"code\":403}}");
			calls.set(0);
			assertEquals(403, statusCode(await(l -> leonis.setEndUserExtension("profile", "nickname", "leo", l))));
			assertEquals(3, calls.get()); // the call, /auth, the call again

			// a refused /auth gives no token, and does not wait on itself
			AtomicReference<String> token = new AtomicReference<String>("none yet");
			Thread caller = new Thread(() -> {
				Looper.prepare();
				token.set(leonis.getAuthenticationToken());
			});
			caller.setDaemon(true);
			caller.start();
			caller.join(10000);
			assertNull(token.get());
		} finally {
			refusing.stop(0);
		}
	}

	@Test
	public void uidFallsBackToTheDeviceIdAndResets() {
		Leonis leonis = new Leonis(app);
		leonis.init(app, null, false);
		String deviceId = leonis.uid();
		assertEquals(16, deviceId.length());
		assertEquals(deviceId, leonis.uid());

		assertTrue(leonis.setUid("alice"));
		assertEquals("alice", leonis.uid());

		leonis.getServerAppInfo("chat");
		leonis.resetAll();
		assertNull(leonis.getToken());
		assertFalse(new File(app.getCacheDir(), "server_apps_cache.txt").exists());
		assertEquals("alice", leonis.uid());

		leonis.resetAll(true);
		assertEquals(36, leonis.uid().length());
		assertNotEquals("alice", leonis.uid());
	}

	@Test
	public void serverDateFollowsTheAnswersAndTicksUntilDestroyed() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Leonis leonis = new Leonis(app);
		leonis.init(app, "user-7", false);
		try {
			await(l -> leonis.setEndUserExtension("profile", "nickname", "leo", l));
		} finally {
			TimeZone.setDefault(zone);
		}
		// the Date header is the server's clock, whatever the device's zone
		assertEquals(System.currentTimeMillis(), Leonis.getServerDate().getTime(), 3000);

		long before = Leonis.getServerDate().getTime();
		Thread.sleep(1500);
		assertTrue(Leonis.getServerDate().getTime() >= before + 1000);

		Leonis.onDestroy();
		long stopped = Leonis.getServerDate().getTime();
		Thread.sleep(1200);
		assertEquals(stopped, Leonis.getServerDate().getTime());
	}

	@Test
	public void sdkRegistryMatchesByIdentity() {
		Leonis leonis = new Leonis(app);
		Object sdk = new String("sdk");
		assertFalse(leonis.isRegistered(sdk));
		leonis.registerSDK(sdk);
		assertTrue(leonis.isRegistered(sdk));
		assertFalse(leonis.isRegistered(new String("sdk")));
	}

	@Test
	public void otherCalls() {
		Leonis leonis = new Leonis(app);
		leonis.init(app);
		assertEquals("2.1.0", leonis.getVersion());
		assertEquals("demo-application-key", leonis.getApplicationKey());
		leonis.setRequestTimeoutInterval(3);
		assertEquals(3000, Leonis.httpObject.getTimeout());
		leonis.onTerminate();
		assertNotSame(leonis, Leonis.getInstance());
	}
}
