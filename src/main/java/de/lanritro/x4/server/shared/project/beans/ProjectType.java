/*
 * The kinds a project can have: a standard project or a web app project.
 */
package de.lanritro.x4.server.shared.project.beans;

public enum ProjectType {
	STANDARD, WEBAPP
}
