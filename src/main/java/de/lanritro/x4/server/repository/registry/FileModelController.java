package de.lanritro.x4.server.repository.registry;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;

/**
 * A file controller that can serialize/deserialize files to/from a {@link FileModelRegistry}.
 * 
 * @param <M> the model of the file
 */
public interface FileModelController<M> {
  
  /**
   * Update the unique identifier of a file.
   * 
   * @param repositoryPath
   *          {@link RepositoryPath} of the file
   * @param model
   *          the model that will get a new identifier
   * @return data model instance that contains a new identifier
   */
  M updateObjectIdentifier(RepositoryPath repositoryPath, M model);

  /**
   * Reads the binary data of the file.
   * 
   * @param data
   *          stream of binary data
   * @return data model instance
   */
  M unmarshal(InputStream data);

  /**
   * Returns a stream for binary data of the model
   * 
   * @param model
   *          data model instance
   * @return stream of binary data
   */
  InputStream marshal(M model);
}
