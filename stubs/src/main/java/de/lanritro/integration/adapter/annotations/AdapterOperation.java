// Stand-in for the integration server's adapter API: marks an operation the server can call by name.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterOperation {

	String name();
}
