/*
 * Bridges XML request documents to a Modbus TCP device through a Read and a Write operation. Each
 * operation opens a fresh client to the configured ip and port. It then walks every child element
 * of the Request root and closes the client in a finally block, even after a failure. Read adds a
 * Result element under each request, with one child per value returned. Write sends single
 * register or coil values and gathers rejected elements into a listErrors element. Every error
 * path calls setError on the Status saved by init, so init must run before either operation.
 */
package de.lanritro.integration.adapter.modbus;

import de.re.easymodbus.exceptions.ModbusException;
import de.re.easymodbus.modbusclient.ModbusClient;
import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Modbus TCP connector", category = "Internet of Things", description = "Connects to devices via modbus TCP protocol",
        configurationBeanClass = ModBusConnectorAdapter.ConfigurationBean.class, version = "1.0.0")

public class ModBusConnectorAdapter implements Adapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ModBusConnectorAdapter.class);
	private static final String REF_ATTRIBUTE = "@ref";
	private static final String COUNT_ATTRIBUTE = "@count";
	private static final String RESULT_ELEMENT = "Result";
	private static final String INPUT_REGISTERS = "InputRegisters";
	private static final String INPUT_REGISTER = "InputRegister";
	private static final String HOLDING_REGISTERS = "HoldingRegisters";
	private static final String HOLDING_REGISTER = "HoldingRegister";
	private static final String DISCRETES = "Discretes";
	private static final String DISCRETE = "Discrete";
	private static final String COILS = "Coils";
	private static final String COIL = "Coil";
	/**
	 * XPath that selects each direct child element of the Request root, where each child is one
	 * read or write request.
	 */
	private static final String ROOT_NODE = "Request/*";
	private static final String LIST_ERROR_NODE = "listErrors";
	private static final String DESCRIPTION_ATTRIBUTE = "description";
	private static final String DESCRIPTION_LIST_ERROR_NODE = "Wrong Input values for the elements of this list";
	/**
	 * Only plain decimal digits match, so anything with a sign or hex letters goes to base-16
	 * parsing in getAddressPosition.
	 */
	private static final Pattern REGEX_PATTERN_INTEGER = Pattern.compile("\\d+");


	/**
	 * Assigned only in init and stays null until then.
	 */
	private Status status;
	private final ConfigurationBean config = new ConfigurationBean();

	/**
	 * Connection settings handed out by getConfigurationBean, and connectClient reads ip and port
	 * straight from these fields on every call.
	 */
	public static class ConfigurationBean {
		@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Ip", description = "Server IP")
		private String ip = "";

		@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "Port", description = "Server Port")
		private int port;

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}
	}


	@AdapterOperation(name = "Read")
	public X4Document doRead(X4Document input) {
		ModbusClient modbusClient = null;

		try {
			Document doc = input.getAsDocument();

			modbusClient = connectClient();
			readModBusData(modbusClient, doc);

			return X4DocumentFactory.createX4Document(doc);
		} catch (Exception e) {
			return getErrorDocument(e.toString());
		} finally {
			try {
				disconnetModBus(modbusClient);
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}


	/**
	 * A bad value does not stop the loop; such elements are gathered and returned after
	 * disconnect. A connection or protocol exception returns an error document with only the
	 * exception message, and with no errors the unchanged input is returned.
	 */
	@AdapterOperation(name = "Write")
	public X4Document doWrite(X4Document input) {
		ModbusClient modbusClient = null;
		Element responseElementErrors = null;

		try {
			Document doc = input.getAsDocument();

			modbusClient = connectClient();
			responseElementErrors = writeModBusData(modbusClient, responseElementErrors, doc);
		} catch (Exception e) {
			return getErrorDocument(e.getMessage());
		} finally {
			try {
				disconnetModBus(modbusClient);
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}

		if (responseElementErrors != null) {
			return getListErrorsDocument(responseElementErrors);
		}

		return input;
	}


	/**
	 * The null check covers the case where connectClient threw before a client was assigned.
	 */
	private void disconnetModBus(ModbusClient modbusClient) throws IOException {
		if (modbusClient != null) {
			modbusClient.Disconnect();
		}
	}


	private void readModBusData(ModbusClient modbusClient, Document doc) throws ModbusException, IOException {
		@SuppressWarnings("unchecked")
		List<Element> inputs = ((List<Object>) doc.selectNodes(ROOT_NODE)).stream().map(Element.class::cast).collect(Collectors.toList());

		for (Element req : inputs) {
			// For example, a @ref of "100" is read as decimal 100, while "1A" is read as hex 26.
			int ref = getAddressPosition(req.selectSingleNode(REF_ATTRIBUTE).getText());
			int count = Integer.parseInt(req.selectSingleNode(COUNT_ATTRIBUTE).getText());

			// Result is appended before reading, so a request whose name matches no case in
			// manageInputElements still gets an empty Result.
			Element resElem = req.addElement(RESULT_ELEMENT);

			manageInputElements(modbusClient, req, ref, count, resElem);
		}
	}


	private Element writeModBusData(ModbusClient modbusClient, Element responseElementErrors, Document doc) throws ModbusException, IOException {
		@SuppressWarnings("unchecked")
		List<Element> inputs = ((List<Object>) doc.selectNodes(ROOT_NODE)).stream().map(Element.class::cast).collect(Collectors.toList());

		// Only HoldingRegister and Coil elements are written. Other names are skipped, but their
		// @ref is still parsed and can still be reported as an error.
		for (Element req : inputs) {
			try {
				int ref = getAddressPosition(req.selectSingleNode(REF_ATTRIBUTE).getText());

				if (HOLDING_REGISTER.equals(req.getName())) {
					// Text such as "abc" throws NumberFormatException, which is caught below so
					// that only this element is recorded as an error.
					modbusClient.WriteSingleRegister(ref, Integer.parseInt(req.getText()));
				} else if (COIL.equals(req.getName())) {
					// The check is needed because Boolean.parseBoolean alone would turn any text
					// other than "true" into false.
					if (isValidValueForCoil(req)) {
						modbusClient.WriteSingleCoil(ref, Boolean.parseBoolean(req.getText()));
					} else {
						responseElementErrors = addErrorElementToList(responseElementErrors, req);
					}
				}
			} catch (NumberFormatException ex) {
				// This also catches a @ref that is neither decimal nor hex, such as "xyz", because
				// the base-16 parse throws the same exception.
				responseElementErrors = addErrorElementToList(responseElementErrors, req);

			}

		}

		return responseElementErrors;
	}


	private boolean isValidValueForCoil(Element req) {
		return Boolean.FALSE.toString().equalsIgnoreCase(req.getText()) || Boolean.TRUE.toString().equalsIgnoreCase(req.getText());
	}


	private X4Document getListErrorsDocument(Element responseElementErrors) {
		status.setError();
		// The collected error list becomes the root element of a new document.
		return X4DocumentFactory.createX4Document(DocumentFactory.getInstance().createDocument(responseElementErrors));
	}


	// decimal addresses are parsed as such, anything else as hexadecimal
	private int getAddressPosition(String inputRef) {
		return isIntegerNumber(inputRef) ? Integer.parseInt(inputRef) : Integer.parseInt(inputRef, 16);
	}


	private Element addErrorElementToList(Element responseElementErrors, Element req) {
		if (responseElementErrors == null) {
			// The list is created lazily on the first error, so a null return from writeModBusData
			// means every element was accepted.
			responseElementErrors = DocumentFactory.getInstance().createElement(LIST_ERROR_NODE).addAttribute(DESCRIPTION_ATTRIBUTE,
				DESCRIPTION_LIST_ERROR_NODE);
		}

		// A copy is added because req still belongs to the input document, and a dom4j element can
		// have only one parent.
		responseElementErrors.add(req.createCopy());

		return responseElementErrors;
	}


	private X4Document getErrorDocument(String message) {
		LOGGER.error(message);
		status.setError();
		return X4DocumentFactory.createX4Document(message, StandardCharsets.UTF_8.name(), null);
	}


	private ModbusClient connectClient() throws IOException {
		// A new client is made for each operation and none is kept between calls, so configuration
		// changes apply from the next operation.
		ModbusClient modbusClient = new ModbusClient(config.ip, config.port);
		modbusClient.Connect();
		return modbusClient;
	}


	private void manageInputElements(ModbusClient modbusClient, Element req, int ref, int count, Element resElem) throws ModbusException, IOException {
		// Requests use the plural names, while result children use the singular names.
		switch (req.getName()) {
			case INPUT_REGISTERS:
				int[] inputRegisters = modbusClient.ReadInputRegisters(ref, count);
				createElementResponse(resElem, inputRegisters, INPUT_REGISTER);

				break;

			case HOLDING_REGISTERS:
				int[] holdingRegisters = modbusClient.ReadHoldingRegisters(ref, count);
				createElementResponse(resElem, holdingRegisters, HOLDING_REGISTER);
				break;

			case DISCRETES:
				boolean[] discreteRegisters = modbusClient.ReadDiscreteInputs(ref, count);
				createElementResponse(resElem, discreteRegisters, DISCRETE);
				break;

			case COILS:
				boolean[] coilsRegisters = modbusClient.ReadCoils(ref, count);
				createElementResponse(resElem, coilsRegisters, COIL);
				break;
		}
	}


	/**
	 * Boolean values are written as the text "true" or "false".
	 */
	private void createElementResponse(Element resElem, boolean[] registers, String node) {
		for (int i = 0; i < registers.length; i++) {
			boolean reg = registers[i];
			createRefElement(resElem, node, i, String.valueOf(reg));
		}
	}


	private void createElementResponse(Element resElem, int[] registers, String node) {
		for (int i = 0; i < registers.length; i++) {
			int reg = registers[i];
			createRefElement(resElem, node, i, String.valueOf(reg));
		}
	}


	private void createRefElement(Element resElem, String node, int i, String reg) {
		Element r = resElem.addElement(node).addText(reg);
		r.addAttribute("ref", String.valueOf(i));
	}


	private boolean isIntegerNumber(String input) {
		return REGEX_PATTERN_INTEGER.matcher(input).matches();
	}


	/**
	 * Clients are closed at the end of each operation, so no connection outlives a call.
	 */
	@Override
	public void cleanup() throws AdapterException {
		// nothing to do!
	}

	@Override
	public Object getConfigurationBean() {
		return this.config;
	}

	/**
	 * actionId is not used; only status is kept.
	 */
	@Override
	public void init(Status status, long actionId) throws AdapterException {
		this.status = status;
	}

}
