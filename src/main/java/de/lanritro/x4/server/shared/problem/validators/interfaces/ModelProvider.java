package de.lanritro.x4.server.shared.problem.validators.interfaces;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;
import java.util.function.Function;

/**
 * Builds the model of type M that {@link ModelValidator}s of the same model type check. The
 * implementations are found by class path scan; the type argument M selects the validators they
 * serve.
 */
public interface ModelProvider<M> {

  /**
   * Creates the model of the file at repositoryPath, reading its content through readMethod if it
   * needs it.
   */
  M create(RepositoryPath repositoryPath, Function<RepositoryPath, InputStream> readMethod);

}
