/*
 * Runs a download from the command line against a repository URL and target directory, taken from
 * the first two arguments or defaults, and prints each callback event to standard output.
 */
package ma.android.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloaderTest implements DownloaderCallback {

	public static void main(String args[]) throws MalformedURLException {
		String repository = args.length > 0 && args[0] != null ? args[0]
				: "http://repository.sample.example/fts-repository";
		// The default target name includes the current time in milliseconds, so each run normally
		// starts in a fresh directory and every listed file is downloaded.
		String target = args.length > 1 && args[1] != null ? args[1]
				: "/tmp/downloader-test-" + System.currentTimeMillis();
		Downloader dl = new Downloader(new DownloaderTest(), new URL(
				repository), new File(target));
		dl.checkFilesToDownload();
		// This must follow checkFilesToDownload, because the worker joins the checker thread it
		// created and returns early if checking failed.
		dl.startDownloader();
	}

	/** {@inheritDoc} */
	public void filesToDownload(int files, long size) {
		// The counts are ignored here; downloadStarted prints them.
		System.out.println("Should download, there are files to download");
	}

	/** {@inheritDoc} */
	public void downloadError(DownloadError error, Throwable e) {
		System.out.println("Error: " + error + " " + e);
	}

	/** {@inheritDoc} */
	public void downloadError(DownloadError error, String m) {
		System.out.println("Error: " + error + " " + m);
	}

	/** {@inheritDoc} */
	public void downloadFinished() {
		System.out.println("Info : finished");
	}

	/** {@inheritDoc} */
	public void downloadStarted(int files, long size) {
		System.out.println("Info : downloading " + files
				+ " files of total size " + size + " B");
	}

	/** {@inheritDoc} */
	public void progress(long globalRead, long total, String file) {
		// This is called once per buffer of up to 10 KiB, so a large file prints many lines.
		System.out.println("Info : downloading " + globalRead + "/" + total
				+ " - " + file);
	}

}
