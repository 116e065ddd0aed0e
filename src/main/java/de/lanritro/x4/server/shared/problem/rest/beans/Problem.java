/*
 * Pairs a path with a finding; equals and hashCode use the same two fields, so they agree when
 * problems are put in a HashSet.
 */
package de.lanritro.x4.server.shared.problem.rest.beans;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Objects;

/**
 * A {@link ProblemDescription} together with the repository path it is reported on. Compared by
 * value, since problems are collected in sets.
 */
public class Problem {

  private final RepositoryPath path;

  private final ProblemDescription problemDescription;

  public Problem(RepositoryPath path, ProblemDescription problemDescription) {
    this.path = path;
    this.problemDescription = problemDescription;
  }

  public RepositoryPath getPath() {
    return path;
  }

  public ProblemDescription getProblemDescription() {
    return problemDescription;
  }

  @Override
  public int hashCode() {
    // Objects.hash allows null fields, as Objects.equals does below.
    return Objects.hash(path, problemDescription);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The exact class must match, so a subclass instance never equals a Problem.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Problem other = (Problem) obj;
    // Path equality is decided by RepositoryPath's own equals.
    return Objects.equals(path, other.path) && Objects.equals(problemDescription, other.problemDescription);
  }
}
