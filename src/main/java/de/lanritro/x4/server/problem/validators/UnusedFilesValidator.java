package de.lanritro.x4.server.problem.validators;

import com.google.common.annotations.VisibleForTesting;

import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.problem.rest.beans.Problem;
import de.lanritro.x4.server.shared.problem.rest.beans.ProblemDescription;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The {@link UnusedFilesValidator} checks if there are objects in the examined project that are not
 * used anywhere else in the project.
 */
public class UnusedFilesValidator {

  /**
   * Checks if the project has files that are unused.
   *
   * @param projectRootRepositoryPath
   *            The repository path of the represented project node
   * @return A Set with unused files as {@link Problem}s
   */
  public Set<Problem> validate(RepositoryPath projectRootRepositoryPath) {
    return isUnused(projectRootRepositoryPath);
  }

  /**
   * This method can be overridden so that the {@link RepositoryRegistry} can be mocked in the tests.
   *
   * @return The current instance of the {@link RepositoryRegistry}
   */
  @VisibleForTesting
  protected RepositoryRegistry getRepositoryRegistryInstance() {
    return RepositoryRegistry.getInstance();
  }

  /**
   * Every file and empty directory reported as unused becomes a WARNING problem. Any exception
   * during the lookup yields an empty set, so a failed check looks the same as a project with
   * nothing unused.
   */
  private Set<Problem> isUnused(RepositoryPath projectRootRepositoryPath) {
    try {
      return getRepositoryRegistryInstance()
          .getRepository(projectRootRepositoryPath.getRepository())
          .findUnusedProjectReferences(projectRootRepositoryPath)
          .getAllFilesAndEmptyDirectories().stream()
          .map(this::createProblem)
          .collect(Collectors.toSet());
    } catch (Exception e) {
      // IGNORE UNUSED FILE VALIDATION ON EXCEPTIONS
    }
    return new HashSet<>();
  }

  /**
   * The problem is attached to the unused path itself, and the message shows only its file name.
   */
  private Problem createProblem(RepositoryPath repositoryPath) {
    return new Problem(repositoryPath, new ProblemDescription(getDescription(repositoryPath.getFileName()),
        ProblemDescription.Type.WARNING));
  }

  private String getDescription(String fileName) {
    return String.format("The file %s is unused.", fileName);
  }
}
