/*
 * Keeps ProcessRegistry in step with process files. The same singleton serves as both registry and
 * controller for the base listener. Project updates and server start trigger a debounced rescan of
 * all projects, not a per-project rescan.
 */
package de.lanritro.x4.server.repository.process;

import de.lanritro.x4.server.bootstrap.BootstrapListener;
import de.lanritro.x4.server.repository.registry.FileRegistryRepositoryListener;
import de.lanritro.x4.server.repository.registry.ProcessRegistry;
import de.lanritro.x4.server.shared.algorithms.DebounceExecutor;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.time.Duration;

import org.w3c.dom.Document;

public class ProcessRepositoryListener extends FileRegistryRepositoryListener<Document> implements BootstrapListener {

  /**
   * Calls to debouncedExecute are funnelled into the all-projects scanAndRegister, with a 250 ms
   * and a 1 s duration.
   */
  private final DebounceExecutor debounceExecutor = new DebounceExecutor(ProcessRegistry.INSTANCE::scanAndRegister, Duration.ofMillis(250), Duration.ofSeconds(1));

  public ProcessRepositoryListener() {
    super(ProcessRegistry.INSTANCE, ProcessRegistry.INSTANCE);
  }

  @Override
  public void projectUpdated(Project project) {
    // The project argument is ignored, and any update triggers the full rescan.
    debounceExecutor.debouncedExecute();
  }

  @Override
  public void serverStarted() {
    // The superclass call registers this listener with RepositoryRegistry. Without it, the write,
    // copy, move and delete hooks would never fire.
    super.serverStarted();
    debounceExecutor.debouncedExecute();
  }
  
  @Override
  protected boolean isFileTypeForRegistry(RepositoryPath path) {
    return path.getFileType().isProcess();
  }
}
