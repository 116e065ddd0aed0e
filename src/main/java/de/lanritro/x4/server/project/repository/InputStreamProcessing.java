/*
 * Carries the stream one copy, move or import hook hands on; Repository takes getInputStream from
 * each result and gives it to the next hook.
 */
package de.lanritro.x4.server.project.repository;

import java.io.InputStream;

/**
 * What a listener's before... hook of a copy, move or import hands on: the stream that is written
 * to the target.
 */
public final class InputStreamProcessing {

	private final InputStream inputStream;

	/**
	 * Private, so the static factory is the only way to create one.
	 */
	private InputStreamProcessing(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public static InputStreamProcessing newInputStream(InputStream inputStream) {
		return new InputStreamProcessing(inputStream);
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
