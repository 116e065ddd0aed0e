/*
 * Keeps one RepositoryValidator per repository name in a concurrent map and routes analysis
 * requests and problem queries to it. scanAndRegister registers every repository that
 * RepositoryRegistry knows; registering builds and initializes a validator, replacing any earlier
 * one for that name, then queues each wad file of the repository's webapp projects. Lookups create
 * a validator lazily for names that were never registered.
 */
package de.lanritro.x4.server.problem;

import de.lanritro.x4.server.problem.registry.ProblemsRegistry;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.problem.rest.beans.Problem;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RepositoryValidatorRegistry {

	public static final RepositoryValidatorRegistry INSTANCE = new RepositoryValidatorRegistry();

	private final RepositoryRegistry repositories = RepositoryRegistry.getInstance();

	private Map<String, RepositoryValidator> repositoryValidators = new ConcurrentHashMap<>();

	public void scanAndRegister() {
		repositories.getRepositoryNames().forEach(this::register);
	}

	public void register(String repository) {
		RepositoryValidator validator = createAndInitializeRepositoryValidator(repository);
		repositoryValidators.put(repository, validator);

		repositories.getRepository(repository).getProjects().stream().filter(p -> p.getProjectType() == ProjectType.WEBAPP).forEach(this::analyzeWebappFiles);
	}

	public void analyze(String repository, boolean forceUpdate) {
		// Skips a repository already marked as scanned unless forced, so repeated requests do not
		// rerun full validation.
		if (forceUpdate || !ProblemsRegistry.INSTANCE.hasAlreadyBeenScanned(repository)) {
			getRepositoryValidator(repository).analyze();
		}
	}

	public void analyze(RepositoryPath path) {
		getRepositoryValidator(path.getRepository()).analyze(path);
	}

	public Set<Problem> getProblemsForRepository(String repository) {
		// Waits for pending debounced runs so the returned set includes their results.
		getRepositoryValidator(repository).waitForAnalyzeToFinish();
		return ProblemsRegistry.INSTANCE.getProblems(repository);
	}

	public void analyzeWebappFiles(Project project) {
		project.getAllFilesAndEmptyDirectories().stream().filter(f -> FileType.wad == f.getFileType()).forEach(this::analyze);
	}

	private RepositoryValidator createAndInitializeRepositoryValidator(String repository) {
		RepositoryValidator validator = new RepositoryValidator(repository);
		validator.initialize();
		return validator;
	}

	private RepositoryValidator getRepositoryValidator(String repository) {
		// computeIfAbsent builds and initializes a validator on first use, so an unknown name
		// still yields one.
		return repositoryValidators.computeIfAbsent(repository, this::createAndInitializeRepositoryValidator);
	}
}
