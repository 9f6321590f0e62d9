// Stand-in for the integration server's adapter API: marks a configuration bean field the server sets by displayName.
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterParameter {

	AdapterParameterDataType dataType();

	String displayName();

	String description();
}
