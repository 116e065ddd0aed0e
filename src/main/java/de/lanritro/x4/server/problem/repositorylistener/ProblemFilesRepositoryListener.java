/*
 * Keeps ProblemFilesRegistry and ProblemsRegistry in step with repository events, and starts
 * validation through RepositoryValidatorRegistry. It subscribes at server start and scans all
 * projects once the license is loaded. Creates, writes, copies and imports all go through
 * registerAndValidate, which skips binary files and redirects non-wad web app files to their
 * project's wad file. Deletes drop a file from both registries, and moves between text types carry
 * the existing problems over to the target.
 */
package de.lanritro.x4.server.problem.repositorylistener;

import de.lanritro.x4.server.bootstrap.BootstrapListener;
import de.lanritro.x4.server.problem.RepositoryValidatorRegistry;
import de.lanritro.x4.server.problem.registry.ProblemFilesRegistry;
import de.lanritro.x4.server.problem.registry.ProblemsRegistry;
import de.lanritro.x4.server.project.repository.RepositoryListenerAdapter;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.problem.rest.beans.Problem;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Optional;
import java.util.Set;

public class ProblemFilesRepositoryListener extends RepositoryListenerAdapter implements BootstrapListener {

    @Override
    public void serverStarted() {
        RepositoryRegistry.getInstance().addListener(this);
    }

    @Override
    public void licenseLoaded() {
        ProblemFilesRegistry.INSTANCE.scanAndRegister();
    }

    @Override
    public void serverShutdown() {
    }

    @Override
    public void afterCreate(Project project) {
        // Each non-wad web app file in a new project leads to another register and analyze of that
        // project's wad file.
        project.getAllFilesAndEmptyDirectories().forEach(this::registerAndValidate);
    }

    @Override
    public void afterWrite(RepositoryPath path, boolean existingFile) {
        // existingFile is ignored, so every write, new or not, triggers validation.
        registerAndValidate(path);
    }

    @Override
    public void afterCopy(RepositoryPath source, RepositoryPath target) {
        registerAndValidate(target);
    }

    @Override
    public void afterImport(RepositoryPath path) {
        registerAndValidate(path);
    }

    @Override
    public void afterDelete(RepositoryPath path, Project project) {
        if (isValidatableFile(path)) {
            ProblemFilesRegistry.INSTANCE.unregister(path);
            ProblemsRegistry.INSTANCE.unregister(path);
        }
    }

    @Override
    public void afterMove(RepositoryPath source, RepositoryPath target) {
        if (isValidatableFile(source) && isValidatableFile(target)) {
            ProblemFilesRegistry.INSTANCE.unregister(source);
            ProblemFilesRegistry.INSTANCE.register(target);
            // Problems are read before the source is unregistered and are attached to the target
            // without new validation. Only what getProblems returns is carried over, so problems
            // from X4Common projects are dropped, and each moved problem keeps the path it already
            // holds.
            Set<Problem> problems = ProblemsRegistry.INSTANCE.getProblems(source);
            ProblemsRegistry.INSTANCE.unregister(source);
            ProblemsRegistry.INSTANCE.register(target, problems);
        } else {
            // A move between a text and a binary type drops the source like a deleted file and
            // checks the target like a written one.
            afterDelete(source, null);
            registerAndValidate(target);
        }
    }

    private boolean isValidatableFile(RepositoryPath path) {
        return !path.getFileType().isBinary();
    }

    private void registerAndValidate(RepositoryPath path) {
        if (isValidatableFile(path)) {
            // Web app files other than the wad are validated through their project's wad file
            if (isNonWadWebappFile(path)) {
                // When the project has no wad file, nothing is registered or analyzed for this
                // change.
                getWadFile(path.getRepository(), path.getProject()).ifPresent(wad -> {
                    ProblemFilesRegistry.INSTANCE.register(wad);
                    RepositoryValidatorRegistry.INSTANCE.analyze(wad);
                });
            } else {
                ProblemFilesRegistry.INSTANCE.register(path);
                RepositoryValidatorRegistry.INSTANCE.analyze(path);
            }
        }
    }

    private boolean isNonWadWebappFile(RepositoryPath path) {
        return path.getFileType().isWebAppFile() && path.getFileType() != FileType.wad;
    }

    /**
     * Looks for a non-library web app project with the given name in that repository and returns
     * the first wad file found among the matching projects, or empty when no project or wad
     * matches.
     */
    private Optional<RepositoryPath> getWadFile(String repository, String project) {
        return RepositoryRegistry.getInstance().getRepository(repository).getProjects().stream()
                .filter(p -> !p.isLibrary())
                .filter(p -> ProjectType.WEBAPP == p.getProjectType())
                .filter(p -> p.getName().equals(project))
                .map(this::getWadFile)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();
    }

    private Optional<RepositoryPath> getWadFile(Project project) {
        return project.getAllFilesAndEmptyDirectories().stream()
                .filter(p -> FileType.wad == p.getFileType())
                .findFirst();

    }

}
