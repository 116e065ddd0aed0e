/*
 * validate reads the known path strings once, then walks the whole document from its root element,
 * testing each text and attribute value against them. A value is tested only if it contains "/"
 * and its last part has a known file type that is not a folder; every such value not in the set
 * adds one error description. Duplicate missing values collapse into one problem, since the
 * descriptions go into a set.
 */
package de.lanritro.x4.server.shared.problem.validators;

import de.lanritro.x4.server.shared.problem.rest.beans.ProblemDescription;
import de.lanritro.x4.server.shared.problem.validators.interfaces.ModelValidator;
import de.lanritro.x4.server.shared.project.beans.FileType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The {@link MissingFilesValidator} checks that the files a wad or process file names exist. Every
 * attribute value and element text that reads like the repository path string of a file (it
 * contains a "/" and ends in the extension of a known file type) must be one of the repository path
 * strings given by the supplier.
 */
public class MissingFilesValidator implements ModelValidator<Document> {

  private final Supplier<List<String>> repositoryPathsSupplier;

  public MissingFilesValidator(Supplier<List<String>> repositoryPathsSupplier) {
    this.repositoryPathsSupplier = repositoryPathsSupplier;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<ProblemDescription> validate(Document objectToValidate) {
    // Copied into a HashSet so each lookup is constant time; the supplier is called once per
    // validate.
    Set<String> existingPaths = new HashSet<>(repositoryPathsSupplier.get());
    // A set, so a missing path named in many places yields one problem.
    Set<ProblemDescription> problems = new HashSet<>();
    collectMissingFiles(objectToValidate.getDocumentElement(), existingPaths, problems);
    return problems;
  }

  @Override
  public boolean handlesFileType(FileType fileType) {
    // Applies to wad files and every type that isProcess reports true for.
    return fileType == FileType.wad || fileType.isProcess();
  }

  /**
   * Walks the node and its descendants: the attributes and the text of each element are checked.
   */
  private void collectMissingFiles(Node node, Set<String> existingPaths, Set<ProblemDescription> problems) {
    if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      // Text is trimmed, so whitespace-only text between elements becomes an empty string, which
      // has no "/" and is skipped.
      checkValue(node.getNodeValue().trim(), existingPaths, problems);
      return;
    }
    // Only elements have attributes; other nodes give null here.
    NamedNodeMap attributes = node.getAttributes();
    if (attributes != null) {
      for (int i = 0; i < attributes.getLength(); i++) {
        // Attribute values are tested as they stand, untrimmed, so surrounding spaces make a value
        // count as missing.
        checkValue(attributes.item(i).getNodeValue(), existingPaths, problems);
      }
    }
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      collectMissingFiles(children.item(i), existingPaths, problems);
    }
  }

  private void checkValue(String value, Set<String> existingPaths, Set<ProblemDescription> problems) {
    // The match is exact string equality with the supplied paths.
    if (isRepositoryPathOfFile(value) && !existingPaths.contains(value)) {
      problems.add(new ProblemDescription(getDescription(value), ProblemDescription.Type.ERROR));
    }
  }

  private boolean isRepositoryPathOfFile(String value) {
    // A value without "/" is never taken as a path, whatever it ends with.
    if (!value.contains("/")) {
      return false;
    }
    // Only the part after the last "/" decides the type; for "a/b/c" that is "c".
    FileType fileType = FileType.fromFileName(value.substring(value.lastIndexOf('/') + 1));
    return fileType != FileType.unkown && fileType != FileType.folder;
  }

  private String getDescription(String fileName) {
    return String.format("The file \"%s\" is missing.", fileName);
  }
}
