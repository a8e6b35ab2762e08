/*
 * Sends a version query to one host on a background thread and reports its progress and status to
 * registered observers. run() starts the worker, which sets progress to 0 and later to 100 through
 * updateStatus. In between, each tick() adds JOB_SPEED to a simulated progress value but stops
 * below 99. Both paths write progress under the object's monitor, and every change reaches
 * observers on the SWT UI thread. On success the host record is also written back through the
 * hosts table.
 */
package com.melmefen.jobs;

import com.melmefen.Activator;
import com.melmefen.ajax.AjaxGetVersion;
import com.melmefen.db.DBTableHosts;
import com.melmefen.logger.DBLogger;
import com.melmefen.models.Host;
import com.melmefen.models.IHostJob;
import com.melmefen.models.IObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class HostJobGetInfo implements IHostJob {

	private final int JOB_SPEED = 43;
	/**
	 * Serves both as the source tag of every log entry and as the prefix of getName(), so changing
	 * it changes both.
	 */
	private final String LOGGER_OWNER = "Get info";

	private Host host;
	private DBTableHosts tblHosts;
	private String status;
	private int progress = 0;
	private List<IObserver> observers;
	private DBLogger logger;

	/**
	 * Progress and status are set together under the lock so a concurrent tick() cannot slip
	 * between them. Observers are notified after the lock is released, so the monitor isn't held
	 * while syncExec waits on the UI thread.
	 */
	private void updateStatus(int progress, String status) {
		synchronized (this) {
			this.progress = progress;
			this.status = status;
		}
		notifyObservers();
	}

	public HostJobGetInfo(Host host, DBTableHosts tblHosts) {
		this.host = host;
		this.tblHosts = tblHosts;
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

	/**
	 * Returns at once; the request, the logging and the final status all happen on the new thread.
	 */
	@Override
	public void run() {
		Thread myThready = new Thread(new Runnable() {
			@Override
			public void run() {
				AjaxGetVersion getVersion = new AjaxGetVersion(host);
				updateStatus(0, "Sending of request");
				if (getVersion.run()) {
					
					logger.info(LOGGER_OWNER, 
							new StringBuilder(String.valueOf(host.getName()))
							.append(": getting info succeeded - '")
							.append(host.getVersion()).append("'").toString());
					
					updateStatus(100, new StringBuilder("Getting info succeeded: '")
							.append(host.getVersion()).append("'").toString());
					try {
						// A failed database write is only logged; status and progress keep the
						// success values already published.
						tblHosts.update(host);
					} catch (SQLException e) {
						logger.error(LOGGER_OWNER, new StringBuilder("Update host info is failed: ")
								.append(e.getMessage()).toString());
					}
				} else {
					logger.error(LOGGER_OWNER, 
							new StringBuilder("Getting info about the host is failed: ")
							.append(getVersion.getError()).toString());
					updateStatus(100, "Error: getting info about the host is failed");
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
		// Step 43 is kept only while the sum stays under 99: 0, 43, 86, then it holds at 86. Only
		// the worker sets 100, which later ticks never change.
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
