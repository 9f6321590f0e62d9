// Replacement for EasyModbus's exception: what the Modbus TCP device refuses.
package de.re.easymodbus.exceptions;

public class ModbusException extends Exception {

	public ModbusException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
