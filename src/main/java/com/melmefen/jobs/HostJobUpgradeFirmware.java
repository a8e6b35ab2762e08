/*
 * Uploads a firmware file to one host on a background thread and reports progress and status to
 * registered observers. The worker first checks the firmware: a valid one is sent through
 * HttpProvider, and an invalid one ends the job at once with an error. In every branch the worker
 * ends at progress 100 through updateStatus. Meanwhile tick() adds JOB_SPEED under the same lock
 * and stops below 99. Observers are updated on the SWT UI thread.
 */
package com.melmefen.jobs;

import com.melmefen.Activator;
import com.melmefen.firmware.Firmware;
import com.melmefen.logger.DBLogger;
import com.melmefen.models.Host;
import com.melmefen.models.IHostJob;
import com.melmefen.models.IObserver;
import com.melmefen.net.HttpProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class HostJobUpgradeFirmware implements IHostJob {

	/**
	 * At one point per tick the simulated bar needs 98 ticks to reach its cap, the slowest of
	 * these host jobs.
	 */
	private final int JOB_SPEED = 1;
	private final String LOGGER_OWNER = "Upgrade firmware";

	private Host host;
	private String status;
	private int progress = 0;
	private Firmware firmware;
	private List<IObserver> observers;
	private DBLogger logger;

	private void updateStatus(int progress, String status) {
		synchronized (this) {
			this.progress = progress;
			this.status = status;
		}
		notifyObservers();
	}

	public HostJobUpgradeFirmware(Host host, Firmware firmware) {
		this.host = host;
		observers = new ArrayList<IObserver>();
		this.firmware = firmware;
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
				
				// An invalid firmware never reaches the network, and progress jumps from its
				// ticked value straight to 100 without the reset to 0.
				if(firmware.isValid()) {
					
					updateStatus(0, "Uploading firmware to host");
					
					HttpProvider http = new HttpProvider(host);
					try {
						
						// Only an IOException from the upload counts as failure here; any normal
						// return is treated as success.
						http.upload(firmware.getFilename());
						
					} catch (IOException e) {
						
						logger.error(LOGGER_OWNER,
								new StringBuilder(String.valueOf(host.getName()))
										.append(": upgrade firmware is failed. ")
										.append(e.getMessage())
										.toString());
						updateStatus(100, "Error: uploading settings to host is failed");
						
						// Returning here skips the success log and the "completed" status below.
						return;
					}

					logger.info(LOGGER_OWNER, 
							new StringBuilder(String.valueOf(host.getName()))
							.append(": upgrade firmware was complete.")
							.toString());

					updateStatus(100, "Upgrade firmware was completed");

				}  else {
					logger.error(LOGGER_OWNER,
							new StringBuilder(String.valueOf(host.getName()))
							.append(": firmware is not opened or invalid.").toString());
					
					updateStatus(100, "Error: firmware is not opened or invalid");
				}
				
			}

		});
		myThready.start();
	}

	@Override
	public void cancel() {
	}

	@Override
	public void tick() {
		// Step 1 is kept only while the sum stays under 99, so progress creeps from 0 to 98 and
		// holds there until the worker sets 100.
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
