/*
 * Downloads a patch archive in the background, resuming from the byte count held in PatchInfo,
 * then unpacks it into the app's files/widget directory. Progress is published as a percentage to
 * the reporter's progress bar on the UI thread, and state changes go through the reporter's main
 * handler. The resume point is saved after every chunk, so a later task can continue from it. The
 * dialog is dismissed only on success; any exception sends the failed state and returns false.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

	private final AnalyticsReporter reporter;
	private final PatchInfo patchInfo;

	DownloadTask(AnalyticsReporter reporter, PatchInfo patchInfo) {
		this.reporter = reporter;
		this.patchInfo = patchInfo;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		reporter.mainHandler.sendEmptyMessage(AnalyticsReporter.stateDownloading);
		String path = AnalyticsReporter.buildDownloadPath(patchInfo.url);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(patchInfo.url)
					.openConnection();
			// A Range header asks the server for the rest of the file: with 300,000 bytes already
			// saved, it sends "bytes=300000-".
			if (patchInfo.downloaded > 0) {
				conn.setRequestProperty("Range", "bytes=" + patchInfo.downloaded
						+ "-");
			}
			InputStream in = conn.getInputStream();
			// The content length covers only the remaining bytes, so the bytes already on disk are
			// added to get the total.
			patchInfo.totalSize = patchInfo.downloaded + conn.getContentLength();
			// Appends to the partial file when resuming; otherwise the file starts fresh.
			OutputStream out = new FileOutputStream(path, patchInfo.downloaded > 0);
			byte[] buffer = new byte[8192];
			int count;
			// The cancel check stops writing between chunks.
			while ((count = in.read(buffer)) > 0 && !isCancelled()) {
				out.write(buffer, 0, count);
				patchInfo.downloaded += count;
				// Saving after each chunk keeps the stored offset equal to the bytes written so
				// far.
				AnalyticsReporter.saveUpdateInfo(reporter, patchInfo.url,
						patchInfo.totalSize, patchInfo.downloaded);
				// The count is widened to long before multiplying, so large sizes do not overflow
				// int: 512,000 of 1,024,000 bytes gives 50.
				publishProgress((int) (patchInfo.downloaded * 100L / patchInfo.totalSize));
			}
			out.close();
			in.close();
			// A short stream, including one ended by cancellation, counts as a failure, and the
			// partial file stays on disk for resuming.
			if (patchInfo.downloaded < patchInfo.totalSize) {
				throw new IOException("download incomplete");
			}
			File widgetDir = new File(reporter.context.getFilesDir(), "widget");
			ZipInputStream zip = new ZipInputStream(new FileInputStream(path));
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(widgetDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent directories are created for entries whose folders are not listed in the
				// archive as entries of their own.
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				while ((count = zip.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				out.close();
			}
			zip.close();
			// The archive is removed only after every entry has been written.
			new File(path).delete();
			return true;
		} catch (Exception e) {
			reporter.mainHandler.sendEmptyMessage(AnalyticsReporter.stateFailed);
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		reporter.progressBar.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean done) {
		if (done) {
			reporter.alertDialog.dismiss();
		}
	}
}
