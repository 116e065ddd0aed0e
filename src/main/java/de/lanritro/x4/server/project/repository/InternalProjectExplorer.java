/*
 * Wraps one Project; its constructor is package-private, so only this package, as Projects does,
 * creates explorers.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.shared.project.beans.Project;

/**
 * Gives access to one project of a repository.
 */
public class InternalProjectExplorer {

	private final Project project;

	InternalProjectExplorer(Project project) {
		this.project = project;
	}

	public Project getProject() {
		return project;
	}
}
