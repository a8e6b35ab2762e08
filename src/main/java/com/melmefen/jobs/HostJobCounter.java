/*
 * Host job that does no background work and whose progress moves only through tick calls, one step
 * per call, up to 100. The observer passed to the constructor is registered at once. Every tick
 * notifies observers on the SWT UI thread.
 */
package com.melmefen.jobs;

import com.melmefen.models.IHostJob;
import com.melmefen.models.IObservable;
import com.melmefen.models.IObserver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class HostJobCounter implements IHostJob, IObservable {
	private final String STATUS_DEFAULT = "Starting";
	private String name;
	private String status;
	private int progress;
	
	public HostJobCounter( String name, IObserver observer ) {
		this.name = name;
		observers = new ArrayList<IObserver>();
		addObserver( observer );
	}
	
	@Override
	public String getName(){
		return this.name;
	}
	
	@Override
	public String getStatus(){
		return this.status;
	}
	
	@Override
	public int getProgress(){
		return this.progress;
	}
	
	@Override
	public void run(){
		// status stays null until run is called, and run does not reset progress.
		this.status = HostJobCounter.this.STATUS_DEFAULT;
	}

	@Override
	public void cancel() {
	}
	
	/**
	 * Progress stops at 100. The tick that reaches 100 also sets status to "Ready", since the
	 * controller ticks no more once progress is 100.
	 */
	@Override
	public void tick() {
		int progress = this.progress;
		// For example, at 99 the increment gives 100, so status becomes "Ready" and progress is
		// clamped to 100.
		if ( ++progress >= 100 ){
			this.status = "Ready";
			this.progress = 100;
		}else{
			this.progress = progress;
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
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				for ( IObserver observer : observers ) {
					observer.update();
				}
			}
		});
	}
}
