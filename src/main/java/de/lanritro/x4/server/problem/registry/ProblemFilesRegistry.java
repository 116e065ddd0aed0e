/*
 * Indexes every non-binary repository file by repository, using the base registry's scanning and
 * locking. It stores no per-file data, so both metadata hooks are empty.
 */
package de.lanritro.x4.server.problem.registry;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

public class ProblemFilesRegistry extends RepositoryFileRegistry {

    public static final ProblemFilesRegistry INSTANCE = new ProblemFilesRegistry();

    private ProblemFilesRegistry() {
    }

    @Override
    protected boolean isFileFromType(RepositoryPath path) {
        return !path.getFileType().isBinary();
    }

    @Override
    protected void registerMetaInformations(RepositoryPath path) {
    }

    @Override
    protected void unregisterMetaInformations(RepositoryPath path) {
    }

}
