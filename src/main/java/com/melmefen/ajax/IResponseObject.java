package com.melmefen.ajax;

/**
 * Interface for response object
 * 
 *
 */
public interface IResponseObject {

	/**
	 * Return string representation of response object
	 */
	@Override
	public String toString();

}
