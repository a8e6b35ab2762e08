package com.melmefen.ajax;

import com.melmefen.models.Host;
import com.melmefen.net.HttpProvider;

/**
 * AJAX. Switches CAN interface to config mode and waits for normal mode
 * 
 *
 */
public class AjaxConfigCan {

	/**
	 * Polls every 5000 ms within a 300000 ms budget, which allows at most 60 status requests.
	 */
	private final int		TRY_PERIOD_MS	= 5000;
	private final int		WAIT_MAX_MS		= 300000;											//5 min

	private Host			host;
	private String			error;
	private String			ifCanName;

	public AjaxConfigCan(Host host, String ifCanName) {
		this.host = host;
		this.ifCanName = ifCanName;
	}

	public boolean run() {
		String sessKey = null;

		// Authorization
		HttpProvider http = new HttpProvider(this.host);

		// Each run logs in afresh. The session key "k" from the user reply is sent with every
		// later query.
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

		// Sending config command
		request = new PostStringRequest(new StringBuilder().append("querytype=ctlcan&k=")
				.append(sessKey).append("&mode=config&if=").append(this.ifCanName).toString());
		response = new XMLResponse();

		try {
			http.post(request, response);
		} catch (Exception e) {
			this.error = new StringBuilder().append("Error connection: ").append(e.getMessage())
					.toString();
			return false;
		}

		resp = (XMLResponseObject) response.getResponseObjects().get(0);
		nm = resp.getName();

		if (nm.equals("error")) {
			this.error = resp.getAttribute("type");
			// An error element whose type is "no error" counts as success, so the flow continues.
			if (!this.error.equals("no error")) {
				return false;
			}
		}

		// Waith mode "normal"
		int waitRest = WAIT_MAX_MS;

		// Returns true as soon as the interface reports mode "normal". Any other mode waits
		// another period and costs 5000 ms of the budget; an interrupt ends the wait.
		while (waitRest > 0) {

			request = new PostStringRequest(new StringBuilder().append("querytype=getcan&k=")
					.append(sessKey).append("&if=").append(this.ifCanName).toString());
			response = new XMLResponse();

			try {
				http.post(request, response);

			} catch (Exception e) {
				this.error = new StringBuilder().append("Error connection: ")
						.append(e.getMessage()).toString();
				return false;
			}

			resp = (XMLResponseObject) response.getResponseObjects().get(0);

			nm = resp.getName();
			if (nm.equals("error")) {
				this.error = resp.getAttribute("type");
				return false;
			} else if (nm.equals("can")) {
				String mode = resp.getAttribute("mode");

				if (mode.equals("normal")) {
					return true;
				}
			}

			try {
				Thread.sleep(TRY_PERIOD_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				this.error = "Waiting for normal mode was interrupted";
				return false;
			}
			waitRest -= TRY_PERIOD_MS;
		}

		// Running out of the wait budget is a failure: the interface never returned to normal mode.
		this.error = "Interface did not return to normal mode";
		return false;
	}

	public String getError() {
		return error;
	}
}
