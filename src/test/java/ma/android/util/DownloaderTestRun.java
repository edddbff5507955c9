package ma.android.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example {@link DownloaderTest#main} under Robolectric, Android's
 * host here: {@code mvn -q test -Dtest=DownloaderTestRun -Drepository=URL -Dtarget=DIR}.
 * Not a test; its name keeps it out of the default run.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTestRun {

	@Test
	public void run() throws Exception {
		final String[] args = { System.getProperty("repository"),
				System.getProperty("target") };
		// Threads that main starts join this group, so the loop below waits for them as well;
		// returning earlier would end the run while downloads still go on.
		ThreadGroup group = new ThreadGroup("example");
		Thread main = new Thread(group, () -> {
			try {
				DownloaderTest.main(args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		main.start();

		// wait for the threads that main started
		while (group.activeCount() > 0) {
			Thread.sleep(100);
		}
	}
}
