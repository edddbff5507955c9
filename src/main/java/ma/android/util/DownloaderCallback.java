package ma.android.util;

/**
 * On-progress callback for {@link Downloader}.
 */
public interface DownloaderCallback {

	/**
	 * Called the moment, where files to download are found.
	 * 
	 * @param files
	 *            Number of files to download
	 * @param size
	 *            Total size of files to download
	 */
	public abstract void filesToDownload(int files, long size);

	/**
	 * Called the moment, where files starts to download
	 * 
	 * @param files
	 *            Number of files to download
	 * @param size
	 *            Total size of files to download
	 */
	public abstract void downloadStarted(int files, long size);

	/**
	 * Notification of download progress
	 * 
	 * @param globalRead
	 *            Already downloaded bytes
	 * @param total
	 *            Total to download in bytes
	 * @param file
	 *            Currently downloaded file
	 */
	public abstract void progress(long globalRead, long total, String file);

	/**
	 * When error occurs during the download, callback is notified by this
	 * method, and {@link #downloadFinished()} is called afterwards.
	 */
	public abstract void downloadError(DownloadError error, Throwable e);

	/**
	 * When error occurs during the download, callback is notified by this
	 * method, and {@link #downloadFinished()} is called afterwards.
	 */
	public abstract void downloadError(DownloadError error, String m);

	/**
	 * Download finished with or without error. Note that this method is always
	 * called, even if
	 * {@link DownloaderCallback#downloadError(DownloadError, Throwable)}
	 * method has been called.
	 */
	public abstract void downloadFinished();

}
