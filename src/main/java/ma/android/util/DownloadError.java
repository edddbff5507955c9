package ma.android.util;

/**
 * Possible download errors
 * @see DownloaderCallback#downloadError(DownloadError, Throwable)
 */
public enum DownloadError {
	CANNOT_CONNECT, // cannot connect to server
	CONNECTION_CRASHED, // connection failed during download
	MISSING_FILE, // the server does not provide requested file
	NO_SDCARD, // there is no location to download to
	CANNOT_WRITE, // cannot write to the target location
	INVALID_REPOSITORY // the repository content is not in valid format
}
