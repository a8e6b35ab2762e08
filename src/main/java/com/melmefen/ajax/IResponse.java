package com.melmefen.ajax;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 
 * Interface for response objects
 * 
 *
 */
public interface IResponse {

	/**
	 * Parse response to XMLResponse
	 * @param responseBody
	 * @throws Exception
	 */
	void parse(InputStream responseBody) throws Exception;

	/**
	 * Returns response objects
	 */
	ArrayList<IResponseObject> getResponseObjects();
}
