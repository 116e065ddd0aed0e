// Stand-in for the host engine's xstore URL connection parameters: here it only keeps, per
// thread, the repository that xstore URLs refer to during a transform.
package de.lanritro.integration.urlhandlers.xstore;

public final class X4RepositoryConnectionParameters {

    private static final ThreadLocal<String> REPOSITORY = new ThreadLocal<>();

    private X4RepositoryConnectionParameters() {
    }

    public static void setURLParameters(String repository) {
        REPOSITORY.set(repository);
    }

    public static void clear() {
        REPOSITORY.remove();
    }
}
