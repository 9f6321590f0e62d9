// Stand-in for the integration server's adapter API: what the server calls on an adapter.
package de.lanritro.integration.adapter.core;

public interface Adapter {

	void init(Status status, long actionId) throws AdapterException;

	Object getConfigurationBean();

	void cleanup() throws AdapterException;
}
