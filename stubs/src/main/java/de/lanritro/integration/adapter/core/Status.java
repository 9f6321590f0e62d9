// Stand-in for the integration server's adapter API: the status of one run, which an adapter may set to error.
package de.lanritro.integration.adapter.core;

public class Status {

	private boolean error;

	public void setError() {
		error = true;
	}

	public boolean isError() {
		return error;
	}
}
