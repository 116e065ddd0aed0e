/*
 * Maps repository paths onto files under the registry root and runs every change through the
 * listener list shared by all repositories. write, copy, move and import share one pattern: open
 * or take a stream, thread it through the hooks, store it (which closes it), then call the after
 * hooks. onChange is called from the file watcher and turns a folder change into a projectUpdated
 * call for the owning project.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.repository.filesystem.FileSystemChangeEvent;
import de.lanritro.x4.server.repository.filesystem.FileSystemChangeListener;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One repository folder. Each sub-folder is a project; its type and library flag come from the
 * properties file {@value #PROJECT_FILE} in it (type=WEBAPP, library=true; defaults STANDARD and
 * false). Every operation calls the listeners in their order: the before... hooks first, each getting
 * the stream the previous one returned, then the file is changed, then the after... hooks. A hook
 * that throws aborts the operation and leaves the files as they were.
 */
public class Repository implements FileSystemChangeListener {

	private static final String PROJECT_FILE = ".project";

	private final String repositoryName;

	/**
	 * The same list object the registry holds, so listeners added later reach this repository too.
	 */
	private final List<RepositoryListenerAdapter> listeners;

	Repository(String repositoryName, List<RepositoryListenerAdapter> listeners) {
		this.repositoryName = repositoryName;
		this.listeners = listeners;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * The project folders now on disk, sorted by name.
	 */
	public List<Project> getProjects() {
		// Hidden entries, files and names starting with "." are skipped; each remaining folder is
		// read through getProject, so one broken project file fails the whole listing.
		try (Stream<Path> children = Files.list(getFolder())) {
			return children.filter(Files::isDirectory)
					.map(child -> child.getFileName().toString())
					.filter(name -> !name.startsWith("."))
					.sorted()
					.map(this::getProject)
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	public Project getProject(String name) {
		Path folder = getFolder().resolve(name);
		if (!Files.isDirectory(folder)) {
			throw new RepositoryException("The project \"" + name + "\" does not exist in the repository \"" + repositoryName + "\".", null);
		}
		Properties properties = new Properties();
		Path projectFile = folder.resolve(PROJECT_FILE);
		if (Files.isRegularFile(projectFile)) {
			try (Reader reader = Files.newBufferedReader(projectFile, StandardCharsets.UTF_8)) {
				properties.load(reader);
			} catch (IOException e) {
				throw new RepositoryException(e.getMessage(), e);
			}
		}
		// Enum.valueOf is case-sensitive and exact after the trim, so a type that matches no
		// constant name throws IllegalArgumentException, not RepositoryException.
		ProjectType type = ProjectType.valueOf(properties.getProperty("type", ProjectType.STANDARD.name()).trim());
		// parseBoolean gives true only for "true" in any case; "yes" or "1" give false.
		boolean library = Boolean.parseBoolean(properties.getProperty("library", "false").trim());
		return new Project(repositoryName, name, type, library, folder);
	}

	public InputStream read(RepositoryPath path) {
		try {
			return Files.newInputStream(toFile(path));
		} catch (IOException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Writes a file, creating missing parent folders.
	 */
	public void write(RepositoryPath path, InputStream content) {
		// Taken before any hook runs, so every hook and every afterWrite call sees whether the
		// file existed before this write.
		boolean existingFile = Files.exists(toFile(path));
		InputStream inputStream = content;
		for (RepositoryListenerAdapter listener : listeners) {
			inputStream = listener.beforeWrite(path, existingFile, inputStream);
		}
		store(path, inputStream);
		listeners.forEach(listener -> listener.afterWrite(path, existingFile));
	}

	public void copy(RepositoryPath source, RepositoryPath target) {
		// The source stream is opened here and closed by store after the last hook's stream has
		// been copied.
		InputStream inputStream = read(source);
		for (RepositoryListenerAdapter listener : listeners) {
			inputStream = listener.beforeCopy(source, target, inputStream).getInputStream();
		}
		store(target, inputStream);
		listeners.forEach(listener -> listener.afterCopy(source, target));
	}

	/**
	 * Writes the target, then removes the source.
	 */
	public void move(RepositoryPath source, RepositoryPath target) {
		InputStream inputStream = read(source);
		for (RepositoryListenerAdapter listener : listeners) {
			inputStream = listener.beforeMove(source, target, inputStream).getInputStream();
		}
		// The target is written before the source is removed; if the delete fails, the target
		// stays written and afterMove is not called.
		store(target, inputStream);
		try {
			Files.delete(toFile(source));
		} catch (IOException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
		listeners.forEach(listener -> listener.afterMove(source, target));
	}

	public void importFile(RepositoryPath path, InputStream content) {
		InputStream inputStream = content;
		for (RepositoryListenerAdapter listener : listeners) {
			inputStream = listener.beforeImport(path, inputStream).getInputStream();
		}
		store(path, inputStream);
		listeners.forEach(listener -> listener.afterImport(path));
	}

	/**
	 * Deletes a file, or a folder with everything in it. The listeners hear each file and empty
	 * folder that was inside, then the path itself, with the project as it was before the deletion.
	 */
	public void delete(RepositoryPath path) {
		// The project is read before anything is removed, so the listeners get the file list as it
		// was.
		Project project = getProject(path.getProject());
		int depth = path.getSegments().size();
		// Keeps strict descendants of the path by comparing whole segments: for path [a], depth 1,
		// the file [a, x.txt] is kept, [ab, y] and [a] are not.
		List<RepositoryPath> deleted = project.getAllFilesAndEmptyDirectories().stream()
				.filter(file -> file.getSegments().size() > depth && file.getSegments().subList(0, depth).equals(path.getSegments()))
				.collect(Collectors.toList());
		try (Stream<Path> files = Files.walk(toFile(path))) {
			// Reverse order puts every child before its parent, for example a/x before a, so each
			// folder is already empty when it is deleted.
			for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				Files.delete(file);
			}
		} catch (IOException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
		// The descendants are reported first, then the path itself, each to every listener in
		// order.
		Stream.concat(deleted.stream(), Stream.of(path)).forEach(file -> listeners.forEach(listener -> listener.afterDelete(file, project)));
	}

	/**
	 * Creates the project folder with its {@value #PROJECT_FILE} file.
	 */
	public Project createProject(String name, ProjectType type, boolean library) {
		Path folder = getFolder().resolve(name);
		try {
			// createDirectories does not fail when the folder exists, and Files.write replaces an
			// existing project file.
			Files.createDirectories(folder);
			Files.write(folder.resolve(PROJECT_FILE), List.of("type=" + type.name(), "library=" + library), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
		// Read back from disk, so the returned project reflects exactly what the file now holds.
		Project project = getProject(name);
		listeners.forEach(listener -> listener.afterCreate(project));
		return project;
	}

	/**
	 * Tells the listeners that the project holding the watched directory has changed on disk.
	 */
	@Override
	public void onChange(FileSystemChangeEvent event) {
		// Made absolute and normalized like the root, so that startsWith compares matching forms.
		Path watched = event.getWatchable().toAbsolutePath().normalize();
		getProjects().stream()
				.filter(project -> watched.startsWith(toFile(project.getProjectRootRepositoryPath())))
				.findFirst()
				.ifPresent(project -> listeners.forEach(listener -> listener.projectUpdated(project)));
	}

	private Path getFolder() {
		return RepositoryRegistry.getRoot().resolve(repositoryName);
	}

	/**
	 * Builds root/repository/project/segment/...; for project "p" and segments [src, a.txt] it
	 * gives .../repositoryName/p/src/a.txt.
	 */
	private Path toFile(RepositoryPath path) {
		Path file = getFolder().resolve(path.getProject());
		for (String segment : path.getSegments()) {
			file = file.resolve(segment);
		}
		return file;
	}

	/**
	 * Writes the stream to the file and closes it.
	 */
	private void store(RepositoryPath path, InputStream inputStream) {
		Path file = toFile(path);
		try (InputStream closeInputStream = inputStream) {
			// Missing parent folders are made first, and REPLACE_EXISTING lets the copy overwrite
			// a file already there.
			Files.createDirectories(file.getParent());
			Files.copy(closeInputStream, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}
}
