/*
 * Holds the registry data for one process: its UUID, an optional domain-model path, an in-service
 * flag and a maximum instance count. Entries are created only through the nested builder, where
 * inService defaults to true and maxInstances to 0. ProcessRegistry sets just the UUID and the
 * domain-model path, so entries it builds keep these defaults.
 */
package de.lanritro.x4.server.repository.registry;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Optional;
import java.util.UUID;

public class ProcessRegistryEntry {

  private final UUID processUuid;

  private final RepositoryPath domainModelRepositoryPath;

  private final boolean inService;

  private final int maxInstances;

  private ProcessRegistryEntry(UUID processUuid, RepositoryPath domainModelRepositoryPath, boolean inService, int maxInstances) {
    super();
    this.processUuid = processUuid;
    this.domainModelRepositoryPath = domainModelRepositoryPath;
    this.inService = inService;
    this.maxInstances = maxInstances;
  }

  public UUID getProcessUuid() {
    return processUuid;
  }

  public Optional<RepositoryPath> getDomainModelRepositoryPath() {
    // A null domain-model path, which is the default when the builder never set one, becomes an
    // empty Optional.
    return Optional.ofNullable(domainModelRepositoryPath);
  }

  public boolean isInService() {
    return inService;
  }

  public int getMaxInstances() {
    return maxInstances;
  }

  public static ProcessRegistryEntryBuilder builder() {
    return new ProcessRegistryEntryBuilder();
  }

  public static class ProcessRegistryEntryBuilder {

    private UUID processUuid;

    private RepositoryPath domainModelRepositoryPath;

    /**
     * Stays true unless withInService is called.
     */
    private boolean inService = true;

    private int maxInstances = 0;

    public ProcessRegistryEntryBuilder withProcessUuid(UUID processUuid) {
      this.processUuid = processUuid;
      return this;
    }

    public ProcessRegistryEntryBuilder withDomainModelRepositoryPath(RepositoryPath domainModelRepositoryPath) {
      this.domainModelRepositoryPath = domainModelRepositoryPath;
      return this;
    }

    public ProcessRegistryEntryBuilder withInService(boolean inService) {
      this.inService = inService;
      return this;
    }

    public ProcessRegistryEntryBuilder withMaxInstances(int maxInstances) {
      this.maxInstances = maxInstances;
      return this;
    }

    public ProcessRegistryEntry build() {
      // Copies the builder's current values into a new entry without checking them, so a missing
      // UUID stays null. The builder can be used again afterwards.
      return new ProcessRegistryEntry(processUuid, domainModelRepositoryPath, inService, maxInstances);
    }
  }
}
