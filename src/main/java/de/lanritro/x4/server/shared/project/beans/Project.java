/*
 * Holds a project's identity and its disk folder, and lists the project's contents as repository
 * paths by walking the folder tree on every call. The public listing methods map a repository path
 * onto a disk folder by resolving its segments below the project folder. A private recursion then
 * descends into every non-empty subfolder and emits files and empty folders as leaves. Children
 * are filtered of dot-names and sorted, so results come in a stable order and a folder holding
 * only dot-files counts as empty.
 */
package de.lanritro.x4.server.shared.project.beans;

import de.lanritro.x4.server.exceptions.RepositoryException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A project of a repository, kept in the folder given at construction. Its files are read from disk
 * on every call, so they are always current; names starting with "." are not project files.
 */
public class Project {

	private final String repository;
	private final String name;
	private final ProjectType projectType;
	private final boolean library;
	private final Path folder;

	public Project(String repository, String name, ProjectType projectType, boolean library, Path folder) {
		this.repository = repository;
		this.name = name;
		this.projectType = projectType;
		this.library = library;
		this.folder = folder;
	}

	public String getName() {
		return name;
	}

	public ProjectType getProjectType() {
		return projectType;
	}

	public boolean isLibrary() {
		return library;
	}

	public RepositoryPath getProjectRootRepositoryPath() {
		return new RepositoryPath(repository, name);
	}

	/**
	 * Every file and empty folder of the project, recursively.
	 */
	public List<RepositoryPath> getAllFilesAndEmptyDirectories() {
		return getAllFilesAndEmptyDirectories(getProjectRootRepositoryPath(), folder);
	}

	/**
	 * Every file and empty folder, recursively, inside the folder that holds the given path (the
	 * project root for the root itself); none when that folder does not exist.
	 */
	public List<RepositoryPath> getAllFilesAndEmptyDirectories(RepositoryPath path) {
		// Only the project root has a null parent, so the root lists the whole project; any other
		// path lists its siblings and their subtrees.
		RepositoryPath parent = path.getParent() == null ? getProjectRootRepositoryPath() : path.getParent();
		Path parentFolder = folder;
		// Parent segments map one to one onto subfolders: segments [flows] give folder/flows.
		for (String segment : parent.getSegments()) {
			parentFolder = parentFolder.resolve(segment);
		}
		// A missing folder, such as one just deleted, yields an empty list instead of an
		// exception.
		return Files.notExists(parentFolder) ? List.of() : getAllFilesAndEmptyDirectories(parent, parentFolder);
	}

	private List<RepositoryPath> getAllFilesAndEmptyDirectories(RepositoryPath directory, Path directoryFolder) {
		List<RepositoryPath> result = new ArrayList<>();
		for (Path child : listProjectFiles(directoryFolder)) {
			boolean isDirectory = Files.isDirectory(child);
			RepositoryPath childPath = directory.resolve(child.getFileName().toString(), isDirectory);
			// A folder is descended into only when it has listed (non-dot) children. Otherwise it
			// is emitted as a leaf with directory true, so non-empty folders never appear in the
			// result themselves.
			if (isDirectory && !listProjectFiles(child).isEmpty()) {
				result.addAll(getAllFilesAndEmptyDirectories(childPath, child));
			} else {
				result.add(childPath);
			}
		}
		return result;
	}

	private List<Path> listProjectFiles(Path directoryFolder) {
		try (Stream<Path> children = Files.list(directoryFolder)) {
			// Sorting by Path's natural order keeps sibling order stable from call to call.
			return children.filter(child -> !child.getFileName().toString().startsWith(".")).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			// Listing failures surface unchecked as RepositoryException and keep the I/O message.
			throw new RepositoryException(e.getMessage(), e);
		}
	}
}
