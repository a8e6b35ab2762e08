package com.melmefen.models;

/**
 * Object that tells its observers about its changes.
 */
public interface IObservable {

	void addObserver(IObserver o);

	void removeObserver(IObserver o);

	void notifyObservers();
}
