// Stand-in for the integration server's licence check: an adapter that needs a licence, and what the server does without one.
package de.lanritro.integration.server.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresLicense {

	Reaction violationReaction();
}
