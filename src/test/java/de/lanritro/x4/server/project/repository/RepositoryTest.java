/*
 * Drives Repository against a real folder under the test server root and checks what reaches the
 * program's listeners: process ids in ProcessRegistry and in the files, scheduler tasks, the
 * problem-file, adapter and problem registries, and XSLT checks. Setup starts the server once and
 * creates the repository NAME. The operation tests share that folder and the registries' INSTANCE
 * objects, so each test works in a project of its own. Effects that arrive asynchronously, such as
 * scheduling and rescans, are polled with await instead of being asserted at once.
 */
package de.lanritro.x4.server.project.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.services.scheduler.iXscheduler;
import de.lanritro.x4.server.TestServer;
import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.exceptions.XsltException;
import de.lanritro.x4.server.problem.RepositoryValidatorRegistry;
import de.lanritro.x4.server.problem.registry.AdapterFileRegistry;
import de.lanritro.x4.server.problem.registry.ProblemFilesRegistry;
import de.lanritro.x4.server.problem.registry.ProblemsRegistry;
import de.lanritro.x4.server.repository.filesystem.FileSystemChangeEvent;
import de.lanritro.x4.server.repository.registry.ProcessRegistry;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Repository operations on a folder on disk, heard by the program's own listeners.
 */
class RepositoryTest {

    private static final String NAME = "RepositoryTest";
    private static final ProcessRegistry PROCESSES = ProcessRegistry.INSTANCE;
    private static Repository repository;
    /**
     * The folder on disk behind the repository, used to check files directly or to write them
     * without going through the repository.
     */
    private static Path folder;

    @BeforeAll
    static void start() {
        folder = TestServer.start().resolve(NAME);
        repository = TestServer.newRepository(NAME);
    }

    @Test
    void readsProjectsFilesAndTypesFromTheFolder() throws IOException {
        // A second repository folder is written straight to disk without the Repository API, and
        // the registry is expected to find it by name.
        Path root = TestServer.root().resolve("RepositoryTestRead");
        write(root.resolve("Web/.project"), "type=WEBAPP\nlibrary=true\n");
        write(root.resolve("Web/app.wad"), "<Webapp/>");
        write(root.resolve("Web/pages/start.page"), "<Page/>");
        // The .git content is expected to be skipped, and Web/empty to be listed as an empty
        // folder, as the expectations below show.
        write(root.resolve("Web/.git/config"), "x");
        Files.createDirectories(root.resolve("Web/empty"));
        write(root.resolve("Lib/flows/a.bpm"), "<Workflow/>");
        write(root.resolve("Lib/notes.txt"), "x");
        write(root.resolve("Lib/x.jar"), "x");

        RepositoryRegistry registry = RepositoryRegistry.getInstance();
        // containsAll is used because other test classes add their own repository folders under
        // the same root.
        assertTrue(registry.getRepositoryNames().containsAll(List.of(NAME, "RepositoryTestRead")));
        assertThrows(RepositoryException.class, () -> registry.getRepository("RepositoryTestMissing"));
        List<Project> projects = registry.getRepository("RepositoryTestRead").getProjects();
        // Projects come back ordered Lib then Web, and the index lookups below rely on that order.
        assertEquals(List.of("Lib", "Web"), projects.stream().map(Project::getName).collect(Collectors.toList()));
        Project lib = projects.get(0);
        Project web = projects.get(1);
        // Lib has no .project file and is reported as STANDARD and not a library; Web's .project
        // sets both its type and the library flag.
        assertEquals(List.of(ProjectType.STANDARD, ProjectType.WEBAPP), List.of(lib.getProjectType(), web.getProjectType()));
        assertEquals(List.of(false, true), List.of(lib.isLibrary(), web.isLibrary()));
        // Each entry is the repository path string followed by the file type; notes.txt gets no
        // known type, and neither .git nor the .project files are listed.
        assertEquals(List.of("Lib/flows/a.bpm bpm", "Lib/notes.txt unkown", "Lib/x.jar jar"), describe(lib.getAllFilesAndEmptyDirectories()));
        assertEquals(List.of("Web/app.wad wad", "Web/empty folder", "Web/pages/start.page page"), describe(web.getAllFilesAndEmptyDirectories()));
        // Given a path, only the entries at that path are returned.
        assertEquals(List.of("Web/pages/start.page page"), describe(web.getAllFilesAndEmptyDirectories(path("Web", "pages/start.page"))));
    }

