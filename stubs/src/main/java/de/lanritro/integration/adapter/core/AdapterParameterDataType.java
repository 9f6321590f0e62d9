// Stand-in for the integration server's adapter API: the types of a setting.
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
	STRING, INTEGER
}
