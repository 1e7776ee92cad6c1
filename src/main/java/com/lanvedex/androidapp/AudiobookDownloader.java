/*
 * Downloads audiobook MP3 files on a background thread, appending to a .partial file and renaming
 * it to <bookId>.mp3 when the stream ends. A static slot, currentDownloader, holds at most one
 * registered downloader. The constructor fills that slot only when it is empty and then calls
 * startDownloading, which waits 6 seconds, asks the API for a download URL and starts the thread.
 * run() reads the remote length, checks free space, reopens with a Range header to resume, and
 * writes size, progress and percent into app preferences keyed by book id. Pause flags, error text
 * and sizes also live in those preferences, so static queries such as getBookStatus and
 * getPercentage answer from them when no downloader is active for a book.
 */
package com.lanvedex.androidapp;

import android.os.Handler;

import com.bosch.myspin.serversdk.MySpinServerSDK;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AudiobookDownloader extends Thread {

	/**
	 * Set only when the final file is missing and a connection exists; run() and startDownloading
	 * are reached only through that branch.
	 */
	AudiobooksApp app;

	URL url;
	/**
	 * The .partial file in the book's download dir; bytes are appended to it and it is renamed to
	 * the .mp3 once the stream ends normally.
	 */
	File filePartial;
	/**
	 * Remote length in bytes from the first connection's Content-Length; it stays 0 until run()
	 * connects.
	 */
	long fileLength = 0;

	Book book = null;
	private boolean shouldICancelAndDeleteBook = false;
	private boolean isDownloading = false;
	private boolean isInitializing = true;
	private boolean outOfFreeSpace = false;

	/**
	 * Static list shared by every downloader, so a listener stays registered across books until it
	 * is removed.
	 */
	private static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();

	public static interface DownloadListener {
		public void downloadUpdate(Book book, double percent, int speedBytesPerSec, long eta, int timeRemainingSeconds, long remaining);
	}

	public static void addDownloadListener(DownloadListener l) {
		downloadListeners.add(l);
	}

	public static void removeDownloadListener(DownloadListener l) {
		downloadListeners.remove(l);
	}

	/**
	 * Single static slot for the downloader that owns the network. The constructor registers
	 * itself only when this is null, run() registers itself again when reading starts, and
	 * completion or failure sets it back to null.
	 */
	private static AudiobookDownloader currentDownloader = null;

	private long startTime = 0;
	long currentLocation;
	private void updateListeners(Book book, double progressPercent, int downloadSpeedBPS, long remaining, long fileLength) {
	}

	/**
	 * getBookStatus returns exactly one of these values at a time, never a combination.
	 */
	public static final int PROGRESS_NONE = 0;
	public static final int PROGRESS_PARTIAL = 1;
	public static final int PROGRESS_COMPLETED = 2;
	public static final int PROGRESS_ERROR = 32;
	public static final int PROGRESS_PAUSED = 4;
	public static final int PROGRESS_OUT_OF_FREE_SPACE = 8;
	public static final int PROGRESS_WAITING = 16;
	
	/**
	 * Checks run in a fixed priority order: a finished .mp3 beats a saved pause, which beats the
	 * active download, which beats a stored error. While another book is downloading, any book
	 * that is not finished or paused reports WAITING even if it has a stored error.
	 */
	public static int getBookStatus(Book b) {
		// the book was null
		if(b == null) {
			return PROGRESS_NONE;
		}
		File localFile = getLocalFileForBook(b);
		// The book has finished downloading
		if(localFile.exists()) {
			return PROGRESS_COMPLETED;
		}
		// The book is paused
		if(isDownloadingPaused(b)) {
			return PROGRESS_PAUSED;
		}
		if(currentDownloader != null) {
			if(currentDownloader.getBook().getBookId() == b.getBookId()) {
				return PROGRESS_PARTIAL;
			} else {
				// isDownloadingPaused(b) was false, so it should be waiting
				return PROGRESS_WAITING;
			}
		}
		// the last download attempt failed
		if(getErrorStatus(b) != null) {
			return PROGRESS_ERROR;
		}
		// The book isn't completed or paused, so it is waiting
		return PROGRESS_WAITING;
	}

	/**
	 * The pause state is a preference keyed "pause_" plus the book id, so it survives restarts and
	 * is read by getBookStatus and tryToDownloadABook.
	 */
	public static boolean isDownloadingPaused(Book b) {
		if(b == null) {
			return false;
		}
		return AudiobooksApp.getAppInstance().getBooleanPreference("pause_"+b.getBookId());
	}
	
	/**
	 * The pause is cleared before the connection check, so a book is unpaused even when the
	 * network rules make this call return early. With a book given, a different active download is
	 * replaced only when forceWhenWrongBook is true.
	 */
	public static void startDownload(Book b, boolean forceWhenWrongBook) {
		AudiobooksApp app = AudiobooksApp.getAppInstance();
		if(b != null) {
			app.setBooleanPreference("pause_"+b.getBookId(), false);
		}
		// No connection (0), or a cellular connection (2) while cellular downloads are not allowed
		if(app.getConnectionType() == 0 || app.getConnectionType() == 2 && !app.getBooleanPreference("downloadCellular")) {
			return;
		}
		if(b == null) {			
			if(currentDownloader != null) {
				// a download is already running, but go ahead and try to download a book
				AudiobookDownloader.downloadFromYourBooks();
			}
		} else {
			// We were sent data about a specific book id to start downloading			
			// The new book is not the one that we are currently downloading
			if(currentDownloader != null && currentDownloader.getBook().getBookId() != b.getBookId()) {	
				// force the new book to download
				if(forceWhenWrongBook) {
					currentDownloader.stopCurrentDownload();
					try {
						new AudiobookDownloader(b, AudiobooksApp.getAppInstance());
					} catch (IOException e) {
						Alerts.displayError(AudiobooksApp.getStringFromIdentifier("error_downloading_customer_service_part_1")
								+ b.getTitle() + AudiobooksApp.getStringFromIdentifier("error_downloading_customer_service_part_2"));
					}
				}
			}
		}
	}

	/**
	 * Force download an audiobook immediately.
	 * @param b
	 */
	public static boolean forceDownload(Book b) {
		// If the requested book already owns the slot, nothing happens. Otherwise the active
		// download is flagged to stop and a new downloader is built, and an IOException from that
		// constructor becomes a toast chosen by whether any connection exists.
		boolean toReturn = true;
		try {
			if(currentDownloader != null && currentDownloader.getBook().getBookId() == b.getBookId()) {
				// the book is already forced to download, so don't do anything
			} else {
				// Stop the current download
				if(currentDownloader != null) {
					currentDownloader.stopCurrentDownload();
				}
				// Start the new download
				new AudiobookDownloader(b, AudiobooksApp.getAppInstance());
			}
		} catch (IOException e) {
			AudiobooksApp app = AudiobooksApp.getAppInstance();
			// Not connected to the internet
			if(app.getConnectionType() == 0) {
				L.toast(AudiobooksApp.getStringFromIdentifier("error_no_internet_download_book"));
			} else {
				// We don't know why, but othere is another problem downloading this book
				L.toast(AudiobooksApp.getStringFromIdentifier("error_book_download"));
			}
		}
		return toReturn;
	}


	/**
	 * The constructor writes null here before each attempt, replacing any earlier message.
	 */
	private static void setErrorStatus(Book b, String err) {
		AudiobooksApp.getAppInstance().setStringPreference("book_download_error_"+b.getBookId(), err);
	}


	public static String getErrorStatus(Book b) {
		return AudiobooksApp.getAppInstance().getStringPreference("book_download_error_"+b.getBookId());
	}
	
	public File getPartialFile() {
		return filePartial;
	}
	double previousProgressPercent = 0;
	public boolean isDownloading() {
		return isDownloading;
	}

	public boolean isInitializing() {
		return isInitializing;
	}
	public double getPercentageDownloaded() {
		return progressPercent;
	}

	

	/**
	 * Cache of final-file paths keyed by Book, so lookups depend on Book's equals and hashCode; no
	 * code here removes entries.
	 */
	private static HashMap<Book, File> localFiles = new HashMap<Book, File>();
	/**
	 * The path is <download dir>/<bookId>.mp3, built once per Book; its existence is what marks a
	 * book finished in getBookStatus, the constructor and downloadFromYourBooks.
	 */
	public static File getLocalFileForBook(Book b) {
		File f = localFiles.get(b);
		if(f == null) {
			f = new File(AudiobooksApp.getAppInstance().getDownloadDir(b), b.getBookId() + ".mp3");
			localFiles.put(b, f);
		}
		return f;
	}

	/**
	 * Unlike the final path, the partial path is rebuilt on each call and is not cached.
	 */
	private static File getPartialFile(Book b) {
		return new File(AudiobooksApp.getAppInstance().getDownloadDir(b), b.getBookId() + ".partial");
	}

	public long getLocationInFile() {
		return currentLocation;
	}

	public long getFileSize() {
		return fileLength;
	}
	
	/**
	 * For example, fileLength 10,000,000 with 4,000,000 bytes on disk gives 6,000,000; a missing
	 * partial file or an unknown length gives -1.
	 */
	public long getRemainingLength() {
		if(filePartial != null && filePartial.exists() && fileLength > 0) {
			return fileLength - filePartial.length();
		} else {
			return -1;
		}
	}

	double progressPercent;

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one. A null book list means the list is not yet available, so the runnable
	 * schedules itself again and retries every 5 seconds.
	 */
	public static void downloadFromYourBooks() {
		final AudiobooksApp app = AudiobooksApp.getAppInstance();
		Handler h = new Handler();
		final Runnable doIt = new Runnable() {
			public void run() {
				HashSet<Book> bookSet = YourBookHelper.getYourBookList();
				if(bookSet == null) {
					AudiobookDownloader.downloadFromYourBooks();
					return;
				}
				if(bookSet.size() == 0) {
					return;
				}
				// At most the first downloader built here can find the slot empty and start; later
				// ones still create their .partial files but do not run.
				for(Book b : bookSet) {
					if(!getLocalFileForBook(b).exists()) {
						try {
							new AudiobookDownloader(b, app);
						} catch (IOException e) {
							L.v("There was a problem downloading " + b);
							e.printStackTrace();
						}
					}
				}
			}
		};
		h.postDelayed(doIt, 5000);
	}
	/**
	 * Delegates with resetPause false, so a saved pause stays in place.
	 */
	public AudiobookDownloader(Book book, AudiobooksApp app) throws IOException {
		this(book, false);
	}
	/**
	 * Try to download an audiobook.
	 * If this will interfere with another audiobook that is currently downloading, nothing will happen.
	 * @param book
	 * @param resetPause clear the paused state of the book
	 * @throws IOException
	 */
	public AudiobookDownloader(Book book, boolean resetPause) throws IOException {
		// When the .mp3 already exists or there is no connection, nothing else happens, and book
		// and filePartial stay null.
		setErrorStatus(book, null);
		// no need to download if the book is already downloaded completely
		if(!getLocalFileForBook(book).exists()) {
			app = AudiobooksApp.getAppInstance();
			// 0 means there is no connection
			if(app.getConnectionType() != 0) {
				this.filePartial = getPartialFile(book);
				// An existing partial file is kept so run() can resume from its length. If
				// creation fails, an error is recorded and an IOException is thrown, which callers
				// turn into a message.
				if(!filePartial.exists() && !filePartial.createNewFile()) {
					L.toast(AudiobooksApp.getStringFromIdentifier("error_creating_file"));
					setErrorStatus(book, AudiobooksApp.getStringFromIdentifier("error_creating_file"));
					throw new IOException("Couldn't create new file");
				}
				this.book = book;
				if(resetPause) {
					app.setBooleanPreference("pause_"+book.getBookId(), false);
				}
				// When another downloader holds the slot, this object stays idle and does not
				// queue itself.
				if(currentDownloader == null) {       			
					setCurrentDownloader(this);
					startDownloading();
				}
			}
		}
	}

	public boolean isOutOfFreeSpace() {
		return outOfFreeSpace;
	}

	@Override
	public String toString() {
		return "AudiobookDownloader: " + book;
	}

	/**
	 * Only sets a flag; the read loop checks it before writing each chunk and then removes both
	 * files through deleteBook.
	 */
	public void cancelAndDelete() {
		shouldICancelAndDeleteBook = true;
	}

	public Book getBook() {
		return book;
	}

	public int getDownloadSpeedBPS() {
		return downloadSpeedBPS;
	}

	private int downloadSpeedBPS;

	String mp3Url;
	/**
	 * Started only from startDownloading's URL callback, once url is set. It opens the URL to read
	 * Content-Length and compares it with the partial file's size. It then finishes at once, stops
	 * on a missing length or low free space, or reads the rest, opening a second connection with a
	 * Range header when the partial file is not empty.
	 */
	@Override
	public void run() {
		File filePartial = this.filePartial; // for efficiency

		BufferedInputStream in = null;
		FileOutputStream out = null;
		setPriority(Thread.NORM_PRIORITY);

		// Bytes already on disk; this is both the resume offset for the Range request and the
		// starting currentLocation.
		long size = filePartial.length();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			L.w("Status code: " + conn.getContentEncoding() + ":" + conn.getResponseCode() +  ":" + conn.getResponseMessage() + ":" + conn.getContentType() + ":" + conn.getContentLength());
			fileLength = conn.getContentLength();
			// Equal lengths mean the partial file already holds the whole book, so it is renamed
			// to the .mp3 and the slot is freed without reading anything.
			if(fileLength == size) {
				completeFile(filePartial);
				setCurrentDownloader(null);
				return;
			}		
			// getContentLength returns -1 when the server sends no length. That is an error, not a
			// shorter file, so the partial is kept and nothing is renamed.
			if (fileLength < 0) {
				throw new IOException("The server sent no length");
			}
			// A partial file longer than the reported length is also renamed to the final .mp3 as
			// it stands.
			if (fileLength < size) {
				completeFile(filePartial);
				setCurrentDownloader(null);
				return;
			}
			// Stored so getFileSize(Book) can still answer after this downloader is gone.
			app.setLongPreference("bookfs_"+book.getBookId(), fileLength);
			// getRemainingLength uses the fileLength just set; for example, 80,000,000 total with
			// 20,000,000 on disk needs 60,000,000 free bytes. outOfFreeSpace stays true so
			// isOutOfFreeSpace can report it.
			if(getRemainingLength() > app.getFreeSpace(false)) 
			{
				//internal share is not enough space
				setErrorStatus(book, AudiobooksApp.getStringFromIdentifier("error_not_enough_space"));
				L.e("Not enough space to download book!");
				outOfFreeSpace = true;
				setCurrentDownloader(null);
				return;
			}
			// The first connection is dropped. The Range value runs from the partial size to
			// fileLength, for example "bytes=20000000-80000000" with the numbers above.
			if (size > 0) {
				conn.disconnect();
				conn = (HttpURLConnection) url.openConnection();

				// resume from the end of the partial file
				conn.setRequestProperty("Range",
						"bytes=" + (size) + "-" + fileLength);
				conn.connect();
			}
			in = new BufferedInputStream(conn.getInputStream());
			// Append mode keeps the existing bytes, so new data lands after them.
			out = new FileOutputStream(filePartial, true);

			conn.setReadTimeout(15000);

			byte data[] = new byte[16384];
			int count;

			currentLocation = (int) size;
			// Uses long integer division before storing into the double, so 20,000,000 of
			// 80,000,000 gives 25.0, and 1 of 3 gives 33.0.
			progressPercent = (currentLocation * 100) / fileLength;

			isDownloading = true;
			isInitializing = false;
			startTime = System.nanoTime();
			int localBytes = 0;
			// Registers this thread as active again now that bytes are flowing.
			setCurrentDownloader(this);
			while ( (count = in.read(data)) != -1 ) {
				// Both flags are polled before the chunk is written, so a chunk read after a stop
				// or cancel request is discarded.
				if(shouldICancelAndDeleteBook) {
					// the download was cancelled
					break;
				}
				if(isDownloadToBeStopped) {
					break;
				}
				localBytes += count;
				out.write(data, 0, count);
				currentLocation += count;

				// Update progress every 3 seconds
				long duration = System.nanoTime() - startTime;
				// Progress, speed and preferences are updated only once more than 3 seconds have
				// passed since the last update; until then the loop just keeps writing.
				if( duration / 1000000000.0 <= 3) {
					continue;
				}
				progressPercent = (currentLocation * 100) / fileLength;

				// previousProgressPercent keeps the reported percent from ever going down.
				progressPercent = progressPercent > previousProgressPercent ? progressPercent : previousProgressPercent;
				previousProgressPercent = progressPercent;

				setBookDownloadPercent(book, (int) (progressPercent * 100));
				// Speed is the bytes read since the last update divided by the elapsed seconds;
				// for example, 3,200,000 bytes over 3.2 s gives 1,000,000 bytes per second.
				// localBytes and startTime then reset for the next window.
				downloadSpeedBPS = (int) ((localBytes) / (duration / 1000000000.0));
				localBytes = 0;
				startTime = System.nanoTime();

				app.setIntPreference("bookpercent_"+book.getBookId(), (int) progressPercent);
				app.setLongPreference("bookcomp_"+book.getBookId(), currentLocation);
				updateListeners(book, progressPercent, downloadSpeedBPS, fileLength - currentLocation, fileLength);

				// When permission is lost, the stop flag is set and the loop ends on the next
				// read. Permission is lost while the server SDK is connected, or on cellular
				// without the cellular setting.
				if(!isPermittedToDownload(true)) {
					L.iT("TJDOWN", "isPermittedToDownload(true) returned false 2");
					isDownloadToBeStopped = true;
				}
				// Slow down the download while streaming audio
				if(MediaPlayerService.isPlaying() && !MediaPlayerService.isLocalFile()) {
					Thread.sleep(1500);
				}
			}

			// The slot is freed on every normal loop exit, whether the stream ended, was cancelled
			// or was stopped.
			currentDownloader = null;
			downloadSpeedBPS = 0;
			updateListeners(book, progressPercent, downloadSpeedBPS, fileLength - currentLocation, fileLength);
			out.close();
			in.close();
			// A stopped download keeps its .partial file unrenamed, so a later downloader resumes
			// from its length. Only a stream read to its end is renamed and reported to
			// MediaPlayerService.
			if(shouldICancelAndDeleteBook)  {
				AudiobookDownloader.deleteBook(book);
			} else if(!isDownloadToBeStopped){
				if(!filePartial.renameTo(getLocalFileForBook(book))) {
					L.e("COULD NOT COPY LOCAL FILE: " + filePartial.getAbsolutePath() + ":" + getLocalFileForBook(book));
				} else {
					MediaPlayerService.downloadComplete(book, getLocalFileForBook(book));
				}
			}
			isDownloading = false;
		} catch (IOException e) {
			L.e("Error downloading book:" + e.getMessage());
			setErrorStatus(book, "Problem connecting with network");
			if(currentDownloader == this) {
				setCurrentDownloader(null);
			}
			e.printStackTrace();
			try {
				if(conn != null && out != null) {
					out.flush();
					out.close();
				}
				if(in != null) {
					in.close();
				}
			} catch (Exception e2) {

			}
		} catch (Exception e) {
			L.e(" There was an Error downloading book:" +  
					e.getMessage());
			setErrorStatus(book, "Error Downloading book");
			if(currentDownloader == this) {
				setCurrentDownloader(null);
			}
			e.printStackTrace();
			try {
				if(out != null) {
					out.flush();
					out.close();
				}
				if(in != null) {
					in.close();
				}
			} catch (Exception e2) {

			}
		}
	}

	private void completeFile(File f) {
		f.renameTo(getLocalFileForBook(book));
	}

	/**
	 * Shows "-" when downloadSpeedBPS is below 1, which is the case before the first speed sample
	 * and after the loop ends.
	 */
	public String getETAString() {
		if(downloadSpeedBPS < 1) {
			return "-";
		}
		return TimeConstants.secondsToHMS(getEta(), false);
	}

	/**
	 * Seconds left at the last measured speed; for example, 50,000,000 remaining bytes at
	 * 1,000,000 bytes per second gives 50.
	 */
	public int getEta() {
		if(downloadSpeedBPS < 1) {
			return 0;
		}
		return (int) (getRemainingLength() / downloadSpeedBPS);
	}

	private void setBookDownloadPercent(Book book, int percent) {
		AudiobooksApp.getAppInstance().setIntPreference("bookpercent_"+book.getBookId(), percent);
	}
	
	
	
	/**
	 * A live downloader for the book wins over the stored "bookcomp_" value, which is saved only
	 * once per update window. On an exception the value read so far is returned, and non-positive
	 * values become 0.
	 */
	public static long getCompleted(Book b) {
		long l = 0;
		try {
			l = AudiobooksApp.getAppInstance().getLongPreference("bookcomp_"+b.getBookId());
			if(getAudiobookDownloader(b) != null) return getAudiobookDownloader(b).getLocationInFile();
		} catch (Exception e) {
			return l;
		}
		if(l > 0) return l;
		return 0;
	}
	
	/**
	 * Same lookup order as getCompleted, applied to the "bookfs_" size saved once the first
	 * connection reports it.
	 */
	public static long getFileSize(Book b) {
		long l = 0;
		try {
			l = AudiobooksApp.getAppInstance().getLongPreference("bookfs_"+b.getBookId());
			if(getAudiobookDownloader(b) != null) return getAudiobookDownloader(b).getFileSize();
		} catch (Exception e) {
			return l;
		}
		if(l > 0) return l;
		return 0;
	}
	
	/**
	 * Picks the largest unit the value reaches. With si false, 1536 gives exp 1, prefix "Ki" and
	 * "1.5 KiB"; with si true, 1500 gives "1.5 kB". Values under one unit print as plain bytes.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	/**
	 * For showing book downloaded percentage
	 * 
	 * @param b
	 * @return
	 */
	public static int getPercentage(Book b) {
		// Uses the live downloader's percent when the book is active. Otherwise it computes
		// completed bytes times 100 over the stored size, for example 30,000,000 of 120,000,000
		// gives 25. A non-positive size gives 0 instead of a division.
		try {	
			if(getAudiobookDownloader(b) != null) return (int) getAudiobookDownloader(b).getPercentageDownloaded();
			if(getFileSize(b) <= 0) return 0;

			return (int) ((getCompleted(b)*100) /getFileSize(b)); 
		} catch (Exception e) {
			return 0;
		}		
	}

	/**
	 * Removes both the finished and partial files and clears the pause and user-requested flags;
	 * the stored size, progress and error preferences are left as they are.
	 */
	public static void deleteBook(Book book) {
		L.stacktrace("Deleting a book");
		File localFile = getLocalFileForBook(book);
		File partialFile = getPartialFile(book);
		deleteFile(localFile);
		deleteFile(partialFile);
		AudiobooksApp.getAppInstance().setBooleanPreference("pause_"+book.getBookId(), false);
		AudiobooksApp.getAppInstance().setBooleanPreference("user_requested_"+book.getBookId(), false);
	}

	private static void deleteFile(File f) {
		L.debugToast("DELETING FILE " + f);
		f.delete();
	}

	public static AudiobookDownloader getActiveDownloader() {
		return currentDownloader;
	}
	/**
	 * Retreive the AudiobookDownloader for an Audiobook that is downloading.
	 * Return null if the specified book is not currently downloading.
	 * @param b Only return a downloader if it's downloading this book
	 * @return
	 */
	public static AudiobookDownloader getAudiobookDownloader(Book b) {
		// Compares with Book.equals, whereas most other methods here compare getBookId values.
		if(currentDownloader != null && currentDownloader.getBook().equals(b)) {
			return currentDownloader;
		}
		return null;
	}

	/**
	 * ignoreOfflineSetting skips only the "downloadOffline" check. The cellular check still runs,
	 * and when it fails it also flags the active download to stop.
	 */
	public static boolean isPermittedToDownload(boolean ignoreOfflineSetting) {
		if(MySpinServerSDK.sharedInstance().isConnected()) {
			return false;
		}

		AudiobooksApp app = AudiobooksApp.getAppInstance();
		if(!app.getBooleanPreference("downloadOffline") && !ignoreOfflineSetting) {
			return false;
		}
		// The network is a cellular connection
		if(app.getConnectionType() == 2 && !app.getBooleanPreference("downloadCellular")) {
			stopAllDownloads();
			return false;
		}
		return true;
	}

	/**
	 * Set by stopCurrentDownload or on lost permission, and checked by the read loop and by each
	 * step of the delayed URL request. Unlike a cancel, it keeps the partial file.
	 */
	private boolean isDownloadToBeStopped = false;
	/**
	 * Tries at most one book: the first entry, in the HashSet's iteration order, that is neither
	 * finished nor paused. It then returns whether or not the constructor threw. Nothing happens
	 * while any downloader holds the slot.
	 */
	public static void tryToDownloadABook() {
		try {
			// Automatically download books from your books
			if(!AudiobookDownloader.isPermittedToDownload(true)) {
				return;
			}
			AudiobookDownloader currentDownload = AudiobookDownloader.getActiveDownloader();
			Book currentBook = currentDownload != null ? currentDownload.getBook() : null;

			// Start downloading a new book if there isn't one in progress
			if(currentBook != null) { 
				return;
			}
			HashSet<Book> possibleBooks = YourBookHelper.getYourBookList();
			if(possibleBooks == null) {
				// could not retrieve the book list
				return;
			}
			for(Book b : possibleBooks) {
				if(AudiobookDownloader.getBookStatus(b) != AudiobookDownloader.PROGRESS_COMPLETED &&
						!AudiobookDownloader.isDownloadingPaused(b)) {
					try {
						// Clear the paused state when starting the book
						new AudiobookDownloader(b, true);
						return;
					} catch (Exception e) {
						// For some reason, we could not download that specific book
						return;
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * The pause is written before checking the active download, so pausing a waiting book also
	 * keeps tryToDownloadABook from picking it. When it is the active book, its download is
	 * flagged to stop and another book is tried.
	 */
	public static void pauseDownloading(Book b){
		if(b  == null) return;
		try {
			// The pause will remain even after the app quits
			AudiobooksApp.getAppInstance().setBooleanPreference("pause_"+b.getBookId(), true);
			AudiobooksApp.getAppInstance().setBooleanPreference("user_requested_"+b.getBookId(), false);

			if(currentDownloader == null) return; // the current book is not downloading
			if(currentDownloader.getBook().getBookId() != b.getBookId()) return; // this is not the current book downloading

			currentDownloader.stopCurrentDownload();
			tryToDownloadABook();
		} catch (Exception e) {}
	}

	/**
	 * Only sets a flag; the downloader frees the slot itself when its loop or request step next
	 * sees the flag.
	 */
	public void stopCurrentDownload() {
		isDownloadToBeStopped  = true;
	}

	public static void startDownload() {
		startDownload(null, false);
	}

	public static void stopAllDownloads() {
		try {
			if(currentDownloader != null) {
				currentDownloader.stopCurrentDownload();
			}
		} catch (Exception e) {}
	}

	/**
	 * Clears the saved pause, then asks the app to start downloading.
	 */
	public static void resumeDownloading(Book b) {
		if(b == null) return;
		AudiobooksApp.getAppInstance().setBooleanPreference("pause_"+b.getBookId(), false);

		AudiobooksApp.getAppInstance().startDownload();
	}

	/**
	 * Returns 100 for a finished file, the live percent for the active book when non-zero, or the
	 * stored "bookpercent_" value when positive; otherwise 0.
	 */
	public static int getBookDownloadedPercentage(Book b) {
		if(b != null) {
			if(getBookStatus(b) == PROGRESS_COMPLETED) return 100;
			if(getBookStatus(b) != PROGRESS_NONE) {
				if(currentDownloader != null && currentDownloader.getBook().getBookId() == b.getBookId() && currentDownloader.getPercentageDownloaded() != 0) {
					return (int) currentDownloader.getPercentageDownloaded();
				}
				if(AudiobooksApp.getAppInstance().getIntPreference("bookpercent_"+b.getBookId()) > 0) {
					return AudiobooksApp.getAppInstance().getIntPreference("bookpercent_"+b.getBookId());
				}
			}
		}
		return 0;
	}


	/**
	 * Unlike isPermittedToDownload, this ignores the server SDK state and never flags a download
	 * to stop.
	 */
	public static boolean isItPossibleToDownloadABook() {
		AudiobooksApp app = AudiobooksApp.getAppInstance();
		// 0 means no connection, 2 means a cellular connection
		if(app.getConnectionType() == 0 
				|| !app.getBooleanPreference("downloadOffline")
				|| !app.getBooleanPreference("downloadCellular") && app.getConnectionType() == 2) {
			return false;
		}
		return true;
	}

	/**
	 * Only the two download keys have an effect: turning either on asks the app to start
	 * downloading, and turning either off flags the active download to stop. The returned value is
	 * false for every key.
	 */
	public static boolean settingsChanged(String key, boolean isEnabled) {
		boolean toReturn = false;
		AudiobooksApp app = AudiobooksApp.getAppInstance();
		if(key.equals("downloadOffline")) { 
			if(isEnabled) {
				app.startDownload();
			} else {
				stopAllDownloads();
			}
		} else if(key.equals("downloadCellular")) { 
			if(isEnabled) {
				app.startDownload();
			} else {
				// stop all downloads
				stopAllDownloads();
			}
		}
		return toReturn;
	}
	/**
	 * Deletes every file under path recursively but leaves the directories in place. Any
	 * exception, including one from a null listing, is caught and logged and ends the walk.
	 */
	public static void trimCache(String path) {

		L.debugToast("TRIMMING CACHE");
		try{
			File dir = new File(path);
			if (dir.exists()) {
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; ++i) {
					if (files[i].isDirectory()) {
						trimCache(files[i].getAbsolutePath());
					}else {
						files[i].delete();

					}
				}
			}
		} catch (Exception e) {
			L.e("Couldn't trim cache: " + e.getMessage());
		}

	}

	/**
	 * Returns at once while the server SDK is connected or the thread is already reading.
	 * Otherwise it waits 6 seconds on the caller's Looper, then asks the API for this book's media
	 * URL with the cache bypassed.
	 */
	public void startDownloading() {
		if(MySpinServerSDK.sharedInstance().isConnected()) return;
		if(isDownloading) {
			return;
		}
		// Wait a few seconds before requesting the download url
		Runnable doIt = new Runnable() {
			public void run() {
				if(isDownloadToBeStopped) {
					setCurrentDownloader(null);
					return;
				}
				// Every callback first checks the stop flag and, if it is set, frees the slot
				// without recording an error.
				APIRequest.connect(APIRequests.V2_GET_MEDIAURLS_BOOKMARK).setTag("DOWNLOAD")
				.addToUri("/" + book.getBookId()).setCacheBehaviour(APIRequest.CacheBehaviour.DONT_USE_CACHE).fire(new APIWaiter() {

					public void executionError(String requestUrl, int errorCode) {
						if(isDownloadToBeStopped) {
							setCurrentDownloader(null);
							return;
						}
						setErrorStatus(book, "Could not connect to the server");
						setCurrentDownloader(null);
					}

					public void executionCompleted(String requestUrl, final JSONObject response, boolean fromCache, String tag) {
						try {

							if(isDownloadToBeStopped) {
								setCurrentDownloader(null);
								return;
							}
							String resultStatus = response.getString("status");
							JSONObject data = response.getJSONObject("data");
							String downloadUrl;
							// A non-success response stores the server's message as the error and
							// frees the slot; an "issue" of "credits" also removes the book from
							// the user's list.
							if(resultStatus.equals("success")) {
								downloadUrl = data.getString("downloadUrl");
							} else {
								setErrorStatus(book, data.getString("message"));
								if(data.optString("issue", "").equals("credits")) {
									YourBookHelper.removeBook(book);
								}
								setCurrentDownloader(null);
								return;
							}
							try {
								// start() can run only once per Thread object, so each download
								// attempt needs a new AudiobookDownloader.
								url = new URL(downloadUrl);
								start();
								addNewDownloadUrlEntry(book, mp3Url);
							} catch (MalformedURLException e) {
								e.printStackTrace();
								setErrorStatus(book, "Error Downloading book");
								setCurrentDownloader(null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							setErrorStatus(book, "Error Downloading book");
							setCurrentDownloader(null);
						}

					}




				});
			}
		};

		new Handler().postDelayed(doIt, 6000);
	}

	/**
	 * Although this is an instance method, it writes the static slot shared by all downloaders.
	 */
	private void setCurrentDownloader(AudiobookDownloader audiobookDownloader) {
		currentDownloader = audiobookDownloader;

	}

	/**
	 * Static map keyed by Book; put replaces any earlier entry for the same book.
	 */
	private static HashMap<Book, DownloadUrlEntry> downloadUrlEntries = new HashMap<Book, DownloadUrlEntry>();

	public static void addNewDownloadUrlEntry(Book b, String url) {
		downloadUrlEntries.put(b, new DownloadUrlEntry(b, url, false));
	}


}