    @Test
    void operationsReachTheListenersAndWriteWhatTheirHooksReturn() throws Exception {
        RepositoryPath written = path("Ops", "flows/p.workflow");
        // The future ScheduledTime gives the written process a scheduler task, which is awaited
        // below.
        repository.write(written, stream("<Workflow><Scheduler><ScheduledTime>2030.01.01 10:00:00</ScheduledTime></Scheduler></Workflow>"));
        // Writing a new file registers a fresh UUID and also stores it as the id attribute of the
        // root element on disk.
        UUID id = PROCESSES.getProcessUuid(written).orElseThrow();
        assertEquals(id.toString(), idOnDisk(written));
        assertTrue(ProblemFilesRegistry.INSTANCE.getRepositoryPaths(NAME).contains(written));
        // The task appears asynchronously, so it is polled for rather than asserted.
        await(() -> scheduled(written));

        RepositoryPath copied = path("Ops", "c.workflow");
        repository.copy(written, copied);
        UUID copyId = PROCESSES.getProcessUuid(copied).orElseThrow();
        // The copy gets a new id, both in the registry and in the copied file, and a task of its
        // own.
        assertNotEquals(id, copyId);
        assertEquals(copyId.toString(), idOnDisk(copied));
        await(() -> scheduled(copied));

        RepositoryPath moved = path("Ops", "m/m.workflow");
        repository.move(copied, moved);
        // The move keeps the id and carries the registry entry, the task and the file together,
        // leaving nothing under the old path.
        assertEquals(Optional.of(copyId), PROCESSES.getProcessUuid(moved));
        assertEquals(copyId.toString(), idOnDisk(moved));
        assertFalse(PROCESSES.isRegistered(copied) || scheduled(copied) || Files.exists(folder.resolve("Ops/c.workflow")));
        await(() -> scheduled(moved));

        repository.delete(moved);
        // The delete removes the registry entry, the task and the file, and the path leaves the
        // problem-file listing.
        assertFalse(PROCESSES.isRegistered(moved) || scheduled(moved) || Files.exists(folder.resolve("Ops/m/m.workflow")));
        assertFalse(ProblemFilesRegistry.INSTANCE.getRepositoryPaths(NAME).contains(moved));

        RepositoryPath imported = path("Ops", "i.workflow");
        UUID importId = UUID.randomUUID();
        // An imported file keeps the id already in its content instead of getting a new one.
        repository.importFile(imported, stream("<Workflow id=\"" + importId + "\"/>"));
        assertEquals(Optional.of(importId), PROCESSES.getProcessUuid(imported));
        assertEquals(importId.toString(), idOnDisk(imported));

        // an existing file is written as received and keeps the identifier it holds
        String content = "<Workflow id=\"" + importId + "\" name=\"again\"/>";
        repository.write(imported, stream(content));
        assertEquals(content, new String(repository.read(imported).readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(Optional.of(importId), PROCESSES.getProcessUuid(imported));
    }

    @Test
    void deletingAFolderDropsTheEntriesTasksAndProblemsOfItsFiles() throws Exception {
        RepositoryPath bpm = path("Del", "f/p.bpm");
        RepositoryPath adapter = path("Del", "f/a.adapter");
        repository.createProject("Del", ProjectType.STANDARD, false);
        repository.write(bpm, stream("<Workflow><Scheduler><ScheduledTime>2030.01.01 10:00:00</ScheduledTime></Scheduler></Workflow>"));
        repository.write(adapter, stream("<adapter code=\"route_003\"/>"));
        await(() -> scheduled(bpm));
        // The adapter file makes the repository's problem set non-empty before the folder is
        // deleted.
        assertFalse(RepositoryValidatorRegistry.INSTANCE.getProblemsForRepository(NAME).isEmpty());

        // The true flag addresses the folder f itself, and deleting it must reach the listeners
        // for every file inside it.
        repository.delete(new RepositoryPath(NAME, "Del", true, List.of("f")));
        // The three checks share one assertFalse, so any leftover registry entry, task or adapter
        // listing fails the test.
        assertFalse(PROCESSES.isRegistered(bpm) || scheduled(bpm) || AdapterFileRegistry.INSTANCE.getRepositoryPaths(NAME).contains(adapter));
        assertEquals(Set.of(), ProblemsRegistry.INSTANCE.getProblems(adapter));
    }

    @Test
    void aWriteRefusedByAListenerLeavesTheFileAsItWas() throws IOException {
        RepositoryPath xsl = path("Xsl", "t.xsl");
        // A minimal valid stylesheet. The second write adds a template whose select expression
        // does not parse, and the XsltException it raises must leave this content on disk.
        String valid = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>";
        repository.write(xsl, stream(valid));
        assertThrows(XsltException.class, () -> repository.write(xsl, stream(valid.replace("/>",
                "><xsl:template match=\"/\"><xsl:value-of select=\"(((\"/></xsl:template></xsl:stylesheet>"))));
        // Reading the file back shows the refused write did not replace it.
        assertEquals(valid, new String(repository.read(xsl).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void createdProjectAndChangedFolderReachTheListeners() throws Exception {
        // The true argument is the library flag, which is read back below with isLibrary.
        Project created = repository.createProject("Created", ProjectType.WEBAPP, true);
        Project reread = repository.getProject("Created");
        assertEquals(List.of(ProjectType.WEBAPP, true), List.of(reread.getProjectType(), reread.isLibrary()));
        // A newly created project has no files or empty folders.
        assertEquals(List.of(), created.getAllFilesAndEmptyDirectories());

        UUID id = UUID.randomUUID();
        // Written straight to disk without the repository, so only the onChange call below can
        // make the registry learn of it.
        write(folder.resolve("Watched/sub/w.workflow"), "<Workflow id=\"" + id + "\"/>");
        // The event names the changed folder and passes an empty list; the rescan it starts runs
        // asynchronously, which is why the lookup is awaited.
        repository.onChange(new FileSystemChangeEvent(NAME, folder.resolve("Watched/sub"), List.of()));
        RepositoryPath watched = path("Watched", "sub/w.workflow");
        await(() -> PROCESSES.getProcessUuid(watched).equals(Optional.of(id)));
        // the rescan covers every project; let it end before other tests change files
        Thread.sleep(200);
    }

    private static RepositoryPath path(String project, String file) {
        // PathSegments splits the slash-separated path, turning "flows/p.workflow" into flows and
        // p.workflow.
        return new RepositoryPath(NAME, project, false, PathSegments.toPathSegments(file));
    }

    private static List<String> describe(List<RepositoryPath> paths) {
        return paths.stream().map(p -> p.toRepositoryPathString() + " " + p.getFileType()).collect(Collectors.toList());
    }

    private static InputStream stream(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(Path file, String content) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String idOnDisk(RepositoryPath path) {
        // Parses the file as it reads through the repository now and returns the id attribute of
        // its root element.
        return new XmlTools().readFrom(repository.read(path)).getDocumentElement().getAttribute("id");
    }

    private static boolean scheduled(RepositoryPath path) {
        // The scheduler keys tasks by the path's x4db path string, and a null task means nothing
        // is scheduled for it.
        return iXscheduler.INSTANCE.getScheduledProcessTask(path.toX4dbPathString()) != null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about five seconds, then asserts once more so
        // that a condition that never held fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
