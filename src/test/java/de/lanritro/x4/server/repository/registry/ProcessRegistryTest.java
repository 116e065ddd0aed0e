/*
 * Checks that ProcessRegistry keeps its two lookups, by repository path and by process UUID, in
 * step as process files are written, copied, moved, deleted and imported, and how a bpm file finds
 * its domain model. Each write goes through the repository and the registry is read back straight
 * after, and the UUID stored in the file's id attribute must be the one the registry reports. The
 * last test writes straight to disk in two more repositories and uses scanAndRegister to load
 * them.
 */
package de.lanritro.x4.server.repository.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.x4.server.TestServer;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProcessRegistryTest {
  /**
   * The shared INSTANCE, also used by other test classes; each test here uses file names of its
   * own in project preg.
   */
  private static final ProcessRegistry REGISTRY = ProcessRegistry.INSTANCE;
  private static Repository repository;

  @BeforeAll
  static void start() {
    TestServer.start();
    repository = TestServer.newRepository("ProcessRegistryTest");
    repository.createProject("preg", ProjectType.STANDARD, false);
  }

  private static RepositoryPath path(String... segments) {
    return new RepositoryPath("ProcessRegistryTest", "preg", false, List.of(segments));
  }

  private static void write(RepositoryPath path, String xml) {
    repository.write(path, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  private static UUID idInFile(RepositoryPath path) {
    // Reads the id that the write stored on the file's root element.
    return UUID.fromString(new XmlTools().readFrom(repository.read(path)).getDocumentElement().getAttribute("id"));
  }

  /** The entry found by UUID must be the one found by path. */
  private static void assertLookupsAgree(RepositoryPath path, UUID uuid) {
    assertEquals(Optional.of(uuid), REGISTRY.getProcessUuid(path));
    // Comparing the two Optionals also fails when one lookup finds an entry and the other does
    // not.
    assertEquals(REGISTRY.getProcessRegistryEntry(path), REGISTRY.getProcessRegistryEntryByProcessUuid(uuid));
  }

  @Test
  void newFileGetsAnIdThatBothLookupsAgreeOn() {
    RepositoryPath path = path("new.workflow");
    write(path, "<Workflow/>");
    assertLookupsAgree(path, idInFile(path));
  }

  @Test
  void rewritingAnExistingFileKeepsItsIdRegistered() {
    RepositoryPath path = path("existing.workflow");
    write(path, "<Workflow/>");
    UUID uuid = idInFile(path);
    // The rewrite carries the same id, so the file keeps it and both lookups still agree on it.
    write(path, "<Workflow id=\"" + uuid + "\"><Step/></Workflow>");
    assertEquals(uuid, idInFile(path));
    assertLookupsAgree(path, uuid);
  }

  @Test
  void copyMoveAndDeleteKeepTheLookupsInStep() {
    RepositoryPath source = path("source.workflow");
    RepositoryPath copy = path("copy.workflow");
    RepositoryPath moved = path("moved.workflow");
    write(source, "<Workflow/>");
    UUID sourceUuid = idInFile(source);

    repository.copy(source, copy);
    UUID copyUuid = REGISTRY.getProcessUuid(copy).orElseThrow();
    // The source keeps its own id and entry after being copied.
    assertNotEquals(sourceUuid, copyUuid);
    assertLookupsAgree(source, sourceUuid);

    repository.move(copy, moved);
    assertFalse(REGISTRY.isRegistered(copy));
    assertLookupsAgree(moved, copyUuid);

    repository.delete(moved);
    assertFalse(REGISTRY.isRegistered(moved));
    // After the delete the UUID lookup must find nothing either, so no entry is left under the old
    // id.
    assertEquals(Optional.empty(), REGISTRY.getProcessRegistryEntryByProcessUuid(copyUuid));
  }

  @Test
  void deletingOneOfTwoFilesWithTheSameIdKeepsTheOtherFoundById() {
    RepositoryPath first = path("first.workflow");
    RepositoryPath imported = path("imported.workflow");
    write(first, "<Workflow/>");
    // The import copies first's content, so both files hold the same id; deleting first must not
    // break the id lookup for imported.
    repository.importFile(imported, repository.read(first));
    repository.delete(first);
    assertLookupsAgree(imported, idInFile(imported));
  }

  @Test
  void bpmFindsTheNamedDomainModelElseTheFirstOneBesideIt() {
    // dm holds beside.domainmodel, while none holds only an XML file, so a bpm there has no domain
    // model next to it.
    write(path("dm", "beside.domainmodel"), "<DomainModel/>");
    write(path("none", "in.xml"), "<a/>");
    // The named model sits in a models folder that is never written, yet its path is still
    // expected to be returned.
    String named = "<Workflow><DomainModel>preg/models/named.domainmodel</DomainModel></Workflow>";
    write(path("dm", "named.bpm"), named);
    write(path("dm", "plain.bpm"), "<Workflow/>");
    write(path("dm", "named.workflow"), named);
    write(path("none", "plain.bpm"), "<Workflow/>");

    assertEquals(Optional.of(path("models", "named.domainmodel")), domainModel(path("dm", "named.bpm")));
    // Without a DomainModel element, a bpm falls back to the domain model in its own folder.
    assertEquals(Optional.of(path("dm", "beside.domainmodel")), domainModel(path("dm", "plain.bpm")));
    // A workflow with the same content gets no domain model; only the bpm does.
    assertEquals(Optional.empty(), domainModel(path("dm", "named.workflow")));
    assertEquals(Optional.empty(), domainModel(path("none", "plain.bpm")));
  }

  @Test
  void bpmWrittenIntoANewFolderIsStoredAndRegisteredWithoutDomainModel() {
    RepositoryPath path = path("solo", "lonely.bpm");
    // The folder solo does not exist before this write and holds no domain model.
    write(path, "<Workflow/>");
    assertLookupsAgree(path, idInFile(path));
    assertEquals(Optional.empty(), domainModel(path));
  }

  @Test
  void sameNamedProjectsOfTwoRepositoriesKeepTheirEntries() throws IOException {
    // Both repositories have a project named Orders, written straight to disk.
    UUID first = putProcess("ProcessRegistryTestA", "flows/order.bpm");
    UUID second = putProcess("ProcessRegistryTestB", "other.bpm");
    // A full scan registers both entries. Rescanning only A's Orders afterwards must not drop B's
    // entry, even though the two projects share a name.
    REGISTRY.scanAndRegister();
    assertTrue(REGISTRY.getProcessRegistryEntryByProcessUuid(first).isPresent());
    assertTrue(REGISTRY.getProcessRegistryEntryByProcessUuid(second).isPresent());

    REGISTRY.scanAndRegister(RepositoryRegistry.getInstance().getRepository("ProcessRegistryTestA").getProject("Orders"));
    assertTrue(REGISTRY.getProcessRegistryEntryByProcessUuid(second).isPresent());
  }

  private static UUID putProcess(String repository, String file) throws IOException {
    UUID id = UUID.randomUUID();
    // Places the file under the test server root beside the other repository folders, in project
    // Orders of the named repository.
    Path path = TestServer.root().resolve(repository).resolve("Orders").resolve(file);
    Files.createDirectories(path.getParent());
    Files.writeString(path, "<Workflow id=\"" + id + "\"/>");
    return id;
  }

  private static Optional<RepositoryPath> domainModel(RepositoryPath path) {
    // Empty when the path has no registry entry or when the entry has no domain model.
    return REGISTRY.getProcessRegistryEntry(path).flatMap(ProcessRegistryEntry::getDomainModelRepositoryPath);
  }
}
