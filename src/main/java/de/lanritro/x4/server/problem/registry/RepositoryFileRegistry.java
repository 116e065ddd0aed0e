/*
 * Base for registries that index repository paths by repository name. Subclasses choose which
 * paths count and attach their own per-path data through two hooks, which run inside this class's
 * write lock. scanAndRegister walks every project listed by Projects, and listeners call register
 * or unregister as files change.
 */
package de.lanritro.x4.server.problem.registry;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import de.lanritro.x4.server.project.repository.InternalProjectExplorer;
import de.lanritro.x4.server.project.repository.Projects;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Collection;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class RepositoryFileRegistry {

  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private Multimap<String, RepositoryPath> repositoryToRepositoryPath = ArrayListMultimap.create();

  public void scanAndRegister() {
    Projects.getProjects().stream()
        .map(InternalProjectExplorer::getProject)
        .forEach(this::scanAndRegister);
  }

  /**
   * Nothing checks for paths already present, so scanning a project twice lists its paths twice.
   */
  public void scanAndRegister(Project project) {
    project.getAllFilesAndEmptyDirectories().stream()
        .filter(this::isFileFromType)
        .forEach(this::register);
  }

  public void register(RepositoryPath path) {
    lock.writeLock().lock();
    try {
      // Guava's get returns a live view, so adding through it stores the path under the repository
      // key. The path is added before the hook runs, so if the hook throws, the path stays listed
      // and the lock is still released in finally.
      repositoryToRepositoryPath.get(path.getRepository()).add(path);
      registerMetaInformations(path);
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void unregister(RepositoryPath path) {
    lock.writeLock().lock();
    try {
      // Removes every occurrence, so a path registered twice is no longer listed.
      repositoryToRepositoryPath.get(path.getRepository()).removeIf(path::equals);
      unregisterMetaInformations(path);
    } finally {
      lock.writeLock().unlock();
    }
  }

  public Collection<RepositoryPath> getRepositoryPaths(String repository) {
    lock.readLock().lock();
    try {
      // Returns a read-only copy made under the lock, so callers can iterate it while other
      // threads register or unregister paths.
      return ImmutableList.copyOf(repositoryToRepositoryPath.get(repository));
    } finally {
      lock.readLock().unlock();
    }
  }

  protected abstract boolean isFileFromType(RepositoryPath path);

  protected abstract void registerMetaInformations(RepositoryPath path);

  protected abstract void unregisterMetaInformations(RepositoryPath path);

}
