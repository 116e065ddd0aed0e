/*
 * Static helper that turns a slash-separated path string into its list of non-empty segments; it
 * is never instantiated.
 */
package de.lanritro.x4.server.shared.project.beans;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class PathSegments {

	private PathSegments() {
	}

	/**
	 * Splits a path on "/"; empty segments, from leading, trailing or doubled slashes, are dropped.
	 */
	public static List<String> toPathSegments(String path) {
		// "/a//b/" splits into "", "a", "", "b", and the filter leaves [a, b]; an empty string
		// gives an empty list.
		return Arrays.stream(path.split("/")).filter(segment -> !segment.isEmpty()).collect(Collectors.toList());
	}
}
