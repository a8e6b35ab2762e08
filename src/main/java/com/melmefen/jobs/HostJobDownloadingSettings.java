/*
 * Downloads a host's settings template and unpacks it into the given Settings object, reporting
 * progress to observers. run starts a worker thread that clears the settings and downloads the
 * file. It then hands import, host binding and unpacking to the SWT UI thread through syncExec.
 * Success and every failure both end with progress set to 100, which lets HostJobController's
 * isComplete stop its tick loop. Meanwhile tick raises progress by six per call but never past 96.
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

/**
 * Job for downloading host settings.tpl
 */
public class HostJobDownloadingSettings implements IHostJob {
	/**
	 * From 0, 16 ticks give 96. The next sum of 102 is not below 99, so ticks stay at 96 until the
	 * worker sets 100.
	 */
	private final int JOB_SPEED = 6;

	private final String LOGGER_OWNER = "Downloading settings";
	/**
	 * The same relative path is passed to http.download and later to importFile.
	 */
	private final String SETTINGS_FILENAME = "./etc/settings.tpl";

	private Host host;
	private Settings settings;
	private String status;
	private int progress = 0;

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
	public HostJobDownloadingSettings( Host host , Settings settings ) {
		this.host = host;
		this.settings = settings;
		this.observers = new ArrayList<IObserver>();
		this.logger = Activator.getDbLogger();
	}

    @Override
	public String getName() {
		StringBuilder sb = new StringBuilder();
		sb.append( HostJobDownloadingSettings.this.LOGGER_OWNER );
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
				// download settings.tpl
				updateStatus( 0, "Downloading settings from host" );
				HttpProvider http = new HttpProvider( HostJobDownloadingSettings.this.host );
				try {
					// The settings are cleared before the download starts, so they stay empty when
					// the download fails.
					HostJobDownloadingSettings.this.settings.clean();
					http.download( HostJobDownloadingSettings.this.SETTINGS_FILENAME );
				} catch ( IOException e ) {
					HostJobDownloadingSettings.this.logger.error( HostJobDownloadingSettings.
							this.LOGGER_OWNER, "Download settings error: " + e.getMessage() );
					// Setting 100 on error ends the controller's ticking. The return skips the
					// unpack step.
					updateStatus( 100,"Download settings error: " + e.getMessage() );
					return;
				}
				// The worker thread waits here while import and unpack run on the UI thread.
				Display.getDefault().syncExec( new Runnable() {
					@Override
					public void run() {
						// unpack settings.tpl
						try {
							HostJobDownloadingSettings.this.settings.
									importFile( HostJobDownloadingSettings.
											this.SETTINGS_FILENAME );
							// The host is attached after the import and before unpack runs.
							HostJobDownloadingSettings.this.settings.setHost( HostJobDownloadingSettings.this.host );
							HostJobDownloadingSettings.this.settings.unpack();
							// This runs on the UI thread, where SWT runs the nested syncExec in
							// notifyObservers immediately.
							updateStatus( 100,"Settings template was downloaded" );
							HostJobDownloadingSettings.this.logger.info( HostJobDownloadingSettings.
									this.LOGGER_OWNER, "Settings template was downloaded from Host:\""
											+ HostJobDownloadingSettings.this.host.getName()
											+ "\"; Address:\"" + HostJobDownloadingSettings.
											this.host.getIPv4() + "\"; Version:\"" +
											HostJobDownloadingSettings.this.host.getVersion() + "\";");
						} catch ( Exception e ) {
							// Any exception from import, setHost or unpack is logged, and its
							// message becomes the final status at 100.
							HostJobDownloadingSettings.this.logger.error( HostJobDownloadingSettings.
									this.LOGGER_OWNER, "Unpack settings error: " + e.getMessage() );
							updateStatus( 100,"Unpack settings error: " + e.getMessage() );
						}
					}
				});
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
			// The lock keeps the worker's updateStatus from landing between the read and the write
			// of progress.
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
