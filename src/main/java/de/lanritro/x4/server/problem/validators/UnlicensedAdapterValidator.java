package de.lanritro.x4.server.problem.validators;

import com.google.common.annotations.VisibleForTesting;

import de.lanritro.integration.server.license.LicenseController;
import de.lanritro.x4.server.problem.registry.AdapterFileRegistry;
import de.lanritro.x4.server.shared.license.beans.LicensedAdapter;
import de.lanritro.x4.server.shared.problem.rest.beans.ProblemDescription;
import de.lanritro.x4.server.shared.problem.validators.interfaces.RepositoryPathBasedValidator;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The {@link UnlicensedAdapterValidator} is used to validate if adapter files in the repository are
 * licensed.
 */
public class UnlicensedAdapterValidator implements RepositoryPathBasedValidator {

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<ProblemDescription> validate(RepositoryPath objectToValidate) {
    return isAdapterLicensed(objectToValidate);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean handlesFileType(FileType fileType) {
    return fileType.isAdapter();
  }

  /**
   * This method can be overridden so that the LicenseController can be mocked in the tests.
   *
   * @return The current instance of the {@link LicenseController}
   */
  @VisibleForTesting
  protected LicenseController getLicenseController() {
    return LicenseController.INSTANCE;
  }

  /**
   * This method can be overridden so that the {@link AdapterFileRegistry} can be mocked in the tests.
   *
   * @return The current instance of the {@link AdapterFileRegistry}
   */
  @VisibleForTesting
  protected AdapterFileRegistry getAdapterFileRegistry() {
    return AdapterFileRegistry.INSTANCE;
  }

  /**
   * An adapter whose class is not among the codes of the current licence gets one WARNING problem.
   * A licensed adapter gets an empty set.
   */
  private Set<ProblemDescription> isAdapterLicensed(RepositoryPath path) {
    Set<ProblemDescription> problems = new HashSet<>();
    if (!getLicensedAdapterCodes()
        .contains(getAdapterFileRegistry().getAdapterClass(path))) {
      problems.add(new ProblemDescription(getDescription(path.getFileName()), ProblemDescription.Type.WARNING));
    }
    return problems;
  }

  /**
   * The list is rebuilt from the licence on every validation, so licence changes take effect
   * without restarting the validator.
   */
  private List<String> getLicensedAdapterCodes() {
    return getLicenseController().getLicenseInformation().getAdapters().stream()
        .map(LicensedAdapter::getCode)
        .collect(Collectors.toList());
  }

  private String getDescription(String adapterName) {
    return String.format("The adapter \"%s\" is not licensed.", adapterName);
  }
}
