/*
 * Hooks repository operations so that a model registry follows the files a subclass selects
 * through isFileTypeForRegistry. Writes, copies, imports and moves of such files are parsed with
 * the controller, registered or re-registered, and the content is handed back, possibly rewritten
 * with a new identifier. Deletes unregister the file. Paths of other types, or copies and moves
 * that are not between two selected types, fall through to the default RepositoryListenerAdapter
 * behaviour. The bootstrap callbacks attach the listener to RepositoryRegistry, run a full scan
 * once the license is loaded, and rescan a single project on update.
 */
package de.lanritro.x4.server.repository.registry;

import com.google.common.io.ByteStreams;

import de.lanritro.x4.server.bootstrap.BootstrapListener;
import de.lanritro.x4.server.project.repository.InputStreamProcessing;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.RepositoryListenerAdapter;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public abstract class FileRegistryRepositoryListener<M> extends RepositoryListenerAdapter implements BootstrapListener {

  protected final FileModelRegistry<M> registry;
  protected final FileModelController<M> controller;

  protected FileRegistryRepositoryListener(FileModelRegistry<M> registry, FileModelController<M> controller) {
    this.registry = registry;
    this.controller = controller;
  }

  @Override
  public InputStream beforeWrite(RepositoryPath path, boolean existingFile, InputStream inputStream) {
    // The stream is buffered because it is consumed twice: once to build the model and once as the
    // returned content.
    if (isFileTypeForRegistry(path)) {
      byte[] bytes = copyToByteArrayInputStream(inputStream);
      M model = controller.unmarshal(new ByteArrayInputStream(bytes));
      // A new file gets a fresh identifier, and its bytes are re-marshalled so the stored file
      // carries that identifier. An existing file is returned byte for byte.
      if (!existingFile) {
        model = controller.updateObjectIdentifier(path, model);
        bytes = copyToByteArrayInputStream(controller.marshal(model));
      } else {
        // An existing file keeps its identifier, so its old registration is replaced.
        registry.unregister(path);
      }

      // Registers the possibly updated model, so the registry sees the same identifier that ends
      // up on disk.
      registry.register(path, model);
      return new ByteArrayInputStream(bytes);
    }

    return super.beforeWrite(path, existingFile, inputStream);
  }

  @Override
  public InputStreamProcessing beforeCopy(RepositoryPath source, RepositoryPath target, InputStream inputStream) {
    // A copy always receives a new identifier, so the source and the copy never share one in the
    // registry. The incoming stream is closed here, and the returned stream is freshly marshalled.
    if (isFileTypeForRegistry(source) && isFileTypeForRegistry(target)) {
      try (InputStream closeInputStream = inputStream) {
        M model = controller.unmarshal(closeInputStream);
        model = controller.updateObjectIdentifier(target, model);
        registry.register(target, model);
        return InputStreamProcessing.newInputStream(controller.marshal(model));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    return super.beforeCopy(source, target, inputStream);
  }

  @Override
  public InputStreamProcessing beforeImport(RepositoryPath path, InputStream inputStream) {
    // Unlike a copy, an import keeps the identifier found in the file, and the content is
    // re-marshalled as it stands.
    if (isFileTypeForRegistry(path)) {
      try (InputStream closeInputStream = inputStream) {
        M model = controller.unmarshal(closeInputStream);
        registry.register(path, model);
        return InputStreamProcessing.newInputStream(controller.marshal(model));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    return super.beforeImport(path, inputStream);
  }

  @Override
  public InputStreamProcessing beforeMove(RepositoryPath source,
      RepositoryPath target,
      InputStream inputStream) {
    // A move keeps the original bytes and identifier. Only the registry key changes from the
    // source path to the target path.
    if (isFileTypeForRegistry(source) && isFileTypeForRegistry(target)) {
      byte[] bytes = copyToByteArrayInputStream(inputStream);
      M model = controller.unmarshal(new ByteArrayInputStream(bytes));
      // The identifier travels with the file.
      registry.unregister(source);
      registry.register(target, model);
      return InputStreamProcessing.newInputStream(new ByteArrayInputStream(bytes));
    }

    return super.beforeMove(source, target, inputStream);
  }

  @Override
  public void afterDelete(RepositoryPath path, Project project) {
    if (isFileTypeForRegistry(path)) {
      registry.unregister(path);
    }
  }

  @Override
  public void projectUpdated(Project project) {
    registry.scanAndRegister(project);
  }

  @Override
  public void serverStarted() {
    // The hooks above fire only after this registration with RepositoryRegistry.
    RepositoryRegistry.getInstance().addListener(this);
  }

  @Override
  public void licenseLoaded() {
    // A full scan of all projects runs once the license is loaded.
    registry.scanAndRegister();
  }

  @Override
  public void serverShutdown() {
  }

  protected abstract boolean isFileTypeForRegistry(RepositoryPath path);

  /**
   * Reads the whole stream into memory and closes it. An IOException is rethrown as an
   * UncheckedIOException.
   */
  protected final byte[] copyToByteArrayInputStream(InputStream inputStream) {
    try (InputStream closeInputStream = inputStream) {
      return ByteStreams.toByteArray(closeInputStream);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
  
  protected Repository getRepository(RepositoryPath path) {
    return RepositoryRegistry.getInstance().getRepository(path.getRepository());
  }

  /**
   * Resolves the repository named by the path, then the project named by the path within it.
   */
  protected Project getProject(RepositoryPath path) {
    return getRepository(path).getProject(path.getProject());
  }
}
