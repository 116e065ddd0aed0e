/*
 * Tests startup with files already in the repository root. Before the single TestServer start it
 * lays out a valid workflow and a malformed process file. It then checks that the valid file is
 * registered, that listeners after the failing one still work, and that process files or whole
 * projects copied in later get registered. Startup state is shared, so this class must run before
 * any other class that starts the server. Registration that happens in the background is waited
 * for by polling.
 */
package de.lanritro.x4.server.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.x4.server.TestServer;
import de.lanritro.x4.server.exceptions.XsltValidationException;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.repository.registry.ProcessRegistry;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Runs first (junit-platform.properties orders classes by @Order), so its files are on disk before the
 * one start of the program in this JVM.
 */
@Order(1)
class BootstrapTest {

    /**
     * A random id, so the registry entry checked later can only come from this run's file.
     */
    private static final UUID START_ID = UUID.randomUUID();

    @BeforeAll
    static void start() throws IOException {
        // Below the root the path is repository/project/segments: repository BootstrapTest,
        // project Start, file flows/p.workflow.
        Path file = TestServer.root().resolve("BootstrapTest/Start/flows/p.workflow");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<Workflow id=\"" + START_ID + "\"/>");
        // Sorted after Start, so the start's full scan registers Start before it throws here; removed once started
        Path malformed = TestServer.root().resolve("BootstrapTest/Unparsable/flows/bad.bpm");
        Files.createDirectories(malformed.getParent());
        Files.writeString(malformed, "<Workflow id=\"" + UUID.randomUUID() + "\"><Name>x</Workflow>");

        TestServer.start();
        // Removed once started, so later rescans of the repository see only valid process files.
        Files.delete(malformed);
    }

    @Test
    void aMalformedProcessFileAtTheStartLeavesTheLaterListenersWorking() {
        // ProcessRepositoryListener.licenseLoaded threw at the start; XsltFileValidator comes after it
        RepositoryPath xsl = new RepositoryPath("BootstrapTest", "Start", false, List.of("broken.xsl"));
        // The stylesheet declares no xsl namespace, so it cannot pass the XSLT check; getting
        // XsltValidationException shows the validator was set up.
        assertThrows(XsltValidationException.class, () -> RepositoryRegistry.getInstance().getRepository("BootstrapTest")
                .write(xsl, new ByteArrayInputStream("<xsl:stylesheet/>".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void startRegistersTheProcessFilesFoundInTheRepositoryFolder() throws Exception {
        RepositoryPath path = new RepositoryPath("BootstrapTest", "Start", false, List.of("flows", "p.workflow"));
        // ProcessRepositoryListener also rescans 250 ms after serverStarted, which briefly empties the project's entries
        for (int i = 0; i < 200 && ProcessRegistry.INSTANCE.getProcessUuid(path).isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(Optional.of(START_ID), ProcessRegistry.INSTANCE.getProcessUuid(path));
    }

    @Test
    void aProcessFileCopiedIntoAProjectFolderIsRegistered() throws Exception {
        UUID copied = UUID.randomUUID();
        // The file is written into an existing project folder while the program runs, so only the
        // running program's own detection can register it.
        Files.write(TestServer.root().resolve("BootstrapTest/Start/flows/copied.bpm"), ("<Workflow id=\"" + copied + "\"/>").getBytes(StandardCharsets.UTF_8));
        assertTrue(registeredWithinFiveSeconds(copied));
    }

    @Test
    void aProjectCopiedIntoARepositoryAtOnceIsRegistered() throws Exception {
        UUID copied = UUID.randomUUID();
        // Project Copied did not exist at the start; its folder and file appear together.
        Path file = TestServer.root().resolve("BootstrapTest/Copied/flows/e.bpm");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<Workflow id=\"" + copied + "\"/>");
        assertTrue(registeredWithinFiveSeconds(copied));
    }

    private static boolean registeredWithinFiveSeconds(UUID processUuid) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5_000;
        // Looks the entry up by process UUID, so the test need not know how the path is keyed. It
        // gives up after five seconds and then reports whether an entry exists.
        while (ProcessRegistry.INSTANCE.getProcessRegistryEntryByProcessUuid(processUuid).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return ProcessRegistry.INSTANCE.getProcessRegistryEntryByProcessUuid(processUuid).isPresent();
    }
}
