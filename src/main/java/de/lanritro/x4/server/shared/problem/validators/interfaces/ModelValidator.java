package de.lanritro.x4.server.shared.problem.validators.interfaces;

import de.lanritro.x4.server.shared.problem.rest.beans.ProblemDescription;
import de.lanritro.x4.server.shared.project.beans.FileType;

import java.util.Set;

/**
 * Checks the model of type M of one file. The implementations are found by class path scan; the
 * type argument M selects the {@link ModelProvider} that builds the model.
 */
public interface ModelValidator<M> {

  /**
   * Returns the problems found in the model; an empty set if there are none.
   */
  Set<ProblemDescription> validate(M objectToValidate);

  /**
   * Whether files of this type are checked by this validator.
   */
  boolean handlesFileType(FileType fileType);

}
