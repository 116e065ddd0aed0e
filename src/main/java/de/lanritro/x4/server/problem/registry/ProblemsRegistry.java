/*
 * Stores validation problems twice, once by repository name and once by repository path, and
 * changes both indexes together under one read-write lock. It also tracks which repositories were
 * scanned. Getters return fresh sets made under the read lock, with problems from the projects in
 * x4InternalProjects left out, though those problems stay stored.
 */
package de.lanritro.x4.server.problem.registry;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import de.lanritro.x4.server.shared.problem.rest.beans.Problem;
import de.lanritro.x4.server.shared.problem.rest.beans.ProblemDescription;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

public class ProblemsRegistry {

  public static final ProblemsRegistry INSTANCE = new ProblemsRegistry();
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * ArrayListMultimap keeps duplicates, so registering the same problem twice stores it twice in
   * each index.
   */
  private Multimap<String, Problem> repositoryToProblems = ArrayListMultimap.create();
  private Multimap<RepositoryPath, Problem> repositoryPathToProblems = ArrayListMultimap.create();
  private Set<String> scannedRepositories = new HashSet<>();

  private Set<String> x4InternalProjects = Sets.newHashSet("X4Common");

  public void register(RepositoryPath path, Set<Problem> problems) {
    lock.writeLock().lock();
    try {
      // A problem set is appended without any duplicate check; an empty set adds nothing to either
      // index.
      repositoryToProblems.putAll(path.getRepository(), problems);

      // Both branches append: get returns a live view of the path's list, so addAll through it
      // changes the map just as putAll does.
      if (repositoryPathToProblems.containsKey(path))
        repositoryPathToProblems.get(path).addAll(problems);
      else
        repositoryPathToProblems.putAll(path, problems);
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void unregister(RepositoryPath path) {
    lock.writeLock().lock();
    try {
      Collection<Problem> problems = repositoryPathToProblems.removeAll(path);
      // Takes the repository from each problem's own path, not from the argument, and removes one
      // entry per removed problem.
      problems.forEach(p -> repositoryToProblems.remove(p.getPath().getRepository(), p));
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void clearProblems(String repository) {
    lock.writeLock().lock();
    try {
      // Drops every problem of the repository, then the whole path entry of each of those
      // problems. The scanned mark is cleared as well, so hasAlreadyBeenScanned returns false
      // until scannedRepository is called again.
      Collection<Problem> problems = repositoryToProblems.removeAll(repository);
      problems.forEach(p -> repositoryPathToProblems.removeAll(p.getPath()));
      scannedRepositories.remove(repository);
    } finally {
      lock.writeLock().unlock();
    }
  }

  public Set<Problem> getProblems(String repository) {
    lock.readLock().lock();
    try {
      // Copies into a HashSet, so equal problems stored more than once come back once.
      return Sets.newHashSet(filterX4InternalProblems(repositoryToProblems.get(repository)));
    } finally {
      lock.readLock().unlock();
    }
  }

  public Set<Problem> getProblems(RepositoryPath path) {
    lock.readLock().lock();
    try {
      return Sets.newHashSet(filterX4InternalProblems(repositoryPathToProblems.get(path)));
    } finally {
      lock.readLock().unlock();
    }
  }

  public Set<Problem> getProblemErrors(RepositoryPath path) {
    // Reads under the lock through getProblems, then keeps only the ERROR problems from the copy,
    // outside the lock.
    return getProblems(path).stream().filter(e -> e.getProblemDescription().getType() == ProblemDescription.Type.ERROR).collect(Collectors.toSet());
  }

  public void scannedRepository(String repository) {
    lock.writeLock().lock();
    try {
      scannedRepositories.add(repository);
    } finally {
      lock.writeLock().unlock();
    }
  }

  public boolean hasAlreadyBeenScanned(String repository) {
    lock.readLock().lock();
    try {
      return scannedRepositories.contains(repository);
    } finally {
      lock.readLock().unlock();
    }
  }

  public void unregisterProblems(RepositoryPath path, Set<Problem> problems) {
    lock.writeLock().lock();
    try {
      // Each occurrence removed from the path index is also removed once from the repository
      // index, so both views drop the problems. An unknown path removes nothing.
      problems.forEach(p -> {
        while (repositoryPathToProblems.remove(path, p)) {
          repositoryToProblems.remove(path.getRepository(), p);
        }
      });
    } finally {
      lock.writeLock().unlock();
    }
  }

  private Set<Problem> filterX4InternalProblems(Collection<Problem> problems) {
    return problems.stream().filter(this::isNotX4InternalProblem).collect(Collectors.toSet());
  }

  private boolean isNotX4InternalProblem(Problem problem) {
    // Decides by the project in the problem's own path, so a problem is hidden whatever key it was
    // looked up by.
    return !x4InternalProjects.contains(problem.getPath().getProject());
  }

}
