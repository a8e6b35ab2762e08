/*
 * Asks one host to save its configuration to flash on a background thread, publishing progress and
 * status to registered observers. The worker sets progress to 0 before the request and to 100
 * after it, and the status text carries success or failure. Meanwhile tick() fills the gap by
 * adding JOB_SPEED under the object's lock, stopping short of 99. updateStatus and tick share that
 * lock, and notifications go to observers on the SWT UI thread.
 */
package com.melmefen.jobs;

import com.melmefen.Activator;
import com.melmefen.ajax.AjaxSaveToFlash;
import com.melmefen.logger.DBLogger;
import com.melmefen.models.Host;
import com.melmefen.models.IHostJob;
import com.melmefen.models.IObserver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class HostJobSaveToFlash implements IHostJob {

	/**
	 * Progress points added per tick; with 3 the bar reaches its cap of 96 after 32 ticks.
	 */
	private final int JOB_SPEED = 3;
	private final String LOGGER_OWNER = "Save to Flash";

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

	public HostJobSaveToFlash(Host host) {
		this.host = host;
		observers = new ArrayList<IObserver>();
		logger = Activator.getDbLogger();
	}

	/**
	 * Builds, for example, "Save to Flash for 'gw1'" from the host's current name, so renaming the
	 * host changes the label.
	 */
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
				AjaxSaveToFlash saveToFlash = new AjaxSaveToFlash(host);
				updateStatus(0, "Sending of request");
				// The request's boolean result picks the branch; on failure its getError() text
				// goes only into the log, not into the status.
				if (saveToFlash.run()) {
					logger.info(LOGGER_OWNER, 
							new StringBuilder(String.valueOf(host.getName()))
							.append(": save configuration to flash is succeeded").toString());
					
					updateStatus(100, "Save configuration to flash is succeeded");
				} else {
					logger.error(LOGGER_OWNER, 
							new StringBuilder(String.valueOf(host.getName()))
							.append(": save parameters to flash is failed. ")
							.append(saveToFlash.getError()).toString());
					updateStatus(100, "Error:  save configuration to flash is failed");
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
		// Step 3 is kept only while the sum stays under 99: 0, 3, ..., 96, then 99 is refused and
		// progress holds at 96 until the worker sets 100.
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
