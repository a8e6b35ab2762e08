/*
 * Asks a device to write its configuration to flash. It logs in with the host's user name and
 * password hash to get session key k, sends savetoflash with that key, then blocks the calling
 * thread for a fixed time before reporting success. Connection failures and error replies return
 * false with a message for getError.
 */
package com.melmefen.ajax;

import com.melmefen.models.Host;
import com.melmefen.net.HttpProvider;

/**
 * AJAX. Writting configuration to flash
 * 
 *
 */
public class AjaxSaveToFlash {

	/**
	 * Fixed pause in milliseconds, 30 s, after the command is accepted.
	 */
	private final int		TYPICAL_WAITING_MS	= 30000;
	private Host			host;
	private String			error;

	public AjaxSaveToFlash(Host host) {
		this.host = host;
	}

	public boolean run() {

		String sessKey = null;

		// Authorization
		HttpProvider http = new HttpProvider(this.host);

		IRequest request = new PostStringRequest(new StringBuilder().append("querytype=auth&name=")
				.append(this.host.getUserName()).append("&h=").append(this.host.getUserPasswordHash()).toString());
		IResponse response = new XMLResponse();

		XMLResponseObject resp;
		try {
			http.post(request, response);

		} catch (Exception e) {
			this.error = new StringBuilder().append("Error connection: ").append(e.getMessage())
					.toString();
			return false;
		}

		resp = (XMLResponseObject) response.getResponseObjects().get(0);
		String nm = resp.getName();
		if (nm.equals("error")) {
			this.error = resp.getAttribute("type");
			return false;
		} else if (nm.equals("user")) {
			sessKey = resp.getAttribute("k");
		}

		// Sending command savetoflash
		request = new PostStringRequest(new StringBuilder().append("querytype=savetoflash&k=").append(sessKey).toString());
		response = new XMLResponse();
		try {
			http.post(request, response);

		} catch (Exception e) {
			this.error = new StringBuilder().append("Error connection: ").append(e.getMessage())
					.toString();
			return false;
		}

		resp = (XMLResponseObject) response.getResponseObjects().get(0);
		String respName = resp.getName();
		if (respName.equals("error")) {
			this.error = resp.getAttribute("type");
			// An error element whose type is no error counts as success, though that text still
			// stays in error.
			if (!this.error.equals("no error")) {
				return false;
			}
		}

		// Wait for writting to flash
		try {
			// There is no status polling; the thread just sleeps, and an interruption is printed
			// and ignored, so run still returns true.
			Thread.sleep(TYPICAL_WAITING_MS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return true;
	}

	public String getError() {
		return error;
	}

}
