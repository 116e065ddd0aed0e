/*
 * Validates the files of one repository and records the findings in ProblemsRegistry. initialize
 * must run first: it scans the classpath for public concrete ModelProvider and ModelValidator
 * implementations, keys each provider by its generic model type and maps each validator to its
 * model type, then adds two validators by hand. Both analyze forms are debounced: one triggers a
 * whole-repository run, the other queues single paths that the next run drains. For each path, the
 * validators that handle its file type are chosen, each model type they need is built once, and
 * the problems found replace the path's earlier ones.
 */
package de.lanritro.x4.server.problem;

import com.google.common.annotations.VisibleForTesting;

import de.lanritro.x4.server.classpath.Generics;
import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.problem.registry.ProblemFilesRegistry;
import de.lanritro.x4.server.problem.registry.ProblemsRegistry;
import de.lanritro.x4.server.problem.validators.DeprecatedAdapterValidator;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.algorithms.DebounceExecutor;
import de.lanritro.x4.server.shared.problem.rest.beans.Problem;
import de.lanritro.x4.server.shared.problem.rest.beans.ProblemDescription;
import de.lanritro.x4.server.shared.problem.validators.MissingFilesValidator;
import de.lanritro.x4.server.shared.problem.validators.interfaces.ModelProvider;
import de.lanritro.x4.server.shared.problem.validators.interfaces.ModelValidator;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.shared.classscanner.ClassPathScan;
import de.lanritro.x4.shared.classscanner.ClassPathScanRequest;

