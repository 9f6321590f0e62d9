// Replacement for EasyModbus's Modbus TCP client: the calls the adapter makes, handed on to j2mod's Modbus TCP master (unit 1).
package de.re.easymodbus.modbusclient;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;
import de.re.easymodbus.exceptions.ModbusException;

import java.io.IOException;
import java.util.Arrays;

public class ModbusClient {

	private final ModbusTCPMaster master;

	private interface Call<T> {
		T run() throws com.ghgande.j2mod.modbus.ModbusException;
	}

	public ModbusClient(String ip, int port) {
		master = new ModbusTCPMaster(ip, port);
	}

	public void Connect() throws IOException {
		try {
			master.connect();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void Disconnect() {
		master.disconnect();
	}

	public int[] ReadInputRegisters(int start, int count) throws ModbusException {
		return values(call(() -> master.readInputRegisters(start, count)));
	}

	public int[] ReadHoldingRegisters(int start, int count) throws ModbusException {
		return values(call(() -> master.readMultipleRegisters(start, count)));
	}

	public boolean[] ReadDiscreteInputs(int start, int count) throws ModbusException {
		return bits(call(() -> master.readInputDiscretes(start, count)), count);
	}

	public boolean[] ReadCoils(int start, int count) throws ModbusException {
		return bits(call(() -> master.readCoils(start, count)), count);
	}

	public void WriteSingleRegister(int address, int value) throws ModbusException {
		call(() -> master.writeSingleRegister(address, new SimpleRegister(value)));
	}

	public void WriteSingleCoil(int address, boolean value) throws ModbusException {
		call(() -> master.writeCoil(address, value));
	}

	private static <T> T call(Call<T> call) throws ModbusException {
		try {
			return call.run();
		} catch (com.ghgande.j2mod.modbus.ModbusException e) {
			throw new ModbusException(e);
		}
	}

	private static int[] values(InputRegister[] registers) {
		return Arrays.stream(registers).mapToInt(InputRegister::getValue).toArray();
	}

	private static boolean[] bits(BitVector vector, int count) {
		boolean[] bits = new boolean[count];
		for (int i = 0; i < count; i++) {
			bits[i] = vector.getBit(i);
		}
		return bits;
	}
}
