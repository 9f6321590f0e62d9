// Stand-in for a Modbus TCP device: j2mod's slave on loopback, unit 1, with 16 coils and holding registers that keep what is written,
// and the input registers and discrete inputs given on the command line. Arguments: port inputRegisters discreteInputs (5020 7,8,9 true,false).
package device;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;

public class ModbusDevice {

	public static void main(String[] args) throws ModbusException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
	}

	public static SimpleProcessImage start(int port, String inputRegisters, String discreteInputs) throws ModbusException {
		SimpleProcessImage image = new SimpleProcessImage(1);
		for (int i = 0; i < 16; i++) {
			image.addDigitalOut(new SimpleDigitalOut(false));
			image.addRegister(new SimpleRegister(0));
		}
		for (String value : inputRegisters.split(",")) {
			image.addInputRegister(new SimpleInputRegister(Integer.parseInt(value)));
		}
		for (String value : discreteInputs.split(",")) {
			image.addDigitalIn(new SimpleDigitalIn(Boolean.parseBoolean(value)));
		}
		ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
		slave.addProcessImage(1, image);
		slave.open();
		return image;
	}
}
