/*
 * Sends a reboot request to one host on a background thread and reports progress and status to
 * registered observers. run() starts the worker, which publishes progress 0 before the request and
 * 100 with a success or error status after it. Meanwhile tick() adds JOB_SPEED to a simulated
 * value under the same lock and stops below 99. Every change reaches observers on the SWT UI
 * thread.
 */
package com.melmefen.jobs;

import com.melmefen.Activator;
import com.melmefen.ajax.AjaxReboot;
import com.melmefen.logger.DBLogger;
import com.melmefen.models.Host;
import com.melmefen.models.IHostJob;
import com.melmefen.models.IObserver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class HostJobReboot implements IHostJob {

	private final int JOB_SPEED = 2;
	private final String LOGGER_OWNER = "Reboot";

	private Host host;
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

	public HostJobReboot(Host host) {
		this.host = host;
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
				AjaxReboot reboot = new AjaxReboot(host);
				// Resetting to 0 here also discards any progress tick() added before the worker
				// thread got this far.
				updateStatus(0, "Sending of request");
				if (reboot.run()) {
					logger.info(LOGGER_OWNER, 
							new StringBuilder(String.valueOf(host.getName()))
							.append(": reboot is succeeded").toString());
					
					updateStatus(100, "Reboot succeeded");
				} else {
					logger.error(LOGGER_OWNER, 
							new StringBuilder(String.valueOf(host.getName()))
							.append(": reboot is failed. ")
							.append(reboot.getError()).toString());
					// Failure also sets progress to 100; only the status text and the log tell it
					// apart from success.
					updateStatus(100, "Error: reboot is failed");
				}
				notifyObservers();
			}
		});
		myThready.start();
	}

	@Override
	public void cancel() {
	}

	@Override
	public void tick() {
		// Step 2 is kept only while the sum stays under 99: 0, 2, ..., 98, then it holds. The
		// final 100 comes from the worker alone.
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
		// syncExec blocks the calling thread until the loop has run on the UI thread, so observer
		// callbacks may touch SWT widgets directly.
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
