/*
 * Acts as the single registry and controller for process files parsed as XML Documents. Two
 * concurrent maps are kept side by side: one from path to entry and a reverse index from process
 * UUID to path, and every change is mirrored in both. An entry's UUID comes from the root
 * element's id attribute. For bpm files, the entry also records a domain-model path, taken from a
 * DomainModel element or from the first domain-model file found. A per-project scan removes that
 * project's entries and rebuilds them, and the no-argument scan does this for every project.
 */
package de.lanritro.x4.server.repository.registry;

import com.google.common.base.Strings;

import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.project.repository.InternalProjectExplorer;
import de.lanritro.x4.server.project.repository.Projects;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ProcessRegistry implements FileModelRegistry<Document>, FileModelController<Document> {

  public static final ProcessRegistry INSTANCE = new ProcessRegistry();

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessRegistry.class);

  private static final String PROCESS_UUID_ATTRIBUTE = "id";

  private static final String PROCESS_DOMAINMODELL_ELEMENT = "DomainModel";

  /**
   * Primary map from path to entry. isRegistered and the lookup methods read it.
   */
  private Map<RepositoryPath, ProcessRegistryEntry> processRegistryEntryByRepositoryPath = new ConcurrentHashMap<>();

  /**
   * Reverse index from UUID to path. If two paths carry the same UUID, the later put wins, so a
   * UUID lookup returns the last path registered under it.
   */
  private Map<UUID, RepositoryPath> processRepositoryPathByProcessUuid = new ConcurrentHashMap<>();

  private final XmlTools xmlTools = new XmlTools();

  private ProcessRegistry() {}

  public boolean isRegistered(RepositoryPath repositoryPath) {
    return processRegistryEntryByRepositoryPath.containsKey(repositoryPath);
  }

  public Optional<UUID> getProcessUuid(RepositoryPath repositoryPath) {
    return Optional.ofNullable(processRegistryEntryByRepositoryPath.get(repositoryPath))
      .map(ProcessRegistryEntry::getProcessUuid);
  }

  public Optional<ProcessRegistryEntry> getProcessRegistryEntry(RepositoryPath repositoryPath) {
    return Optional.ofNullable(processRegistryEntryByRepositoryPath.get(repositoryPath));
  }

  public Optional<ProcessRegistryEntry> getProcessRegistryEntryByProcessUuid(UUID processUuid) {
    // The lookup is empty when the UUID is unknown or when its path no longer has an entry.
    return Optional.ofNullable(processRepositoryPathByProcessUuid.get(processUuid))
      .map(processRegistryEntryByRepositoryPath::get);
  }

  @Override
  public void unregister(RepositoryPath repositoryPath) {
    // The UUID of the removed entry is dropped only while it still points at this path, so another
    // file with the same UUID stays found. Unregistering an unknown path changes nothing.
    ProcessRegistryEntry processRegistryEntry = processRegistryEntryByRepositoryPath.remove(repositoryPath);
    if (processRegistryEntry != null) {
      processRepositoryPathByProcessUuid.remove(processRegistryEntry.getProcessUuid(), repositoryPath);
    }
  }

  @Override
  public void scanAndRegister() {
    // Each project from Projects is resolved through InternalProjectExplorer and then rescanned on
    // its own.
    Projects.getProjects().stream()
      .map(InternalProjectExplorer::getProject)
      .forEach(this::scanAndRegister);
  }

  @Override
  public void scanAndRegister(Project project) {
    // Removing before rebuilding drops entries for files that no longer exist in the project.
    unregisterProject(project);
    registerProject(project);
  }

  @Override
  public void register(RepositoryPath path, Document model) {
    // put replaces any earlier entry for the same path. The UUID comes from the document, or a
    // random one when the id is missing or malformed; that random UUID is not written back into
    // the file.
    ProcessRegistryEntry processRegistryEntry = createProcessRegistryEntry(path, model);
    processRegistryEntryByRepositoryPath.put(path, processRegistryEntry);
    processRepositoryPathByProcessUuid.put(processRegistryEntry.getProcessUuid(), path);
  }

  @Override
  public Optional<Document> get(RepositoryPath path) {
    // The file is read and parsed from the repository on every call, so nothing is cached. The
    // Optional is empty only when parsing yields null, and an IOException surfaces as
    // RepositoryException.
    return Optional.ofNullable(readAndUnmarshal(path));
  }

  @Override
  public Document updateObjectIdentifier(RepositoryPath path, Document model) {
    UUID newProcessUuid = UUID.randomUUID();
    // Writes a random UUID into the root id attribute. The model is changed in place and returned,
    // and the path argument is not used.
    model.getDocumentElement().setAttribute(PROCESS_UUID_ATTRIBUTE, newProcessUuid.toString());
    return model;
  }

  @Override
  public Document unmarshal(InputStream inputStream) {
    try (InputStream closeInputStream = inputStream) {
      return xmlTools.readFrom(inputStream);
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      throw new RepositoryException(e.getMessage(), e);
    }
  }

  @Override
  public InputStream marshal(Document model) {
    // The pretty-printed XML is wrapped in an in-memory stream.
    return new ByteArrayInputStream(
        xmlTools.asBytesPrettyPrinted(model));
  }

  private UUID extractProcessUuid(Document processDocument) {
    try {
      // DOM returns an empty string for an absent attribute, and both an absent and an empty id
      // lead to a random UUID. A malformed value throws IllegalArgumentException, which is logged
      // as a warning and also falls back to a random UUID.
      String uuidAsString = processDocument.getDocumentElement().getAttribute(PROCESS_UUID_ATTRIBUTE);
      if (!Strings.isNullOrEmpty(uuidAsString)) {
        return UUID.fromString(uuidAsString);
      }
    } catch (IllegalArgumentException e) {
      LOGGER.warn(e.getMessage(), e);
    }
    return UUID.randomUUID();
  }

  private Optional<RepositoryPath> extractDomainModelRepositoryPath(RepositoryPath processRepositoryPath, Document processDocument) {
    String repositoryName = processRepositoryPath.getRepository();
    // get the referenced domainmodel
    Optional<RepositoryPath> referencedDomainModelRepositoryPath =
        xmlTools.selectOneElement(PROCESS_DOMAINMODELL_ELEMENT, processDocument.getDocumentElement())
          .map(Node::getTextContent)
          .filter(e -> !Strings.isNullOrEmpty(e))
          .map(e -> toRepositoryPath(repositoryName, e));
    // Uses the text of the DomainModel element if it is present and non-empty, resolved in the
    // same repository as the process.
    if (referencedDomainModelRepositoryPath.isPresent()) {
      return referencedDomainModelRepositoryPath;
    }
    // get the first available domainmodel file
    return RepositoryRegistry.getInstance()
      .getRepository(repositoryName)
      .getProject(processRepositoryPath.getProject())
      .getAllFilesAndEmptyDirectories(processRepositoryPath)
      .stream()
      .filter(e -> e.getFileType() == FileType.domainmodel)
      .findFirst();
  }

  private ProcessRegistryEntry createProcessRegistryEntry(RepositoryPath processRepositoryPath, Document processDocument) {
    ProcessRegistryEntry.ProcessRegistryEntryBuilder builder = ProcessRegistryEntry.builder();
    builder.withProcessUuid(extractProcessUuid(processDocument));
    // Only bpm files look up a domain model. Other process types get an entry with no domain-model
    // path.
    if (processRepositoryPath.getFileType() == FileType.bpm) {
      extractDomainModelRepositoryPath(processRepositoryPath, processDocument)
        .ifPresent(builder::withDomainModelRepositoryPath);
    }
    return builder.build();
  }

  private RepositoryPath toRepositoryPath(String repositoryName, String path) {
    // Segments [A, b, c] give project A and inner path [b, c]. At least one segment is needed,
    // since get(0) throws on an empty list.
    List<String> pathSegments = PathSegments.toPathSegments(path);
    return new RepositoryPath(repositoryName, pathSegments.get(0), false, pathSegments.subList(1, pathSegments.size()));
  }

  private Document readAndUnmarshal(RepositoryPath path) {
    return unmarshal(RepositoryRegistry.getInstance().getRepository(path.getRepository()).read(path));
  }

  private ProcessRegistryEntry createProcessRegistryEntry(RepositoryPath processRepositoryPath) {
    return createProcessRegistryEntry(processRepositoryPath, readAndUnmarshal(processRepositoryPath));
  }

  private void registerProject(Project project) {
    // All entries are built before either map is touched. An exception while reading any process
    // file therefore leaves this project with no entries, because unregisterProject already ran.
    Map<RepositoryPath, ProcessRegistryEntry> entriesToAdd = project.getAllFilesAndEmptyDirectories().stream()
        .filter(e -> e.getFileType().isProcess())
        .collect(Collectors.toMap(
            Function.identity(),
            this::createProcessRegistryEntry));

    processRegistryEntryByRepositoryPath.putAll(entriesToAdd);
    entriesToAdd.forEach((path, entry) -> processRepositoryPathByProcessUuid.put(entry.getProcessUuid(), path));
  }

  private void unregisterProject(Project project) {
    // Search all entries of the project in its repository and collect their processUuids
    Map<RepositoryPath, UUID> entriesToDelete = this.processRegistryEntryByRepositoryPath.entrySet().stream()
        .filter(e -> e.getKey().getRepository().equals(project.getProjectRootRepositoryPath().getRepository()) && e.getKey().getProject().equals(project.getName()))
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            e -> e.getValue().getProcessUuid()));
    // Remove the entries from the registry
    entriesToDelete.keySet().forEach(processRegistryEntryByRepositoryPath::remove);
    // Each UUID is removed only while it still maps to the deleted path.
    entriesToDelete.forEach((path, uuid) -> processRepositoryPathByProcessUuid.remove(uuid, path));
  }
}
