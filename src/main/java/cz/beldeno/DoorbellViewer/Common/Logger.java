/*
 * Appends timestamped entries to the log file under the package-named folder on /sdcard and also
 * sends each to the linphone log. logEvent first drains queued events, then writes the new one
 * unless isWriting is set, in which case it queues it. writeEnd flushes the queue and clears the
 * flag; SipService calls it from onDestroy.
 */
package cz.beldeno.DoorbellViewer.Common;

import cz.beldeno.DoorbellViewer.DoorbellApplication;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.linphone.mediastream.Log;

public class Logger {
	/**
	 * Holds events that arrived while a write was running; they are drained by the next logEvent
	 * or by writeEnd.
	 */
	private static ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<String>();
	private static boolean isWriting = false;
	
	public static void logEvent(String event) {
		Log.e(event);
		if (events.size()>0) {
			for (String s; (s = events.poll()) != null; ) {
				writeToFile(s);
			}
		}
		if (!isWriting) {
			writeToFile(event);
		} else {
			events.add(event);
		}
	}
	public static void writeEnd() {
		for (String s : events) {
			writeToFile(s);
		}
		events.clear();
		isWriting = false;
	}
	/**
	 * Opens the file in append mode and closes it after each entry, so every call adds one
	 * timestamp line and one event line; if the file cannot be opened, the event is dropped after
	 * the stack trace is printed.
	 */
	private static void writeToFile(String event) {
		isWriting = true;

		File logDirectory = new File("/sdcard/" + DoorbellApplication.getApplication().getPackageName());
		logDirectory.mkdirs();

		FileOutputStream trace = null;
		try {
			trace = new FileOutputStream(new File(logDirectory, Constants.fileName), true);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (trace != null) {
			BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(new DataOutputStream(trace)));
			// Gives hour, minute and second, then day:month with no year, e.g. 14:05:09 03:11.
			SimpleDateFormat format_cas = new SimpleDateFormat("HH:mm:ss dd:MM");
			try {
				bwriter.write(format_cas.format(new Date(System.currentTimeMillis())));
				bwriter.newLine();
				bwriter.write(event);
				bwriter.newLine();
				bwriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		isWriting = false;
	}
}
