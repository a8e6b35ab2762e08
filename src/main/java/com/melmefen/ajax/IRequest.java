package com.melmefen.ajax;

/**
 * Interface for requests.
 * 
 *
 */
public interface IRequest {
}