import io.github.classgraph.ClassInfo;
import io.github.classgraph.ReferenceTypeSignature;
import io.github.classgraph.ScanResult;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class RepositoryValidator {

	private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryValidator.class);

	private String repository;

	/**
	 * Collapses repeated analyze() calls into fewer full-repository runs, with timing set by the
	 * two durations given to DebounceExecutor.
	 */
	private final DebounceExecutor validateRepositoryDebounceExecutor = new DebounceExecutor(this::validateRepository, Duration.ofSeconds(1), Duration.ofSeconds(60));

	/**
	 * Debounces single-path runs; paths gather in the queue between runs, so one run drains all of
	 * them.
	 */
	private final DebounceExecutor validateFileDebounceExecutor = new DebounceExecutor(this::validateQueue, Duration.ofSeconds(1), Duration.ofSeconds(10));

	/**
	 * A concurrent queue, so adds from analyze(path) and polls in validateQueue need no extra
	 * locking.
	 */
	private Queue<RepositoryPath> repositoryPathQueue = new ConcurrentLinkedQueue<>();

	private ProblemsRegistry problemsRegistry = ProblemsRegistry.INSTANCE;

	/**
	 * Maps each validator to the name of its model type; the key set is also the full list of
	 * validators. Filled only by initialize.
	 */
	private Map<ModelValidator<Object>, String> modelValidatorsWithModelType = new HashMap<>();

	/**
	 * Maps a model type name to the provider that builds it; a later provider for the same name
	 * overwrites the earlier one.
	 */
	private Map<String, ModelProvider<Object>> modelProvidersByModelType = new HashMap<>();

	public RepositoryValidator(String repository) {
		this.repository = repository;
	}

	public void analyze() {
		validateRepositoryDebounceExecutor.debouncedExecute();
	}

	/**
	 * Adds the path before triggering, so the run this call starts finds it in the queue.
	 */
	public void analyze(RepositoryPath path) {
		repositoryPathQueue.add(path);
		validateFileDebounceExecutor.debouncedExecute();
	}

	/**
	 * Waits for the full run first, then for the single-path run; getProblemsForRepository relies
	 * on this to read finished results.
	 */
	public void waitForAnalyzeToFinish() {
		validateRepositoryDebounceExecutor.waitForExecution();
		validateFileDebounceExecutor.waitForExecution();
	}

	/**
	 * Clears every problem of the repository, revalidates each path ProblemFilesRegistry lists for
	 * it, then marks the repository as scanned, which RepositoryValidatorRegistry.analyze checks.
	 * Unlike validateQueue, a RepositoryException from one path ends the run here, and the
	 * repository is then not marked as scanned.
	 */
	private void validateRepository() {
		problemsRegistry.clearProblems(repository);
		ProblemFilesRegistry.INSTANCE.getRepositoryPaths(repository).stream().forEach(this::validate);
		problemsRegistry.scannedRepository(repository);
	}

	private void validateQueue() {
		// A path queued more than once is validated once per entry. A path whose file is gone is
		// logged and left with no problems, and the rest of the queue is still validated.
		for (RepositoryPath path; (path = repositoryPathQueue.poll()) != null;) {
			try {
				validate(path);
			} catch (RepositoryException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}

    /**
     * Matches on project name only; the first webapp project whose name equals the path's project
     * is returned, or empty if none does.
     */
    private Optional<Project> getWebappProjectForFile(List<Project> webappProjects, RepositoryPath path) {
        return webappProjects.stream().filter(p -> p.getName().equals(path.getProject())).findFirst();
    }

	private void validate(RepositoryPath path) {
		// Old problems go first, so a path with no new findings ends up with none registered.
		problemsRegistry.unregister(path);
		Set<Problem> problems = new HashSet<>();

		// File types that no validator handles skip model building entirely.
		List<ModelValidator<Object>> validatorsForFileType = findValidatorsForFileType(path.getFileType());
		if (!validatorsForFileType.isEmpty()) {

			// Collecting to a set builds a shared model type once, e.g. two validators both
			// needing a Document cause a single parse.
			Set<String> validatorModelTypes = validatorsForFileType.stream().map(modelValidatorsWithModelType::get).collect(Collectors.toSet());
			Map<String, Object> validatorModelByType = createValidatorModels(validatorModelTypes, path);

			for (ModelValidator<Object> validator : validatorsForFileType) {
				// If no provider existed for this type, the map holds no entry and the validator
				// is passed null.
				String requiresModelTypeProvider = modelValidatorsWithModelType.get(validator);
				try {
					validator.validate(validatorModelByType.get(requiresModelTypeProvider)).stream().map(pd -> createProblem(path, pd)).forEach(problems::add);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}

		}

		if (!problems.isEmpty()) {
			problemsRegistry.register(path, problems);
		}
	}

	/**
	 * For a wad file inside a webapp project the problem is attached to the project's root path,
	 * otherwise to the file itself. Projects are looked up again for every problem.
	 */
	private Problem createProblem(RepositoryPath path, ProblemDescription problemDescription) {
		Optional<Project> project = getWebappProjectForFile(getAllWebappProjects(), path);
		if (FileType.wad == path.getFileType() && project.isPresent()) {
			return new Problem(project.get().getProjectRootRepositoryPath(), problemDescription);
		}
		return new Problem(path, problemDescription);
	}

	/**
	 * Builds one model per requested type name; a type with no provider is left out, so validators
	 * needing it get null. The read function comes from the path's own repository in
	 * RepositoryRegistry. A provider exception, such as DocumentModelProvider's
	 * RepositoryException, is not caught here and leaves validate.
	 */
	private Map<String, Object> createValidatorModels(Set<String> requiredModels, RepositoryPath path) {
		Map<String, Object> parsedModels = new HashMap<>();

		for (String requiresModelTypeProvider : requiredModels) {
			if (modelProvidersByModelType.containsKey(requiresModelTypeProvider)) {
				ModelProvider<?> modelProvider = modelProvidersByModelType.get(requiresModelTypeProvider);
				parsedModels.put(requiresModelTypeProvider, modelProvider.create(path, RepositoryRegistry.getInstance().getRepository(path.getRepository())::read));
			} else {
				LOGGER.warn("No model provider was found for the type {}", requiresModelTypeProvider);
			}
		}

		return parsedModels;
	}

	private List<ModelValidator<Object>> findValidatorsForFileType(FileType fileType) {
		// Order follows the HashMap key set, so validators run in no fixed order.
		return modelValidatorsWithModelType.keySet().stream().filter(v -> v.handlesFileType(fileType)).collect(Collectors.toList());
	}

	/**
	 * Validators and providers come only from here, so this must run before any analyze. The scan
	 * request stays open until every class is loaded and instantiated, then try-with-resources
	 * closes it.
	 */
	public void initialize() {
		try (ClassPathScanRequest scanRequest = ClassPathScan.INSTANCE.doClassPathScan()) {

			for (ClassInfo modelProviderInfo : scanForClass(scanRequest.getScanResult(), ModelProvider.class)) {
				String genericModelType = findGenericTypeOfModel(modelProviderInfo, ModelProvider.class);
				// The duplicate is only logged; the put below still replaces the earlier provider,
				// so the one scanned last wins.
				if (modelProvidersByModelType.containsKey(genericModelType)) {
					LOGGER.error("More than one {} is found that provides the model {}.", ModelProvider.class.getSimpleName(), genericModelType);
				}
				// Instances need a public no-argument constructor; a class that fails is logged
				// and skipped.
				createNewInstance(modelProviderInfo, ModelProvider.class).ifPresent(e -> modelProvidersByModelType.put(genericModelType, e));
			}

			for (ClassInfo modelValidatorInfo : scanForClass(scanRequest.getScanResult(), ModelValidator.class)) {
				// MissingFilesValidator is skipped here because it is built below with the path
				// supplier as its constructor argument.
				if (isNotSpecialValidatorClass(modelValidatorInfo)) {
					String genericModelType = findGenericTypeOfModel(modelValidatorInfo, ModelValidator.class);
					createNewInstance(modelValidatorInfo, ModelValidator.class).ifPresent(e -> modelValidatorsWithModelType.put(e, genericModelType));
				}
			}

			// validators with a concrete model type are stored through the raw map
			MissingFilesValidator validator = new MissingFilesValidator(this::getAllRepositoryPaths);
			((Map) modelValidatorsWithModelType).put(validator, Document.class.getCanonicalName());

			// Both hand-added validators use canonical class names as keys, which must equal the
			// string findGenericTypeOfModel gave the matching provider; if no provider was found
			// under that name, the validator receives null.
			DeprecatedAdapterValidator deprecatedAdapterValidator = new DeprecatedAdapterValidator();
			((Map) modelValidatorsWithModelType).put(deprecatedAdapterValidator, RepositoryPath.class.getCanonicalName());
		}
	}

	@VisibleForTesting
	protected String findGenericTypeOfModel(ClassInfo classInfo, Class<?> baseClass) {
		return Generics.findGenericTypesForInterface(classInfo, baseClass.getCanonicalName()).stream().findFirst().map(ReferenceTypeSignature::toString)
				.orElseThrow(() -> new IllegalArgumentException(baseClass.getSimpleName() + " needs a gerneric type."));
	}

	private boolean isNotSpecialValidatorClass(ClassInfo modelValidatorInfo) {
		// Excludes only MissingFilesValidator, by exact class name.
		return !modelValidatorInfo.getName().equals(MissingFilesValidator.class.getCanonicalName());
	}

	@VisibleForTesting
	protected <T> List<ClassInfo> scanForClass(ScanResult scanResult, Class<T> classToScan) {
		List<ClassInfo> result = new ArrayList<>();
		for (ClassInfo classInfo : scanResult.getClassesImplementing(classToScan.getCanonicalName())) {
			if (!classInfo.isAbstract() && classInfo.isPublic()) {
				result.add(classInfo);
			}
		}
		return result;
	}

	/**
	 * Repeats the public, non-abstract check, then calls the no-argument constructor; any listed
	 * reflection failure yields empty, so one bad class does not stop initialize.
	 */
	private <T> Optional<T> createNewInstance(ClassInfo classInfo, Class<T> clazz) {
		if (!classInfo.isAbstract() && classInfo.isPublic()) {
			try {
				return Optional.of(clazz.cast(classInfo.loadClass().getConstructor().newInstance()));
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return Optional.empty();
	}

	/**
	 * Supplier handed to MissingFilesValidator; it gathers the path strings of all files and empty
	 * directories in every project, reading RepositoryRegistry on each call so the list reflects
	 * the current state.
	 */
	private List<String> getAllRepositoryPaths() {
		List<String> repositoryPaths = new ArrayList<>();
		for (Project project : getAllProjects()) {
			project.getAllFilesAndEmptyDirectories().stream().forEach(p -> repositoryPaths.add(p.toRepositoryPathString()));
		}
		return repositoryPaths;
	}

	private List<Project> getAllProjects() {
		return RepositoryRegistry.getInstance().getRepository(repository).getProjects();
	}

	/**
	 * Used by createProblem to map wad files to their webapp project.
	 */
	private List<Project> getAllWebappProjects() {
		return getAllProjects().stream().filter(p -> ProjectType.WEBAPP == p.getProjectType()).collect(Collectors.toList());
	}
}
