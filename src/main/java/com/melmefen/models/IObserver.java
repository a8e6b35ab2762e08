package com.melmefen.models;

/**
 * Observer of an IObservable: update is called when the observed object changes.
 */
public interface IObserver {

	void update();
}
