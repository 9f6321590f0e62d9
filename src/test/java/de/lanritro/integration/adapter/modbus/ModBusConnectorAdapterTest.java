/*
 * Tests ModBusConnectorAdapter against a j2mod Modbus slave that is started once on loopback,
 * using Request XML documents for reads and writes. Each test loads the adapter through
 * Server.load with Ip and Port settings and then calls init. All tests share the static device,
 * but the write tests touch registers and coils 2 to 7 while the read test uses 10 to 13, so their
 * outcomes do not depend on test order.
 */
package de.lanritro.integration.adapter.modbus;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.Server;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import device.ModbusDevice;

import java.net.ServerSocket;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ModBusConnectorAdapterTest {

	private static int port;
	private static SimpleProcessImage device;
	/**
	 * JUnit creates a new test instance for each test, so every test starts with a Status whose
	 * error flag is false.
	 */
	private final Status status = new Status();

	@BeforeClass
	public static void startDevice() throws Exception {
		// The port was free at the moment it was probed; the tests that expect no listener reuse
		// freePort for the same reason.
		port = freePort();
		device = ModbusDevice.start(port, "7,8,9", "true,false");
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private ModBusConnectorAdapter adapter(int port) throws Exception {
		ModBusConnectorAdapter adapter = (ModBusConnectorAdapter) Server.load(ModBusConnectorAdapter.class.getName(), "Ip=127.0.0.1", "Port=" + port);
		adapter.init(status, 1);
		return adapter;
	}

	private static X4Document request(String elements) {
		return X4DocumentFactory.createX4Document("<Request>" + elements + "</Request>", "UTF-8", null);
	}

	@Test
	public void readsEachKindIntoResult() throws Exception {
		// The expected text implies that ref "A" addresses register 10, so the holding read of
		// registers 10 and 11 yields "50".
		device.getRegister(10).setValue(5);
		device.getDigitalOut(13).set(true);

		Element answer = adapter(port).doRead(request("<InputRegisters ref=\"0\" count=\"3\"/><HoldingRegisters ref=\"A\" count=\"2\"/>"
				+ "<Discretes ref=\"0\" count=\"2\"/><Coils ref=\"12\" count=\"2\"/>")).getAsDocument().getRootElement();

		assertEquals("78950truefalsefalsetrue", answer.getStringValue());
	}

	@Test
	public void writesRegisterAndCoil() throws Exception {
		X4Document input = request("<HoldingRegister ref=\"2\">42</HoldingRegister><Coil ref=\"3\">TRUE</Coil>");

		// A write with no errors answers with the very same input document.
		assertSame(input, adapter(port).doWrite(input));
		assertFalse(status.isError());
		assertEquals(42, device.getRegister(2).getValue());
		assertTrue(device.getDigitalOut(3).isSet());
	}

	@Test
	public void writeListsWrongValuesAndWritesTheRest() throws Exception {
		// Register text "x" and coil text "1" are rejected, giving listErrors "x1", while "9" and
		// "true" are still written.
		Element errors = adapter(port).doWrite(request("<HoldingRegister ref=\"4\">x</HoldingRegister><Coil ref=\"5\">1</Coil>"
				+ "<HoldingRegister ref=\"6\">9</HoldingRegister><Coil ref=\"7\">true</Coil>")).getAsDocument().getRootElement();

		assertEquals("listErrors", errors.getName());
		assertEquals("x1", errors.getStringValue());
		assertTrue(status.isError());
		assertEquals(9, device.getRegister(6).getValue());
		assertTrue(device.getDigitalOut(7).isSet());
	}

	@Test
	public void readAnswersErrorWhenNoDeviceListens() throws Exception {
		// With no listener, the answer is the IOException text that the client's Connect wraps
		// around the ConnectException.
		String read = adapter(freePort()).doRead(request("<Coils ref=\"0\" count=\"1\"/>")).toString();
		assertTrue(read, read.startsWith("java.io.IOException: java.net.ConnectException"));
		assertTrue(status.isError());
	}

	@Test
	public void writeAnswersErrorWhenNoDeviceListens() throws Exception {
		String write = adapter(freePort()).doWrite(request("<Coil ref=\"0\">true</Coil>")).toString();
		assertTrue(write, write.contains("ConnectException"));
		assertTrue(status.isError());
	}
}
