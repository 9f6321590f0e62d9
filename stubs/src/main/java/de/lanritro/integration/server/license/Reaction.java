// Stand-in for the integration server's licence check: Log logs the violation and goes on.
package de.lanritro.integration.server.license;

public enum Reaction {
	Log
}
