/*
 * Tests Image's bitmap download and cache against HttpTest's server, whose /png is 2x3. The cache
 * file for a URL sits in the app's cache dir, named by the URL's hashCode. openCacheFiles compares
 * that file with this process's open descriptors to show that reading the cache leaves no file
 * open. The tests cover a synchronous download and then cache reads with the server stopped, no
 * cache file after a failed download, asynchronous delivery through the main looper and then at
 * once from the cache, and onStop silencing pending downloads.
 */
package co.zenletor.leonis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {

	private HttpServer server;
	private String png;
	private Application app;
	private Image image;

	@Before
	public void setUp() throws IOException {
		server = HttpTest.server();
		png = "http://127.0.0.1:" + server.getAddress().getPort() + "/png";
		app = RuntimeEnvironment.getApplication();
		image = Image.getInstance(app);
	}

	@After
	public void tearDown() {
		server.stop(0);
		image.onDestory();
	}

	/** How many of this process's open files are the cache file of uri. */
	private long openCacheFiles(String uri) throws IOException {
		// toRealPath resolves links so the path can match the descriptor targets; it throws if the
		// file is absent, so this is only called after a download.
		Path cache = new File(app.getCacheDir(), String.valueOf(uri.hashCode())).toPath().toRealPath();
		// Each entry under /proc/self/fd is a link to a file this process has open; this check is
		// specific to Linux.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(cache);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void syncBitmapIsDownloadedOnceThenReadFromTheCache() throws IOException {
		// Before any download both lookups give null.
		assertNull(image.getLocalBitmap(png));
		assertNull(image.isCacheBitmap(png));

		Bitmap downloaded = image.getSyncBitmap(png);
		assertEquals(2, downloaded.getWidth());
		assertEquals(3, downloaded.getHeight());
		assertTrue(new File(app.getCacheDir(), String.valueOf(png.hashCode())).exists());

		// With the server stopped, the next three reads can only come from the cache file.
		server.stop(0);
		assertEquals(3, image.getSyncBitmap(png).getHeight());
		assertEquals(3, image.getLocalBitmap(png).getHeight());
		assertEquals(3, image.isCacheBitmap(png).getHeight());
		assertEquals(0, openCacheFiles(png));
	}

	@Test
	public void syncBitmapIsNullWhenTheDownloadFails() {
		assertNull(image.getSyncBitmap(png.replace("/png", "/missing")));
		// A 404 gives null and leaves the cache dir empty.
		assertEquals(0, app.getCacheDir().list().length);
	}

	@Test
	public void bitmapComesToTheListener() throws InterruptedException, IOException {
		View view = new View(app);
		AtomicReference<Bitmap> answer = new AtomicReference<Bitmap>();
		AtomicReference<View> answerView = new AtomicReference<View>();
		Image.ImageListener listener = (v, b) -> {
			answerView.set(v);
			answer.set(b);
		};
		// The first call has to download, so the listener cannot have run before the looper is
		// idled.
		image.getBitmap(png, view, listener);
		assertNull(answer.get());
		for (int i = 0; i < 500 && answer.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertSame(view, answerView.get());
		assertEquals(2, answer.get().getWidth());
		assertEquals(0, openCacheFiles(png));

		// now from the cache, at once
		server.stop(0);
		answer.set(null);
		// With the file now cached, the listener is called before getBitmap returns, with no
		// looper idle at all.
		image.getBitmap(png, view, listener);
		assertEquals(3, answer.get().getHeight());
	}

	@Test
	public void onStopSilencesPendingDownloads() throws InterruptedException {
		List<Bitmap> answers = new ArrayList<Bitmap>();
		image.getBitmap(png, null, (v, b) -> answers.add(b));
		// onStop comes right after getBitmap; after 300 ms and an idle the listener has still not
		// run.
		image.onStop();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answers.isEmpty());
	}
}
