/*
 * Owns one ClassGraph ScanResult handed out by ClassPathScan, exposes it for queries and releases
 * it on close.
 */
package de.lanritro.x4.shared.classscanner;

import io.github.classgraph.ScanResult;

/**
 * The result of one class path scan; closing it frees the scan's resources.
 */
public class ClassPathScanRequest implements AutoCloseable {

	private final ScanResult scanResult;

	/**
	 * Package-private, so only ClassPathScan creates instances.
	 */
	ClassPathScanRequest(ScanResult scanResult) {
		this.scanResult = scanResult;
	}

	public ScanResult getScanResult() {
		return scanResult;
	}

	@Override
	public void close() {
		scanResult.close();
	}
}
