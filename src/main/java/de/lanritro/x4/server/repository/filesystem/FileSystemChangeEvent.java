/*
 * Carries one batch of file-system watch events: the repository name, the watched path and the
 * list of WatchEvent entries. All three are set once in the constructor. The list is stored and
 * returned exactly as it was passed in.
 */
package de.lanritro.x4.server.repository.filesystem;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.List;

public class FileSystemChangeEvent {
  
  private final String repository;
  private final Path watchable;
  private final List<WatchEvent<?>> events; 

  public FileSystemChangeEvent(String repository, Path watchable, List<WatchEvent<?>> events) {
    this.repository = repository;
    this.watchable = watchable;
    this.events = events;
  }

  public String getRepository() {
    return repository;
  }
  
  public Path getWatchable() {
    return watchable;
  }
  
  public List<WatchEvent<?>> getEvents() {
    return events;
  }
}
