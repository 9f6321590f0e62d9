// Stand-in for the integration server: loads an adapter, applies its licence check, sets its settings and runs one operation.
// Arguments: adapterClass operation requestFile Setting=value... (Ip=127.0.0.1 Port=5020)
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server {

	private static final Logger LOGGER = LoggerFactory.getLogger(Server.class);

	public static void main(String[] args) throws Exception {
		Adapter adapter = load(args[0], Arrays.copyOfRange(args, 3, args.length));
		Status status = new Status();
		adapter.init(status, 1);
		for (Method method : adapter.getClass().getMethods()) {
			AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
			if (operation != null && operation.name().equals(args[1])) {
				String request = Files.readString(Path.of(args[2]));
				System.out.println(method.invoke(adapter, X4DocumentFactory.createX4Document(request, StandardCharsets.UTF_8.name(), null)));
			}
		}
		adapter.cleanup();
		System.exit(status.isError() ? 1 : 0);
	}

	public static Adapter load(String className, String... settings) throws ReflectiveOperationException {
		Class<?> adapterClass = Class.forName(className);
		AdapterDescription description = adapterClass.getAnnotation(AdapterDescription.class);
		LOGGER.info("Loading {} {}", description.displayName(), description.version());
		RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
		if (license != null) {
			// there is no licence server here: every check is refused, and the adapter's reaction applies
			LOGGER.warn("No licence for {}: violation, reaction {}", description.displayName(), license.violationReaction());
		}
		Adapter adapter = (Adapter) adapterClass.getConstructor().newInstance();
		Object bean = adapter.getConfigurationBean();
		for (String setting : settings) {
			String[] pair = setting.split("=", 2);
			for (Field field : bean.getClass().getDeclaredFields()) {
				AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
				if (parameter != null && parameter.displayName().equals(pair[0])) {
					field.setAccessible(true);
					field.set(bean, parameter.dataType() == AdapterParameterDataType.INTEGER ? Integer.valueOf(pair[1]) : pair[1]);
				}
			}
		}
		return adapter;
	}
}
