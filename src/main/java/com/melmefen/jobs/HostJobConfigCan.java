/*
 * Configures the host's two CAN interfaces, can0 and then can1, through AjaxConfigCan requests on
 * a background thread and reports progress to observers. The worker sets progress to 0 at the
 * start, 50 after can0 and 100 after can1. A controller calling tick moves progress up by one per
 * call but never past 98, so only the worker can reach 100. updateStatus and tick take this
 * object's lock around progress changes, and every change is passed to observers on the SWT UI
 * thread.
 */
package com.melmefen.jobs;

import com.melmefen.Activator;
import com.melmefen.ajax.AjaxConfigCan;
import com.melmefen.logger.DBLogger;
import com.melmefen.models.Host;
import com.melmefen.models.IHostJob;
import com.melmefen.models.IObserver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Job for configurating CAN on Host
 */
public class HostJobConfigCan implements IHostJob {
	/**
	 * Progress step per tick: starting from 0 it takes 98 ticks to reach the cap of 98.
	 */
	private final int JOB_SPEED = 1;

	private Host host;
	private String status;
	private int progress = 0;

	private final String LOGGER_OWNER = "Configurating CAN";
	private DBLogger logger;

	/**
	 * Update host job status
	 * @param progress int
	 * @param status String
	 */
	private void updateStatus(int progress, String status ){
		synchronized (this) {
			this.progress = progress;
			this.status = status;
		}
		notifyObservers();
	}

	/**
	 *
	 * @param host Host
	 */
	public HostJobConfigCan( Host host ) {
		this.host = host;
		this.observers = new ArrayList<IObserver>();
		this.logger = Activator.getDbLogger();
	}

    @Override
	public String getName() {
		StringBuilder sb = new StringBuilder();
		sb.append( HostJobConfigCan.this.LOGGER_OWNER );
		sb.append( " for '" );
		sb.append( host.getName() );
		sb.append( "'" );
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
		Thread myThready = new Thread( new Runnable() {
			public void run() {

				AjaxConfigCan configCan = new AjaxConfigCan( host, "can0" );
				updateStatus( 0, "Sending of request to CAN0 configuration" );
				// On failure, the text from getError appears only in the log entry, not in the
				// status.
				if ( configCan.run() ) {
					logger.info( LOGGER_OWNER,
							host.getName() + ": Configurating CAN0 is succeeded" );
					updateStatus( 50, "Configurating CAN0 is succeeded" );
				} else {
					logger.error( LOGGER_OWNER,
							host.getName() + ": Configurating CAN0 is failed. " +
									configCan.getError() );
					updateStatus( 50, "Error: configurating CAN0 is failed" );
				}
				notifyObservers();

				// can1 is tried whatever the can0 result was. The final status text depends only
				// on can1, so a can0 failure shows up only in the log and the 50 status.
				configCan = new AjaxConfigCan( host, "can1" );
				if ( configCan.run() ) {
					logger.info( LOGGER_OWNER,
							host.getName() + ": Configurating CAN1 is succeeded" );
					updateStatus( 100, "Configurating CAN is succeeded" );
				} else {
					logger.error( LOGGER_OWNER,
							host.getName() + ": Configurating CAN1 is failed. " +
									configCan.getError() );
					updateStatus( 100, "Error: configurating CAN is failed" );
				}
				notifyObservers();

			}
		} );
		myThready.start();
	}

	@Override
	public void cancel() {

	}

	@Override
	public void tick() {
		// The worker's final 100 can't land between this read and write.
		synchronized (this) {
			int progress = this.progress + JOB_SPEED;
			// For example, at 97 the tick stores 98. At 98 the sum of 99 is rejected, so progress
			// waits for the worker's 100.
			if ( progress < 99 ) {
				this.progress = progress;
			}
		}
		notifyObservers();
	}

	// implements observable pattern

	private List<IObserver> observers;

	@Override
	public void addObserver( IObserver o ) {
		observers.add( o );
	}

	@Override
	public void removeObserver( IObserver o ) {
		observers.remove( o );
	}

	@Override
	public void notifyObservers() {
		// syncExec makes the calling thread wait until every observer has run on the UI thread.
		Display.getDefault().syncExec( new Runnable() {
			@Override
			public void run() {
				for ( IObserver observer : observers ) {
					observer.update();
				}
			}
		} );
	}
}
