/*
 * Keeps AdapterFileRegistry in step with the repositories. At server start it subscribes to
 * repository events, after the license loads it scans all projects once, and after that it
 * registers new adapter files, unregisters deleted ones and moves registrations when an adapter
 * file is moved. It sets up nothing at shutdown.
 */
package de.lanritro.x4.server.problem.repositorylistener;

import de.lanritro.x4.server.bootstrap.BootstrapListener;
import de.lanritro.x4.server.problem.registry.AdapterFileRegistry;
import de.lanritro.x4.server.project.repository.RepositoryListenerAdapter;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

public class AdapterFileRepositoryListener extends RepositoryListenerAdapter implements BootstrapListener {

  @Override
  public void serverStarted() {
    RepositoryRegistry.getInstance().addListener(this);
  }

  @Override
  public void licenseLoaded() {
    AdapterFileRegistry.INSTANCE.scanAndRegister();
  }

  @Override
  public void serverShutdown() {
  }

  @Override
  public void afterWrite(RepositoryPath path, boolean existingFile) {
    // Only new files are registered; writing over an existing adapter keeps the value stored
    // earlier.
    if (isAdapterFile(path) && !existingFile) {
      AdapterFileRegistry.INSTANCE.register(path);
    }
  }

  @Override
  public void afterDelete(RepositoryPath path, Project project) {
    if (isAdapterFile(path)) {
      AdapterFileRegistry.INSTANCE.unregister(path);
    }
  }

  @Override
  public void afterMove(RepositoryPath source, RepositoryPath target) {
    // A move where either side is not an adapter changes nothing. The target is registered before
    // the source is removed.
    if (isAdapterFile(source) && isAdapterFile(target)) {
      AdapterFileRegistry.INSTANCE.register(target);
      AdapterFileRegistry.INSTANCE.unregister(source);
    }
  }

  protected boolean isAdapterFile(RepositoryPath path) {
    return path.getFileType().isAdapter();
  }

}
