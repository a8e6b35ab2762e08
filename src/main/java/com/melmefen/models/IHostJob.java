package com.melmefen.models;

/**
 * Job on a host, driven by HostJobController: run starts it, tick is called once per second until
 * the progress reaches 100.
 */
public interface IHostJob extends IObservable {

	String getName();

	String getStatus();

	int getProgress();

	void run();

	void cancel();

	void tick();
}
