/*
 * Finds the listener classes once, creates all of them before calling any, then runs two passes
 * over the same list and keeps it for the shutdown call. The list field is the only state, filled
 * in contextInitialized and read again in contextDestroyed.
 */
package de.lanritro.x4.server.bootstrap;

import de.lanritro.x4.shared.classscanner.ClassPathScan;
import de.lanritro.x4.shared.classscanner.ClassPathScanRequest;

import io.github.classgraph.ClassInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the program with the web app: creates every public, non-abstract {@link BootstrapListener}
 * found on the class path, calls serverStarted on each, then licenseLoaded on each; serverShutdown
 * when the web app stops. A listener that throws is logged and the others are still called.
 */
public class Bootstrap implements ServletContextListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(Bootstrap.class);

	/**
	 * Filled once in contextInitialized; contextDestroyed walks the same list in the same order.
	 */
	private final List<BootstrapListener> listeners = new ArrayList<>();

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		// The scan result is closed when this block ends, which is after every listener has been
		// created and before any of them is called.
		try (ClassPathScanRequest scanRequest = ClassPathScan.INSTANCE.doClassPathScan()) {
			for (ClassInfo classInfo : scanRequest.getScanResult().getClassesImplementing(BootstrapListener.class.getName())) {
				if (classInfo.isPublic() && !classInfo.isAbstract()) {
					// A listener that cannot be created throws IllegalStateException here; it is
					// not caught, so no listener is started at all.
					listeners.add(createListener(classInfo));
				}
			}
		}
		for (BootstrapListener listener : listeners) {
			LOGGER.info("Starting bootstrap listener {}", listener.getClass().getName());
			call(listener, BootstrapListener::serverStarted);
		}
		// Runs only after every serverStarted call has returned, so licenseLoaded never overlaps
		// the start of another listener.
		listeners.forEach(listener -> call(listener, BootstrapListener::licenseLoaded));
	}

	private static void call(BootstrapListener listener, Consumer<BootstrapListener> step) {
		// Only RuntimeException is caught and logged; an Error thrown by a listener still ends the
		// whole start-up.
		try {
			step.accept(listener);
		} catch (RuntimeException e) {
			LOGGER.error("The bootstrap listener " + listener.getClass().getName() + " has failed.", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// These calls are made directly, not through call.
		listeners.forEach(BootstrapListener::serverShutdown);
	}

	private BootstrapListener createListener(ClassInfo classInfo) {
		try {
			return (BootstrapListener) classInfo.loadClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("The bootstrap listener " + classInfo.getName() + " cannot be created.", e);
		}
	}
}
