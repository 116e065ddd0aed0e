package de.lanritro.x4.server.repository.registry;

import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Optional;

/**
 * Caches one model per RepositoryPath. Registering a path that is already present replaces its
 * entry.
 */
public interface FileModelRegistry<M> {

  /**
   * Scans all repositories and registers all objects in the registry.
   */
  void scanAndRegister();

  /**
   * Scans the given {@link Project} and registers all of its objects in the registry.
   */
  void scanAndRegister(Project project);

  /**
   * Register or update an object in a repository.
   * 
   * @param repositoryPath
   *          The {@link RepositoryPath} of the object
   * @param object 
   *          The object to register
   */
  void register(RepositoryPath repositoryPath, M object);

  /**
   * Unregisters the object with the given {@link RepositoryPath}
   */
  void unregister(RepositoryPath repositoryPath);
  
  /**
   * Returns the object with the given {@link RepositoryPath}, if available.
   */
  Optional<M> get(RepositoryPath repositoryPath);
  
}
