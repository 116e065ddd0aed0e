/*
 * Boots the server in-process for tests: it binds the test data sources, sets the repository root
 * property and runs the two servlet context listeners against a ServletContext proxy. Synchronized
 * static state makes this happen only once per JVM. Tests call root() to lay out files before
 * startup, start() to boot, and newRepository to add repository folders once the server is
 * running.
 */
package de.lanritro.x4.server;

import de.lanritro.x4.server.bootstrap.Bootstrap;
import de.lanritro.x4.server.dataaccess.DatabaseConfigListener;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

/**
 * Starts the program once per JVM as the web app does, on one temporary repository root folder.
 */
public final class TestServer {

    private static Path root;
    private static boolean started;

    private TestServer() {
    }

    /**
     * The repository root folder, created at the first call; files put there before the first start
     * are there when the program starts.
     */
    public static synchronized Path root() {
        if (root == null) {
            try {
                // The property is set right after the folder is created, and start calls root()
                // before the listeners run, so it is in place for them.
                root = Files.createTempDirectory("x4-repositories");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("x4.repository.root", root.toString());
        }
        return root;
    }

    public static synchronized Path start() {
        if (!started) {
            TestDataSources.bind();
            // Every method of this proxy returns null, so the listeners get no init parameters or
            // attributes from the context.
            ServletContextEvent event = new ServletContextEvent((ServletContext) Proxy.newProxyInstance(
                    TestServer.class.getClassLoader(), new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null));
            root();
            new DatabaseConfigListener().contextInitialized(event);
            new Bootstrap().contextInitialized(event);
            started = true;
            try {
                // ProcessRepositoryListener rescans all projects 250 ms after serverStarted; let that pass first
                Thread.sleep(400);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return root;
    }

    public static Repository newRepository(String name) {
        try {
            // start() runs first so the folder is created under the booted root; createDirectories
            // accepts an existing folder, so the same name can be requested twice.
            Files.createDirectories(start().resolve(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return RepositoryRegistry.getInstance().getRepository(name);
    }
}
