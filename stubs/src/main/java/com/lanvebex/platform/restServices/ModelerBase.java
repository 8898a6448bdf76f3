// Stand-in for the platform: the base of the JAX-RS applications that publish REST services.
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.core.Application;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ModelerBase extends Application {

	/** The service classes this application publishes. */
	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses() {
		return new LinkedHashSet<>(List.of(getServices()));
	}
}
