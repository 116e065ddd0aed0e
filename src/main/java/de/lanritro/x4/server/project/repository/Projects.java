/*
 * Asks the registry for the sorted repository names and each repository for its sorted projects,
 * so the list is ordered by repository, then project.
 */
package de.lanritro.x4.server.project.repository;

import java.util.List;
import java.util.stream.Collectors;

public final class Projects {

	private Projects() {
	}

	/**
	 * One explorer per project of every repository, read from disk at the call.
	 */
	public static List<InternalProjectExplorer> getProjects() {
		// A repository folder removed between listing and lookup makes getRepository throw
		// RepositoryException.
		RepositoryRegistry registry = RepositoryRegistry.getInstance();
		return registry.getRepositoryNames().stream()
				.map(registry::getRepository)
				.flatMap(repository -> repository.getProjects().stream())
				.map(InternalProjectExplorer::new)
				.collect(Collectors.toList());
	}
}
