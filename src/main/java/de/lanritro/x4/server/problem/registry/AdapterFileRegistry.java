/*
 * Keeps, for each adapter file, the value of the "code" attribute on the root element of its XML.
 * The base registry decides which paths count through isFileFromType and calls the two hooks while
 * it holds its write lock, so the map fills as adapter paths are registered and empties as they
 * are unregistered. getAdapterClass returns null for any path that was never registered.
 */
package de.lanritro.x4.server.problem.registry;

import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AdapterFileRegistry extends RepositoryFileRegistry {

  public static final AdapterFileRegistry INSTANCE = new AdapterFileRegistry();
  private Map<RepositoryPath, String> adapterFilePathToAdapterClass = new HashMap<>();
  private XmlTools xmlTools = new XmlTools();

  private AdapterFileRegistry() {
  }

  @Override
  protected boolean isFileFromType(RepositoryPath path) {
    return path.getFileType().isAdapter();
  }

  @Override
  protected void registerMetaInformations(RepositoryPath path) {
    adapterFilePathToAdapterClass.put(path, extractAdapterClass(path));
  }

  @Override
  protected void unregisterMetaInformations(RepositoryPath path) {
    adapterFilePathToAdapterClass.remove(path);
  }

  public String getAdapterClass(RepositoryPath path) {
    return adapterFilePathToAdapterClass.get(path);
  }

  /**
   * Opens the file through the repository that owns the path, parses it as XML and reads the root
   * attribute. Any read or parse error is rethrown as a RepositoryException, so registering an
   * unreadable adapter file fails.
   */
  public String extractAdapterClass(RepositoryPath path) {
    try {
      try (InputStream inputStream = RepositoryRegistry.getInstance().getRepository(path.getRepository()).read(path)) {
        return xmlTools.readFrom(inputStream).getDocumentElement().getAttribute("code");
      }
    } catch (Exception e) {
      throw new RepositoryException(e.getMessage(), e);
    }
  }
}
