package de.lanritro.x4.server.shared.problem.validators.interfaces;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

/**
 * A {@link ModelValidator} whose model is the repository path of the file itself.
 */
public interface RepositoryPathBasedValidator extends ModelValidator<RepositoryPath> {

}
