/*
 * Reports a file type that differs from what was required; EnumSet.of merges the first and further
 * expected types, so repeats appear once and print in enum declaration order.
 */
package de.lanritro.x4.server.exceptions;

import de.lanritro.x4.server.shared.project.beans.FileType;

import java.util.EnumSet;

public class UnexpectedFileTypeException extends XsltException {
	private static final long serialVersionUID = -7782703834884362398L;

	public UnexpectedFileTypeException(FileType actual, FileType expected, FileType... otherExpected) {
		super("The file type \"" + EnumSet.of(expected, otherExpected) + "\" was expected but got \"" + actual.name() + "\".");
	}
}
