/*
 * Repository calls each callback on every registered listener in list order.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;

/**
 * Hears the operations of every repository once added to the {@link RepositoryRegistry}. Every
 * callback does nothing; the before... hooks pass the stream on unchanged. A before... hook may
 * return another stream, which is then written, or throw, which aborts the operation.
 */
public abstract class RepositoryListenerAdapter {

	/**
	 * existingFile tells whether the target existed before the write began; unlike the other
	 * before hooks, this one returns the stream itself.
	 */
	public InputStream beforeWrite(RepositoryPath path, boolean existingFile, InputStream inputStream) {
		return inputStream;
	}

	public void afterWrite(RepositoryPath path, boolean existingFile) {
	}

	public InputStreamProcessing beforeCopy(RepositoryPath source, RepositoryPath target, InputStream inputStream) {
		return InputStreamProcessing.newInputStream(inputStream);
	}

	public void afterCopy(RepositoryPath source, RepositoryPath target) {
	}

	public InputStreamProcessing beforeMove(RepositoryPath source, RepositoryPath target, InputStream inputStream) {
		return InputStreamProcessing.newInputStream(inputStream);
	}

	public void afterMove(RepositoryPath source, RepositoryPath target) {
	}

	public InputStreamProcessing beforeImport(RepositoryPath path, InputStream inputStream) {
		return InputStreamProcessing.newInputStream(inputStream);
	}

	public void afterImport(RepositoryPath path) {
	}

	/**
	 * Called once per removed file or empty folder and once for the deleted path itself, always
	 * with the project as read before the deletion.
	 */
	public void afterDelete(RepositoryPath path, Project project) {
	}

	public void afterCreate(Project project) {
	}

	/**
	 * Called from Repository.onChange when the file watcher reports a change in the project's
	 * folder tree.
	 */
	public void projectUpdated(Project project) {
	}
}
