/*
 * Uploads the file at a fixed local path to one host on a background thread and reports progress
 * and status to registered observers. The worker publishes progress 0 before the upload and 100
 * after it, with a success or error status. Meanwhile tick() adds JOB_SPEED under the object's
 * lock and stops below 99. Changes reach observers on the SWT UI thread.
 */
package com.melmefen.jobs;

import com.melmefen.Activator;
import com.melmefen.firmware.Settings;
import com.melmefen.logger.DBLogger;
import com.melmefen.models.Host;
import com.melmefen.models.IHostJob;
import com.melmefen.models.IObserver;
import com.melmefen.net.HttpProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class HostJobUploadingSettings implements IHostJob {

	/**
	 * At 9 per tick the bar reaches its cap of 90 after 10 ticks.
	 */
	private final int JOB_SPEED = 9;
	private final String LOGGER_OWNER = "Uploading settings";

	private Host host;
	private Settings settings;
	private String status;
	private int progress = 0;
	private List<IObserver> observers;
	private DBLogger logger;

	private void updateStatus(int progress, String status) {
		synchronized (this) {
			this.progress = progress;
			this.status = status;
		}
		notifyObservers();
	}

	public HostJobUploadingSettings(Host host, Settings settings) {
		this.host = host;
		this.settings = settings;
		observers = new ArrayList<IObserver>();
		logger = Activator.getDbLogger();
	}

	@Override
	public String getName() {
		StringBuilder sb = new StringBuilder();
		sb.append(LOGGER_OWNER);
		sb.append(" for '");
		sb.append(host.getName());
		sb.append("'");
		return sb.toString();
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public void run() {
		Thread myThready = new Thread(new Runnable() {
			@Override
			public void run() {

				// Publishing 0 first also wipes any ticks counted before this thread started.
				updateStatus(0, "Uploading settings to host");

				HttpProvider http = new HttpProvider(host);
				try {
					// The path is the same on every run and does not depend on the host; whatever
					// file sits there at that moment is sent.
					http.upload("./etc/output.tmp");
				} catch (IOException e) {
					logger.error(LOGGER_OWNER,
							new StringBuilder(String.valueOf(host.getName()))
									.append(": uploading settings to host is failed. ")
									.append(e.getMessage())
									.toString());
					updateStatus(100, "Error: uploading settings to host is failed");
					// Returning skips the success log and status, so the error status stays the
					// final one.
					return;
				}

				logger.info(LOGGER_OWNER, 
						new StringBuilder(String.valueOf(host.getName()))
						.append(": uploading settings to host was complete.")
						.toString());
				
				updateStatus(100, "Uploading settings to host was completed");
			}
		});

		myThready.start();
	}

	@Override
	public void cancel() {
	}

	@Override
	public void tick() {
		// Step 9 is kept only while the sum stays under 99: 0, 9, ..., 90, then 99 is refused and
		// progress holds at 90 until the worker sets 100.
		// The worker's final 100 can't land between this read and write.
		synchronized (this) {
			int progress = this.progress + JOB_SPEED;
			if (progress < 99) {
				this.progress = progress;
			}
		}
		notifyObservers();
	}

	@Override
	public void addObserver(IObserver o) {
		observers.add(o);
	}

	@Override
	public void removeObserver(IObserver o) {
		observers.remove(o);
	}

	@Override
	public void notifyObservers() {
		// syncExec waits until every observer has run on the UI thread, so the worker or ticking
		// thread pauses for that time.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				for (IObserver observer : observers) {
					observer.update();
				}
			}
		});
	}

}
