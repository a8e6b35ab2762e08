package com.melmefen.ajax;

import com.melmefen.models.Host;
import com.melmefen.net.HttpProvider;

/**
 * AJAX. Sending command REBOOT
 * 
 *
 */
public class AjaxReboot {

	/**
	 * Waits a fixed 30 s first, then retries the login every 5 s. Each try spends 5000 ms of the
	 * 120000 ms budget.
	 */
	private final int		TYPICAL_WAITING_MS	= 30000;
	private final int		TRY_PERIOD_MS		= 5000;
	private final int		WAIT_MAX_MS			= 120000;

	private Host			host;
	private String			error;

	public AjaxReboot(Host host) {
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

		// Command reboot
		request = new PostStringRequest(new StringBuilder().append("querytype=reboot&k=").append(sessKey).toString());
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
			if (!this.error.equals("no error")) {
				return false;
			}
		}

		// Wait for reboot
		try {
			// Polling starts only after the typical reboot time has passed.
			Thread.sleep(TYPICAL_WAITING_MS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		int waitRest = WAIT_MAX_MS;

		// The device counts as back once a fresh login returns a user element. Replies of any
		// other kind keep the loop polling, and use the budget too.
		while (waitRest > 0) {
			request = new PostStringRequest(new StringBuilder().append("querytype=auth&name=")
					.append(this.host.getUserName()).append("&h=").append(this.host.getUserPasswordHash()).toString());
			response = new XMLResponse();

			try {
				http.post(request, response);
				resp = (XMLResponseObject) response.getResponseObjects().get(0);

				nm = resp.getName();

				if (nm.equals("user")) {
					return true;
				}
			} catch (Exception e) {
				System.out.print(".");
				// The message of the last failure is left in error for getError.
				this.error = new StringBuilder().append("Error connection: ").append(e.getMessage())
						.toString();
			}

			try {
				Thread.sleep(TRY_PERIOD_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Each try costs 5000 ms, so 24 tries end the wait.
			waitRest -= TRY_PERIOD_MS;
		}

		return false;
	}

	public String getError() {
		return error;
	}

}
