/*
 * Supplies the path itself as the model, for validators that need only the path; the read function
 * is never called, so no file is opened.
 */
package de.lanritro.x4.server.problem;

import de.lanritro.x4.server.shared.problem.validators.interfaces.ModelProvider;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;
import java.util.function.Function;

public class RepositoryPathModelProvider implements ModelProvider<RepositoryPath> {

	@Override
	public RepositoryPath create(RepositoryPath repositoryPath, Function<RepositoryPath, InputStream> readMethod) {
		return repositoryPath;
	}

}
