package com.lanrinex.tdzmclient.update;

/**
 * Told of each step of a version update. VersionUpdate calls it from its own thread.
 */
public interface VersionUpdateListener {
	/** Returns whether the update is to start. */
	public boolean onFoundNewVersion(String versionName, String releaseDate);
	public void onDownloadStart(String packageUrl, long bytesTotal);
	public void onDownloadProgress(String packageUrl, long bytesLoaded, long bytesTotal);
	public void onDownloadComplete(String packageUrl, String targetFile);
}
