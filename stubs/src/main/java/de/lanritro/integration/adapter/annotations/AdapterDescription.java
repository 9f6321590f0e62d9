// Stand-in for the integration server's adapter API: describes an adapter.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterDescription {

	String displayName();

	String category();

	String description();

	Class<?> configurationBeanClass();

	String version();
}
