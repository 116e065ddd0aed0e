/*
 * Defines the three calls that Bootstrap makes on every listener it creates, in this order over
 * the whole list.
 */
package de.lanritro.x4.server.bootstrap;

/**
 * Found on the class path and called by {@link Bootstrap}: serverStarted on every listener, then
 * licenseLoaded on every listener, and serverShutdown when the web app stops. An implementation
 * needs to be public, not abstract, with a public no-argument constructor.
 */
public interface BootstrapListener {

	void serverStarted();

	void licenseLoaded();

	void serverShutdown();
}
