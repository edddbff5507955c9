/*
 * Tests a Downloader against a local HTTP server that serves files from a temporary folder,
 * recording each callback as a text line and comparing the sequence. Each test writes a
 * repository.txt of "path;size" lines into the served folder, builds a Downloader with a Recorder,
 * then calls checkFilesToDownload and possibly startDownloader. The Recorder's latches and
 * synchronized methods let the test wait for callbacks that may come from other threads. Each test
 * gets a fresh server and folders.
 */
package ma.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTests {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File served;
	private File target;
	private HttpServer server;
	private URL url;

	@Before
	public void serve() throws Exception {
		served = tmp.newFolder("served");
		target = new File(tmp.getRoot(), "target");
		// Port 0 lets the system pick a free port, which is read back when building the URL below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path is resolved inside the served folder, so "/docs/b.txt" maps to
			// served/docs/b.txt.
			File f = new File(served, exchange.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			// A length of -1 tells HttpServer there is no body, used both for a 404 and for an
			// empty file; 0 would mean a chunked body instead.
			exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = new URL("http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void checkReportsWhatIsMissing() throws Exception {
		// Expected totals: a.txt 3 + docs/b.txt 4 + big.bin 3000000000 = 3000000007 over three
		// files; have.txt already exists with its 5 bytes and is not counted, and the comment and
		// blank lines add nothing. The sum exceeds the int range.
		write(served, "repository.txt", "# comment\n\na.txt;3\ndocs/b.txt;4\nhave.txt;5\nbig.bin;3000000000\n");
		write(target, "have.txt", "12345");

		Recorder r = new Recorder();
		new Downloader(r, url, target).checkFilesToDownload();
		// Waits on checked, not finished, because a successful check alone reports only
		// filesToDownload.
		assertTrue(r.checked.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("files 3 3000000007"), r.events);
	}

	@Test
	public void downloadFetchesWhatTheCheckerFound() throws Exception {
		write(served, "repository.txt", "a.txt;3\ndocs/b.txt;4\n");
		write(served, "a.txt", "abc");
		write(served, "docs/b.txt", "defg");

		List<String> events = download();
		// Only the first and last two events are compared, since the number of progress lines in
		// between may vary; 7 is 3 + 4 bytes.
		assertEquals(List.of("files 2 7", "started 2 7"), events.subList(0, 2));
		assertEquals(List.of("progress 7/7", "finished"), events.subList(events.size() - 2, events.size()));
		assertArrayEquals("abc".getBytes(), Files.readAllBytes(new File(target, "a.txt").toPath()));
		assertArrayEquals("defg".getBytes(), Files.readAllBytes(new File(target, "docs/b.txt").toPath()));
	}

	@Test
	public void badRepositoryIsInvalid() throws Exception {
		// In order: no repository file, a line without a size, a non-numeric size, and a path
		// leaving the target folder.
		assertEquals(List.of("error INVALID_REPOSITORY", "finished"), check(null));
		assertEquals(List.of("error INVALID_REPOSITORY", "finished"), check("a.txt\n"));
		assertEquals(List.of("error INVALID_REPOSITORY", "finished"), check("a.txt;x\n"));
		assertEquals(List.of("error INVALID_REPOSITORY", "finished"), check("../x.txt;1\n"));
	}

	@Test
	public void noServerCannotConnect() throws Exception {
		// With the server down, the check cannot reach the repository URL.
		server.stop(0);
		assertEquals(List.of("error CANNOT_CONNECT", "finished"), check("a.txt;1\n"));
	}

	@Test
	public void downloadErrors() throws Exception {
		write(served, "repository.txt", "a.txt;3\n");
		// The target path is a plain file, so nothing can be written under it.
		write(tmp.getRoot(), "target", "a plain file");
		assertEquals(List.of("files 1 3", "started 1 3", "error CANNOT_WRITE", "finished"), download());

		// a.txt was never placed in the served folder, so its download gets a 404.
		target = new File(tmp.getRoot(), "other");
		assertEquals(List.of("files 1 3", "started 1 3", "error MISSING_FILE", "finished"), download());

		// a failed check ends it: the worker reports nothing more
		write(served, "repository.txt", "a.txt\n");
		List<String> events = download();
		// Gives any worker time to add late events after finished has been counted down.
		Thread.sleep(500);
		assertEquals(List.of("error INVALID_REPOSITORY", "finished"), events);
	}

	@Test
	public void secondCallsThrow() throws Exception {
		// An empty repository means nothing to fetch, so the run ends quickly.
		write(served, "repository.txt", "");
		Recorder r = new Recorder();
		Downloader dl = new Downloader(r, url, target);
		dl.checkFilesToDownload();
		dl.startDownloader();
		try {
			dl.checkFilesToDownload();
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			dl.startDownloader();
			fail();
		} catch (IllegalStateException expected) {
		}
		// Waits for the end so no worker is still running when @After stops the server.
		r.await();
	}

	/** Serves the repository file (none when null), checks, and waits for the end. */
	private List<String> check(String repository) throws Exception {
		File f = new File(served, "repository.txt");
		// Removes a repository left by an earlier call, so null really serves a 404.
		f.delete();
		if (repository != null) {
			write(served, "repository.txt", repository);
		}
		Recorder r = new Recorder();
		new Downloader(r, url, target).checkFilesToDownload();
		r.await();
		return r.events;
	}

	/** Checks, then downloads at once, as the class comment shows, and waits for the end. */
	private List<String> download() throws Exception {
		Recorder r = new Recorder();
		Downloader dl = new Downloader(r, url, target);
		dl.checkFilesToDownload();
		dl.startDownloader();
		r.await();
		return r.events;
	}

	private static void write(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		// Creates nested folders such as docs/, and the target folder itself when needed.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Records what the downloader tells, a line each. */
	private static class Recorder implements DownloaderCallback {
		final List<String> events = new ArrayList<>();
		/**
		 * Counted down by filesToDownload; finished by downloadFinished.
		 */
		final CountDownLatch checked = new CountDownLatch(1);
		final CountDownLatch finished = new CountDownLatch(1);

		void await() throws InterruptedException {
			assertTrue(finished.await(10, TimeUnit.SECONDS));
		}

		public synchronized void filesToDownload(int files, long size) {
			events.add("files " + files + " " + size);
			checked.countDown();
		}

		public synchronized void downloadStarted(int files, long size) {
			events.add("started " + files + " " + size);
		}

		public synchronized void progress(long globalRead, long total, String file) {
			events.add("progress " + globalRead + "/" + total);
		}

		public synchronized void downloadError(DownloadError error, Throwable e) {
			events.add("error " + error);
		}

		/**
		 * Both overloads record only the error kind, so the lines do not depend on messages or
		 * exceptions.
		 */
		public synchronized void downloadError(DownloadError error, String m) {
			events.add("error " + error);
		}

		public synchronized void downloadFinished() {
			events.add("finished");
			finished.countDown();
		}
	}
}
