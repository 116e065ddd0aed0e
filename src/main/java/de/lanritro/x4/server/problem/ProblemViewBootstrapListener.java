/*
 * When the server starts, builds a validator for each known repository and queues its webapp
 * files.
 */
package de.lanritro.x4.server.problem;

import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;

public class ProblemViewBootstrapListener extends BootstrapListenerAdapter {

	@Override
	public void serverStarted() {
		RepositoryValidatorRegistry.INSTANCE.scanAndRegister();
	}

}
