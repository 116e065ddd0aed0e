package de.lanritro.x4.server.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanritro.x4.server.TestServer;
import de.lanritro.x4.server.repository.registry.ProcessRegistry;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Runs first (junit-platform.properties orders classes by @Order), so its files are on disk before the
 * one start of the program in this JVM.
 */
@Order(1)
class BootstrapTest {

    @Test
    void startRegistersTheProcessFilesFoundInTheRepositoryFolder() throws Exception {
        UUID id = UUID.randomUUID();
        Path file = TestServer.root().resolve("BootstrapTest/Start/flows/p.workflow");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<Workflow id=\"" + id + "\"/>");

        TestServer.start();

        RepositoryPath path = new RepositoryPath("BootstrapTest", "Start", false, List.of("flows", "p.workflow"));
        // ProcessRepositoryListener also rescans 250 ms after serverStarted, which briefly empties the project's entries
        for (int i = 0; i < 200 && ProcessRegistry.INSTANCE.getProcessUuid(path).isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(Optional.of(id), ProcessRegistry.INSTANCE.getProcessUuid(path));
    }
}
