/*
 * Lets a subclass override only the calls it needs; being abstract, it is never itself created by
 * Bootstrap.
 */
package de.lanritro.x4.server.bootstrap;

/**
 * A {@link BootstrapListener} doing nothing, for listeners that need only some of the calls.
 */
public abstract class BootstrapListenerAdapter implements BootstrapListener {

	@Override
	public void serverStarted() {
	}

	@Override
	public void licenseLoaded() {
	}

	@Override
	public void serverShutdown() {
	}
}
