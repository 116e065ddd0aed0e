package de.lanritro.x4.server.shared.project.beans;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Names a file or folder of a project in a repository: the segments below the project folder, and
 * whether it is a directory. A path without segments stands for the project root. Compared by
 * value, so it serves as a map key.
 */
public final class RepositoryPath {

	private final String repository;
	private final String project;
	private final boolean directory;
	private final List<String> segments;

	/**
	 * The root folder of a project.
	 */
	public RepositoryPath(String repository, String project) {
		this(repository, project, true, List.of());
	}

	/**
	 * The segments are copied, so later changes to the caller's list are not seen here.
	 */
	public RepositoryPath(String repository, String project, boolean directory, List<String> segments) {
		this.repository = repository;
		this.project = project;
		this.directory = directory;
		this.segments = List.copyOf(segments);
	}

	public String getRepository() {
		return repository;
	}

	public String getProject() {
		return project;
	}

	public boolean isDirectory() {
		return directory;
	}

	public List<String> getSegments() {
		return segments;
	}

	/**
	 * The folder that holds this path; a top-level file's parent is the project root, and the
	 * project root has none (null).
	 */
	public RepositoryPath getParent() {
		if (segments.isEmpty()) {
			return null;
		}
		// A parent is always a directory: [flows, p.workflow] has parent [flows], and [p.workflow]
		// has parent [], the project root.
		return new RepositoryPath(repository, project, true, segments.subList(0, segments.size() - 1));
	}

	public RepositoryPath resolve(String name, boolean directory) {
		// Works on a copy so this path stays unchanged; the constructor copies again into an
		// unmodifiable list.
		List<String> childSegments = new ArrayList<>(segments);
		childSegments.add(name);
		return new RepositoryPath(repository, project, directory, childSegments);
	}

	/**
	 * The last segment; the project name for the project root.
	 */
	public String getFileName() {
		return segments.isEmpty() ? project : segments.get(segments.size() - 1);
	}

	public FileType getFileType() {
		// A directory is folder whatever its name, so a folder named "x.xml" is not xml; the root,
		// being a directory, is folder too.
		return directory ? FileType.folder : FileType.fromFileName(getFileName());
	}

	/**
	 * project/seg/.../name
	 */
	public String toRepositoryPathString() {
		StringBuilder path = new StringBuilder(project);
		segments.forEach(segment -> path.append('/').append(segment));
		return path.toString();
	}

	/**
	 * x4db://repository/project/seg/...
	 */
	public String toX4dbPathString() {
		return "x4db://" + repository + "/" + toRepositoryPathString();
	}

	/**
	 * xstore://repository/project/seg/..., with characters that a URI does not allow quoted.
	 */
	public URI toXstoreUrl() {
		try {
			// The multi-argument URI constructor quotes illegal characters, so a segment "a b"
			// becomes "a%20b". The repository is the authority, and a URISyntaxException is
			// rethrown unchecked.
			return new URI("xstore", repository, "/" + toRepositoryPathString(), null, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RepositoryPath)) {
			return false;
		}
		RepositoryPath other = (RepositoryPath) obj;
		// Segments are compared as ordered lists; a null repository or project equals only another
		// null.
		return directory == other.directory && Objects.equals(repository, other.repository) && Objects.equals(project, other.project)
				&& segments.equals(other.segments);
	}

	@Override
	public int hashCode() {
		return Objects.hash(repository, project, directory, segments);
	}

	@Override
	public String toString() {
		return toX4dbPathString() + (directory ? "/" : "");
	}
}
