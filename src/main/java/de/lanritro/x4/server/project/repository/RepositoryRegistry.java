/*
 * A process-wide singleton: getInstance hands out the one registry, getRepository creates and
 * caches one Repository per folder name, and every Repository gets the registry's listener list
 * itself. Names and existence are read from disk at each call; only the Repository objects are
 * cached.
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.exceptions.RepositoryException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The repositories on disk: every sub-folder of the root folder (system property
 * {@value #ROOT_PROPERTY}, default "repositories" in the working directory) is a repository named
 * after it. One {@link Repository} instance is kept per name; the listeners hear every repository.
 */
public class RepositoryRegistry {

	/**
	 * Read by getRoot on every call.
	 */
	static final String ROOT_PROPERTY = "x4.repository.root";

	private static final RepositoryRegistry INSTANCE = new RepositoryRegistry();

	/**
	 * Shared with every repository, which calls the listeners in this order.
	 */
	private final List<RepositoryListenerAdapter> listeners = new CopyOnWriteArrayList<>();

	/**
	 * computeIfAbsent gives one instance per name even when two threads ask at once.
	 */
	private final Map<String, Repository> repositories = new ConcurrentHashMap<>();

	private RepositoryRegistry() {
	}

	public static RepositoryRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * The names of the repository folders now on disk, sorted; empty when the root does not exist.
	 */
	public List<String> getRepositoryNames() {
		Path root = getRoot();
		if (!Files.isDirectory(root)) {
			return List.of();
		}
		try (Stream<Path> children = Files.list(root)) {
			return children.filter(Files::isDirectory)
					.map(child -> child.getFileName().toString())
					.filter(name -> !name.startsWith("."))
					.sorted()
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	public Repository getRepository(String name) {
		// Checked on every call, so a cached repository whose folder was removed is no longer
		// returned.
		if (!Files.isDirectory(getRoot().resolve(name))) {
			throw new RepositoryException("The repository \"" + name + "\" does not exist.", null);
		}
		return repositories.computeIfAbsent(name, repositoryName -> new Repository(repositoryName, listeners));
	}

	public void addListener(RepositoryListenerAdapter listener) {
		listeners.add(listener);
	}

	/**
	 * Read at every call, so the property may be set any time before the repositories are used.
	 */
	public static Path getRoot() {
		// A relative value is resolved against the working directory: with no property set and
		// working directory /srv, the root is /srv/repositories.
		return Paths.get(System.getProperty(ROOT_PROPERTY, "repositories")).toAbsolutePath().normalize();
	}
}
