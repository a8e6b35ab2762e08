package com.melmefen.jobs;

import com.melmefen.models.IHostJob;

import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Drives an IHostJob: an Eclipse Job ticks it once per second until it reports progress 100 or is
 * cancelled.
 */
public class HostJobController {
	private IHostJob hostJob;
	private Job job;

	public HostJobController( IHostJob hostJob ) {
		this.hostJob = hostJob;
	}

	public void run() {
		// The name is "Job" plus the host job name with no separator.
		job = new Job( new StringBuilder().append( "Job" ).append( this.hostJob.getName() ).toString() ){
			@Override
			protected IStatus run( IProgressMonitor monitor ) {
				// The first check comes after a one-second sleep, so hostJob.run() below has
				// already started. An interrupt or a cancel notifies the host job and ends with
				// CANCEL_STATUS.
				while ( ! monitor.isCanceled() ) {
					try {
						// wait 1 second
						TimeUnit.SECONDS.sleep( 1 );
						// are you canceled?
						if ( ! monitor.isCanceled() ) {
							// are you completed?
							if ( !HostJobController.this.isComplete() ) {
								// say via ticker that work is doing now
								HostJobController.this.hostJob.tick();
							} else {
								break;
							}
						}else{
							HostJobController.this.hostJob.cancel();
							return Status.CANCEL_STATUS;
						}
					} catch ( InterruptedException e1 ) {
						 e1.printStackTrace();
						 HostJobController.this.hostJob.cancel();
						 return Status.CANCEL_STATUS;
					}
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
		// Called after schedule(); the host job's own run method decides whether work moves to
		// another thread.
		hostJob.run();
	}

	/**
	 * Valid only after run(); before that, job is null.
	 */
	public void cancel(){
		job.cancel();
	}
	/**
	 * Get job name
	 *
	 * @return String
	 */
	public String getName() {
		return this.hostJob.getName();
	}

	/**
	 * Get job status
	 *
	 * @return String
	 */
	public String getStatus() {
		return this.hostJob.getStatus();
	}

	/**
	 * Get job progress
	 *
	 * @return int
	 */
	public int getProgress() {
		return this.hostJob.getProgress();
	}

	/**
	 * Is job complete
	 *
	 * @return boolean
	 */
	public boolean isComplete() {
		return this.hostJob.getProgress() >= 100;
	}
}
