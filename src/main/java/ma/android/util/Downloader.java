package ma.android.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Usage - download a list of files to a directory
 * 
 * <pre>
 *  Downloader dl = new Downloader(
 *  	new DownloaderCallbackImpl(),
 *  	new URL("http://www.example.org/repository/"),
 *  	new File("/tmp/downloaded-files/"));
 *  dl.checkFilesToDownload();
 *  dl.startDownloader();
 * </pre>
 * 
 * You can notify user if there is anything to download after call
 * {@link DownloaderCallback#filesToDownload(int, long)} callback.
 * 
 * Repository URL has to point to directory that contains {@code repository.txt}
 * file.
 * 
 * Repository file take following format:
 * 
 * <pre>
 * # ignore comments
 * FILE_LOCATION_1;SIZE_IN_BYTES
 * FILE_LOCATION_2;SIZE_IN_BYTES
 * </pre>
 * 
 * File location is relative to base URL and has to be URL-friendly.
 * 
 */
public class Downloader {

	/** Callback - there have to be ways how to log progress */
	private DownloaderCallback callback = null;

	/** Where to look for files */
	private URL repositoryUrl = null;

	/** Where to store downloaded files */
	private File targetDirectory = null;

	/** TAG message for logging destination */
	private static final String TAG = "Downloader";

	/** Container for files to download */
	private List<FileToDownload> files = new ArrayList<FileToDownload>();

	/** Total number of bytes to download */
	private long total = 0;

	/** Has checker been already run? */
	private boolean checkerRun = false;

	/** Has worker been alredy run? */
	private boolean workerRun = false;

	/** Checker thread, the worker waits for it */
	private Thread checker = null;

	/** Has checker found the files to download? */
	private boolean checked = false;

	/**
	 * Creates a downloader instance to download content from give URL to given
	 * directory. The repository URL has contain {@code repository.txt}.
	 * 
	 * @param callback
	 *            On-progress callback
	 * @param repositoryUrl
	 *            Repository URL
	 * @param targetDirectory
	 *            Target directory for files
	 * 
	 */
	public Downloader(DownloaderCallback callback, URL repositoryUrl,
			File targetDirectory) {
		super();
		this.callback = callback;
		this.repositoryUrl = repositoryUrl;
		this.targetDirectory = targetDirectory;
	}

	/**
	 * Main method, that has to be called to check files. Run on separate thread
	 * by {@link DownloaderChecker}.
	 */
	public void checkFilesToDownload() {
		if (checkerRun) {
			throw new IllegalStateException("Checker was already run");
		}

		// do not allow double run
		checkerRun = true;

		// run checker
		checker = new Thread(new DownloaderChecker());
		checker.start();
	}

	/**
	 * Main method, that has to be called to download files. Run on separate
	 * thread by {@link DownloaderWorker}.
	 */
	public void startDownloader() {
		if (workerRun) {
			throw new IllegalStateException("Worker was already run");
		}

		// do not allow double run
		workerRun = true;

		// run worker
		new Thread(new DownloaderWorker()).start();
	}

	/**
	 * Checks what files should be download.
	 */
	private class DownloaderChecker implements Runnable {

		/** {@inheritDoc} */
		public void run() {

			try {
				Log.i(Downloader.TAG, "Checking respository content");

				// create client
				HttpClient client = new DefaultHttpClient();

				// create repository file descriptor
				HttpGet get = new HttpGet(repositoryUrl.toString()
						+ "/repository.txt");

				// download repository file
				HttpResponse response = client.execute(get);

				// check status code
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					fail(DownloadError.INVALID_REPOSITORY, "HTTP Status: "
							+ response.getStatusLine().getStatusCode());
					return;
				}

				// get content and open it
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content, "UTF-8"));

				// parse the file, line by line
				String line = null;
				while ((line = reader.readLine()) != null) {

					// ignore comments
					if (line.startsWith("#")) {
						continue;
					}

					// ignore empty lines
					if (line.length() <= 0) {
						continue;
					}

					// parse the line
					String parts[] = line.split(";");
					if (parts.length != 2) {
						fail(DownloadError.INVALID_REPOSITORY, "Invalid row: "
								+ line);
						return;
					}

					// add file to download
					FileToDownload ftd = new FileToDownload();
					try {
						ftd.size = Long.parseLong(parts[1]);
					} catch (NumberFormatException e) {
						fail(DownloadError.INVALID_REPOSITORY, "Invalid row: "
								+ line);
						return;
					}
					ftd.url = parts[0];

					// check if file already exists
					File f = new File(targetDirectory.getAbsolutePath()
							+ File.separator + ftd.url);
					if (!isInsideTarget(f)) {
						fail(DownloadError.INVALID_REPOSITORY, "Invalid row: "
								+ line);
						return;
					}
					if (f.exists() && f.length() == ftd.size) {
						continue;
					}

					// add the file to download
					files.add(ftd);
					total += ftd.size;
				}

				// consume content
				response.getEntity().consumeContent();

				// log what to download
				Log.i(Downloader.TAG, "Found " + files.size() + " to download");
				checked = true;

				// after parsed, tell what files should be downloaded
				callback.filesToDownload(files.size(), total);

			} catch (ClientProtocolException e) {
				fail(DownloadError.CANNOT_CONNECT, e);
			} catch (IOException e) {
				fail(DownloadError.CANNOT_CONNECT, e);
			}
		}
	}

	/**
	 * Downloads files specified by {@link DownloaderChecker}. Uses the same
	 * name as in repository.
	 */
	private class DownloaderWorker implements Runnable {

		/** {@inheritDoc} */
		public void run() {

			try {

				// create client
				HttpClient client = new DefaultHttpClient();

				// wait for the checker to find the files
				if (checker != null) {
					checker.join();
					if (!checked) {
						// the checker has already reported its error
						return;
					}
				}

				// log starting point
				callback.downloadStarted(files.size(), total);

				// create directory structure
				if (!targetDirectory.exists()) {
					if (!targetDirectory.mkdirs()) {
						// cannot create target directory
						fail(DownloadError.CANNOT_WRITE, targetDirectory
								.getAbsolutePath());
						return;
					}
				} else {
					if (!targetDirectory.isDirectory()) {
						fail(DownloadError.CANNOT_WRITE, targetDirectory
								.getAbsolutePath());
						return;
					}
				}

				// get all files
				long globalRead = 0;
				for (FileToDownload ftd : files) {

					// create file descriptor
					HttpGet get = new HttpGet(repositoryUrl.toExternalForm()
							+ "/" + ftd.url);

					// download the file
					HttpResponse response = client.execute(get);

					// check response code
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						fail(DownloadError.MISSING_FILE, ftd.url);
						return;
					}

					// open content stream
					InputStream content = response.getEntity().getContent();

					// create file -- create the same structure
					File target = new File(targetDirectory.getAbsolutePath()
							+ File.separator + ftd.url);
					if (!isInsideTarget(target)) {
						content.close();
						fail(DownloadError.CANNOT_WRITE, target
								.getAbsolutePath());
						return;
					}
					target.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(target);

					// create buffer for contents
					byte[] buffer = new byte[10 * 1024];
					int length = content.read(buffer);
					while (length != -1) {
						globalRead += length;

						fos.write(buffer, 0, length);
						length = content.read(buffer);

						// report some progress
						callback.progress(globalRead, total, ftd.url);
					}

					// and close the file
					content.close();
					fos.close();

					// consume entitiy
					response.getEntity().consumeContent();

				}

				callback.downloadFinished();

			} catch (ClientProtocolException e) {
				fail(DownloadError.CANNOT_CONNECT, e);
			} catch (IOException e) {
				fail(DownloadError.CANNOT_CONNECT, e);
			} catch (InterruptedException e) {
				fail(DownloadError.CANNOT_CONNECT, e);
			}
		}

	}

	private boolean isInsideTarget(File f) throws IOException {
		String base = targetDirectory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	private void fail(DownloadError error, Throwable e) {
		try {
			callback.downloadError(error, e);
		} catch (Throwable t) {
		}

		try {
			callback.downloadFinished();
		} catch (Throwable t) {
		}
	}

	private void fail(DownloadError error, String s) {
		try {
			callback.downloadError(error, s);
		} catch (Throwable t) {
		}

		try {
			callback.downloadFinished();
		} catch (Throwable t) {
		}

	}

	/**
	 * Single repository entry - relative location and expected size.
	 */
	private static class FileToDownload {
		private String url = null;
		private long size = 0;
	}

}
