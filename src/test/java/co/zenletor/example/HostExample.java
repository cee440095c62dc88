package co.zenletor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.zenletor.platform.Leonis;
import co.zenletor.platform.LeonisStatus;

/**
 * A host app's use of Leonis, under Robolectric, against the stand-in server (see README.md):
 *   java stubs/server/LeonisServer.java 8765
 *   mvn -q test -Dtest=HostExample -Dleonis.host=127.0.0.1:8765
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// The host's AndroidManifest.xml meta-data, given through Robolectric's package manager.
		Bundle meta = new Bundle();
		meta.putString("LEONIS_SERVER_PROTOCOL", "http");
		meta.putString("LEONIS_SERVER_HOST", System.getProperty("leonis.host"));
		meta.putFloat("LEONIS_SERVER_VERSION", 1.0f);
		meta.putString("LEONIS_APPLICATION_KEY", "demo-application-key");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

		Leonis leonis = Leonis.getInstance();
		leonis.init(app, "example-user", true);
		System.out.println("token: " + leonis.getAuthenticationToken());
		System.out.println("chat: " + leonis.getServerAppInfo("chat"));

		final boolean[] done = { false };
		leonis.setEndUserExtension("profile", "nickname", "Leo", new Leonis.LeonisListener() {
			public void onDone(Map<String, Object> params) {
				System.out.println("setEndUserExtension status: " + ((LeonisStatus) params.get("status")).getCode());
				done[0] = true;
			}

			public void onFail(Integer resCode) {
				System.out.println("setEndUserExtension failed: " + resCode);
				done[0] = true;
			}
		});
		// The answer comes through the main looper, as in an app.
		while (!done[0]) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("server date: " + Leonis.getServerDate());
		leonis.onTerminate();
	}
}
