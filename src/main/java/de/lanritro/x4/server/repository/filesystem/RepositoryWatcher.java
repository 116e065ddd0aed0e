/*
 * Registers the root and all folders below it, then a daemon thread takes each signalled key,
 * registers newly created folders and hands the events to the owning repository through the
 * registry. The watchService field is set in serverStarted before the thread starts and closed by
 * serverShutdown, which ends the loop. When the root is missing at start, the field stays null and
 * shutdown skips it.
 */
package de.lanritro.x4.server.repository.filesystem;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;
import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches every folder under the repository root with one WatchService, folders created later
 * included, and hands the events of each signalled folder to its repository as one
 * {@link FileSystemChangeEvent}. Runs on a daemon thread from serverStarted until serverShutdown;
 * without a root folder there is nothing to watch.
 */
public class RepositoryWatcher extends BootstrapListenerAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryWatcher.class);

  /**
   * Null when the root did not exist at start; shared with the watcher thread.
   */
  private WatchService watchService;

  @Override
  public void serverStarted() {
    Path root = RepositoryRegistry.getRoot();
    if (!Files.isDirectory(root)) {
      return;
    }
    try {
      watchService = root.getFileSystem().newWatchService();
    } catch (IOException e) {
      throw new RepositoryException(e.getMessage(), e);
    }
    // Registered before the thread starts, so changes made from this point on are queued for it.
    watchFolders(root);
    Thread thread = new Thread(() -> watch(root), "repository-watcher");
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public void serverShutdown() {
    try {
      if (watchService != null) {
        watchService.close();
      }
    } catch (IOException e) {
      LOGGER.warn(e.getMessage(), e);
    }
  }

  private void watch(Path root) {
    try {
      while (true) {
        WatchKey key = watchService.take();
        Path folder = (Path) key.watchable();
        List<WatchEvent<?>> events = key.pollEvents();
        try {
          // A WatchService does not watch subtrees, so each new folder must be registered itself,
          // with its own sub-folders.
          events.stream().filter(event -> event.kind() == ENTRY_CREATE)
              .map(event -> folder.resolve((Path) event.context()))
              .filter(Files::isDirectory)
              .forEach(created -> {
                watchFolders(created);
                // Files already inside a new project raise no events of their own, and the repository
                // folder's event links no project, so the new project is handed on to be rescanned
                if (root.equals(folder.getParent())) {
                  handOn(root, created, List.of());
                }
              });
          // The root's own events name repositories, which belong to no repository
          if (!folder.equals(root)) {
            handOn(root, folder, events);
          }
        } catch (RuntimeException e) {
          // Any failure of one key is only logged, so the loop goes on with the next key.
          LOGGER.error(e.getMessage(), e);
        }
        // Reset after every key, failed or not; without it the folder would report no further
        // events.
        key.reset();
      }
    } catch (InterruptedException | ClosedWatchServiceException e) {
      LOGGER.debug("The repository watcher has stopped.");
    }
  }

  private static void handOn(Path root, Path folder, List<WatchEvent<?>> events) {
    // The first name below the root is the repository: for root /r and folder /r/repo1/p/src this
    // gives repo1.
    String repository = root.relativize(folder).getName(0).toString();
    RepositoryRegistry.getInstance().getRepository(repository).onChange(new FileSystemChangeEvent(repository, folder, events));
  }

  /**
   * Registers the folder, then every sub-folder recursively, hidden ones included.
   */
  private void watchFolders(Path folder) {
    try {
      folder.register(watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
      try (Stream<Path> children = Files.list(folder)) {
        for (Path child : children.filter(Files::isDirectory).collect(Collectors.toList())) {
          watchFolders(child);
        }
      }
    } catch (IOException e) {
      throw new RepositoryException(e.getMessage(), e);
    }
  }
}
