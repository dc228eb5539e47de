/*
 * Holds one row of a file or download listing: name, MIME type, date, icon and button resource
 * ids, an optional size and a directory flag, plus an optional download task that supplies
 * progress, URL and running state. The getters format size and date for display. compareTo orders
 * rows so running downloads come first, then directories, then files with the newest date first.
 */
package nu.draranor.inbrowser.lib.model;

import java.util.Date;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.util.Utils;

/**
 * Sorts entries that are downloading first, then folders, then the rest by date with the newest
 * first.
 */
public class FileModel implements Comparable<FileModel> {
	private String name;
	private String mimetype;
	private Date date;
	private int iconResource;
	private int buttonResource;
	private DownloadAsyncTask downloadTask;
	private boolean isDirectory;
	private Long size;

	public FileModel(String name, Date date, String mimetype, Integer iconResource, Integer buttonResource, DownloadAsyncTask downloadTask, Long size, Boolean isDirectory) {
		this.name = name;
		this.date = date;
		this.mimetype = mimetype;
		// The Integer and Boolean arguments are unboxed into primitive fields, so passing null for
		// iconResource, buttonResource or isDirectory throws NullPointerException here.
		this.iconResource = iconResource;
		this.buttonResource = buttonResource;
		this.downloadTask = downloadTask;
		this.isDirectory = isDirectory;
		this.size = size;
	}

	/**
	 * For callers that know neither the size nor the kind: size unknown, not a directory.
	 */
	public FileModel(String name, Date date, String mimetype, Integer iconResource, Integer buttonResource, DownloadAsyncTask downloadTask) {
		this(name, date, mimetype, iconResource, buttonResource, downloadTask, null, false);
	}

	public String getName() {
		return name;
	}

	public String getSize() {
		// size is null when the object is built through the six-argument constructor; Utils
		// decides how that case is shown.
		return Utils.getStringSizeLengthFile(size);
	}

	public String getMimetype(){
		return mimetype;
	}

	public Boolean isDirectory(){
		return isDirectory;
	}

	public Integer getIconResource(){
		return iconResource;
	}

	public Integer getButtonResource(){
		return buttonResource;
	}

	public String getDate(){
		String dateString;
		try {
			// Falls back to Date.toString when the shared format throws.
			dateString = Inbrowser.dateFormat.format(date);
		} catch (Exception e) {
			dateString = date.toString();
		}
		return dateString;
	}

	public String getProgressPercentage(){
		return (downloadTask != null ? downloadTask.getProgressPercentage() : "?");
	}

	public String getUrl() {
		return (downloadTask != null ? downloadTask.getUrl() : null);
	}

	public boolean isDownloading() {
		return (downloadTask != null && downloadTask.isRunning());
	}

	@Override
	public int compareTo(FileModel another) {
		// Example: a running download against a folder gives -1. Two idle folders give 0. A folder
		// against a plain file gives Boolean.compare(false, true) = -1, so the folder sorts first.
		// Two plain files compare by reversed date, so the newer one sorts first. Plain files with
		// a missing date throw instead of comparing.
		int result = 0;
		if (isDownloading() && !another.isDownloading()) {
			result = -1;
		} else if (!this.isDownloading() && another.isDownloading()) {
			result = +1;
		} else if (isDirectory() || another.isDirectory()) {
			result = Boolean.compare(another.isDirectory(), isDirectory());
		} else if (another.date != null && this.date != null) {
			result = another.date.compareTo(date);
		} else {
			throw new NullPointerException("Invalid date on file");
		}
		return result;
	}

}
