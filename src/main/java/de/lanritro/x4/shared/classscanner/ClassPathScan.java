/*
 * Singleton entry point for ClassGraph scans limited to the de.lanritro package tree; each call
 * runs a new scan whose result can be closed with try-with-resources.
 */
package de.lanritro.x4.shared.classscanner;

import io.github.classgraph.ClassGraph;

/**
 * Scans the class path for the classes of the de.lanritro packages.
 */
public enum ClassPathScan {
	INSTANCE;

	private static final String SCANNED_PACKAGE = "de.lanritro";

	/**
	 * The result holds class information, including generic type signatures; the caller closes it.
	 */
	public ClassPathScanRequest doClassPathScan() {
		return new ClassPathScanRequest(new ClassGraph().enableClassInfo().acceptPackages(SCANNED_PACKAGE).scan());
	}
}
