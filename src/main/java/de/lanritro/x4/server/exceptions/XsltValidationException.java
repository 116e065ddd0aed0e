/*
 * Carries a TransformerException cause plus a list of further TransformerException details; the
 * constructor copies the given list's elements, so later changes to that list do not show, and
 * getDetails hands back a read-only view.
 */
package de.lanritro.x4.server.exceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.TransformerException;

public class XsltValidationException extends XsltException {
	private static final long serialVersionUID = -8910047726496236369L;

	private final List<TransformerException> details = new ArrayList<>();

	public XsltValidationException() {
	}

	public XsltValidationException(String message, TransformerException cause) {
		super(message, cause);
	}

	public XsltValidationException(String message, TransformerException cause, List<TransformerException> details) {
		super(message, cause);
		this.details.addAll(details);
	}

	public List<TransformerException> getDetails() {
		return Collections.unmodifiableList(details);
	}

	@Override
	public synchronized TransformerException getCause() {
		// Narrows the cause type for callers; a null cause from the no-argument constructor passes
		// through the cast as null.
		return (TransformerException) super.getCause();
	}

}
