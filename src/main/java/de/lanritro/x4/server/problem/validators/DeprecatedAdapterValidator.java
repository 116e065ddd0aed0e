/*
 * Flags adapter files whose adapter class matches a fixed list of deprecated identifiers. The
 * validator handles only adapter file types. For each path it looks up the adapter class through
 * the shared AdapterFileRegistry and checks it against the list. A match yields a single ERROR
 * problem named after the file, and no match yields an empty set.
 */
package de.lanritro.x4.server.problem.validators;

import de.lanritro.x4.server.problem.registry.AdapterFileRegistry;
import de.lanritro.x4.server.shared.problem.rest.beans.ProblemDescription;
import de.lanritro.x4.server.shared.problem.validators.interfaces.RepositoryPathBasedValidator;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeprecatedAdapterValidator implements RepositoryPathBasedValidator {

  private static final String HTTP_TRANSFER = "route_003";
  private static final String FTP_TRANSFER = "route_001";
  private static final String FILE_SYSTEM = "route_006";
  private static final String SMS = "route_007";
  private static final String SFTP_TRANSFER = "route_008";
  private static final String ELASTICSEARCH_CONNECTOR = "de.lanritro.integration.adapter.elastic.ElasticsearchConnector";
  private static final String ELASTICSEARCH_TIMESERIES = "de.lanritro.integration.adapter.elastic.ElasticsearchTimeSeries";
  private static final String FILESYSTEM_BULK = "de.lanritro.integration.adapter.filesystem.Bulk";
  /**
   * Holds five route codes and three fully qualified class names. The contains check compares them
   * with equals, so a value must match exactly, including case, to count as deprecated.
   */
  private final List<String> supplierNames = Arrays.asList(HTTP_TRANSFER, FTP_TRANSFER, FILE_SYSTEM, SMS,
      SFTP_TRANSFER, ELASTICSEARCH_CONNECTOR, ELASTICSEARCH_TIMESERIES, FILESYSTEM_BULK);

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<ProblemDescription> validate(RepositoryPath objectToValidate) {
    return isAdapterDeprecated(objectToValidate);
  }

  @Override
  public boolean handlesFileType(FileType fileType) {
    // Limits this validator to files whose type reports itself as an adapter.
    return fileType.isAdapter();
  }

  private Set<ProblemDescription> isAdapterDeprecated(RepositoryPath path) {
    Set<ProblemDescription> problems = new HashSet<>();
    // When extractAdapterClass returns null, the check is false and no problem is reported,
    // because the list holds no null element.
    if (supplierNames.contains(AdapterFileRegistry.INSTANCE.extractAdapterClass(path))) {
      problems.add(new ProblemDescription(getDescription(path.getFileName()), ProblemDescription.Type.ERROR));
    }
    return problems;
  }

  private String getDescription(String adapterName) {
    return String.format("The adapter \"%s\" is deprecated.", adapterName);
  }
}
