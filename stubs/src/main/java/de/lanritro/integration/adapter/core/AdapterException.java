// Stand-in for the integration server's adapter API.
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {
}
