/*
 * Callback through which a FileSystemChangeEvent is delivered to onChange.
 */
package de.lanritro.x4.server.repository.filesystem;

public interface FileSystemChangeListener {
  
  void onChange(FileSystemChangeEvent event);
}
