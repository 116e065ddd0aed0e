/*
 * Checks how the problems found in a repository's files reach the registries that report them.
 * Setup writes a small repository to disk: a standard project P with adapters, an XSL file and two
 * workflows, a webapp project W whose wad names two pages, and an X4Common project. It registers
 * the repository with RepositoryValidatorRegistry, scans each project into the problem-file and
 * adapter registries, runs one full analysis and keeps the result. The tests then write, move and
 * delete files through Repository and read the problems back through RepositoryValidatorRegistry
 * and ProblemsRegistry, whose state lasts across tests.
 */
package de.lanritro.x4.server.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.license.LicenseController;
import de.lanritro.x4.server.TestServer;
import de.lanritro.x4.server.problem.registry.AdapterFileRegistry;
import de.lanritro.x4.server.problem.registry.ProblemFilesRegistry;
import de.lanritro.x4.server.problem.registry.ProblemsRegistry;
import de.lanritro.x4.server.problem.validators.UnlicensedAdapterValidator;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.shared.license.beans.LicenseInformation;
import de.lanritro.x4.server.shared.license.beans.LicensedAdapter;
import de.lanritro.x4.server.shared.problem.rest.beans.Problem;
import de.lanritro.x4.server.shared.problem.rest.beans.ProblemDescription;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProblemViewTest {

  /**
   * Names both the folder under the test server root and the registered repository; every path
   * helper builds on it.
   */
  private static final String REPO = "ProblemViewTest";

  private static Repository repository;

  /**
   * Taken in setup before any test changes files, so tests that later alter P/bad.workflow or W do
   * not change what the analysis test compares.
   */
  private static Set<Problem> firstAnalysis;

  @BeforeAll
  static void startWithRepository() throws IOException {
    Path folder = TestServer.start().resolve(REPO);
    put(folder, "P/old.adapter", "<adapter code=\"route_003\"/>");
    put(folder, "P/new.adapter", "<adapter code=\"route_999\"/>");
    put(folder, "P/ok.xsl", "<xsl/>");
    // ok.workflow refers to ok.xsl, which exists, so it yields no problem; bad.workflow names
    // missing.xsl through an attribute and is expected to be reported as missing.
    put(folder, "P/ok.workflow", "<process><ref>P/ok.xsl</ref></process>");
    put(folder, "P/bad.workflow", "<process><step xsl=\"P/missing.xsl\"/></process>");
    put(folder, "W/.project", "type=WEBAPP");
    // The wad names one page as element text and one through a ref attribute; only start.page is
    // written, so later.page is expected to be reported missing against the project W rather than
    // against the wad file.
    put(folder, "W/app.wad", "<wad><page>W/pages/start.page</page><page ref=\"W/pages/later.page\"/></wad>");
    put(folder, "W/pages/start.page", "<page/>");
    // A copy of the adapter that is reported deprecated in P; the first test expects nothing to be
    // reported for this X4Common copy.
    put(folder, "X4Common/old.adapter", "<adapter code=\"route_003\"/>");
    repository = TestServer.newRepository(REPO);

    // What serverStarted and licenseLoaded do, for this repository made after the start
    RepositoryValidatorRegistry.INSTANCE.register(REPO);
    for (Project project : repository.getProjects()) {
      // Both registries are filled for every project before analyze runs, and the first test
      // expects the analysis to cover these files.
      ProblemFilesRegistry.INSTANCE.scanAndRegister(project);
      AdapterFileRegistry.INSTANCE.scanAndRegister(project);
    }
    RepositoryValidatorRegistry.INSTANCE.analyze(REPO, false);
    firstAnalysis = problems();
  }

  @Test
  void analysingTheRepositoryReportsEveryProblemAndHidesX4Common() {
    // Exactly five problems are expected: old.adapter is deprecated and unlicensed, new.adapter is
    // only unlicensed, bad.workflow has a missing XSL and W has a missing page. Set equality fails
    // on any extra entry, so the X4Common adapter and the valid files must add nothing.
    assertEquals(Set.of(
        problem("P/old.adapter", "The adapter \"old.adapter\" is deprecated.", ProblemDescription.Type.ERROR),
        problem("P/old.adapter", "The adapter \"old.adapter\" is not licensed.", ProblemDescription.Type.WARNING),
        problem("P/new.adapter", "The adapter \"new.adapter\" is not licensed.", ProblemDescription.Type.WARNING),
        problem("P/bad.workflow", missing("P/missing.xsl"), ProblemDescription.Type.ERROR),
        new Problem(new RepositoryPath(REPO, "W"), new ProblemDescription(missing("W/pages/later.page"), ProblemDescription.Type.ERROR))),
        firstAnalysis);
  }

  @Test
  void writingAFaultyThenAFixedFileAddsThenRemovesItsProblem() {
    Problem problem = problem("P/w.workflow", missing("P/nope.xsl"), ProblemDescription.Type.ERROR);
    // Writing through the repository is enough to validate the file again; no analyze call
    // follows.
    write("P/w.workflow", "<process><ref>P/nope.xsl</ref></process>");
    assertTrue(problems().contains(problem));

    // Pointing the reference at the existing ok.xsl must remove the earlier problem.
    write("P/w.workflow", "<process><ref>P/ok.xsl</ref></process>");
    assertFalse(problems().contains(problem));
  }

  @Test
  void movingCarriesProblemsAndDeletingDropsThem() {
    RepositoryPath source = path("P/bad.workflow");
    RepositoryPath target = path("P/sub/moved.workflow");
    ProblemDescription description = new ProblemDescription(missing("P/missing.xsl"), ProblemDescription.Type.ERROR);

    // After the move no problem is left under the source path, and the target carries the same
    // missing-XSL description.
    repository.move(source, target);
    assertEquals(Set.of(), ProblemsRegistry.INSTANCE.getProblems(source));
    assertEquals(Set.of(description), descriptions(ProblemsRegistry.INSTANCE.getProblems(target)));

    repository.delete(target);
    assertEquals(Set.of(), ProblemsRegistry.INSTANCE.getProblems(target));
    // The delete must also remove the problem from the repository-wide view, not only from the
    // lookup by path.
    assertFalse(descriptions(ProblemsRegistry.INSTANCE.getProblems(REPO)).contains(description));
  }

  @Test
  void writingAPageValidatesTheWadOfItsWebappProject() {
    Problem problem = new Problem(new RepositoryPath(REPO, "W"), new ProblemDescription(missing("W/pages/later.page"), ProblemDescription.Type.ERROR));
    // Holds from setup: the wad's missing page is recorded against project W.
    assertTrue(ProblemsRegistry.INSTANCE.getProblems(REPO).contains(problem));

    // Writing the page must validate the wad of its webapp project again, not just the page
    // itself, so the project's problem disappears.
    write("W/pages/later.page", "<page/>");
    assertFalse(problems().contains(problem));
  }

  @Test
  void aFileGoneBeforeItsCheckLeavesLaterFilesChecked() {
    // gone.workflow is deleted right after it is written; later.adapter, written afterwards, must
    // still be checked, so the vanished file must not stop later files from being checked.
    write("P/gone.workflow", "<process><ref>P/nope.xsl</ref></process>");
    repository.delete(path("P/gone.workflow"));
    write("P/later.adapter", "<adapter code=\"route_001\"/>");
    assertTrue(problems().contains(problem("P/later.adapter", "The adapter \"later.adapter\" is deprecated.", ProblemDescription.Type.ERROR)));
  }

  @Test
  void unregisteredProblemsLeaveTheRepositoryViewToo() {
    Problem problem = problem("P/ok.xsl", "A problem.", ProblemDescription.Type.ERROR);
    // The problem is registered and unregistered directly, without validation; the repository-wide
    // set must lose it as well.
    ProblemsRegistry.INSTANCE.register(path("P/ok.xsl"), Set.of(problem));
    ProblemsRegistry.INSTANCE.unregisterProblems(path("P/ok.xsl"), Set.of(problem));
    assertFalse(ProblemsRegistry.INSTANCE.getProblems(REPO).contains(problem));
  }

  @Test
  void listedPathsAreACopyAndAFileWrittenTwiceThenDeletedIsNoLongerListed() {
    // Taken before the write, this collection must not grow when the registry does. Writing the
    // file twice and then deleting it must remove the path completely.
    Collection<RepositoryPath> listed = ProblemFilesRegistry.INSTANCE.getRepositoryPaths(REPO);
    write("P/twice.workflow", "<process/>");
    assertFalse(listed.contains(path("P/twice.workflow")));
    write("P/twice.workflow", "<process/>");
    repository.delete(path("P/twice.workflow"));
    assertFalse(ProblemFilesRegistry.INSTANCE.getRepositoryPaths(REPO).contains(path("P/twice.workflow")));
  }

  @Test
  void aLicensedAdapterHasNoProblem() {
    // A stub whose licence lists only route_999, the code written into new.adapter.
    LicenseController licence = new LicenseController() {
      @Override
      public LicenseInformation getLicenseInformation() {
        return new LicenseInformation(List.of(new LicensedAdapter("route_999")));
      }
    };
    // Overrides the protected hook so the validator reads the stub licence.
    UnlicensedAdapterValidator validator = new UnlicensedAdapterValidator() {
      @Override
      protected LicenseController getLicenseController() {
        return licence;
      }
    };

    // new.adapter's code is licensed, so it has no problem; old.adapter's code is not, which gives
    // one warning.
    assertEquals(Set.of(), validator.validate(path("P/new.adapter")));
    assertEquals(Set.of(new ProblemDescription("The adapter \"old.adapter\" is not licensed.", ProblemDescription.Type.WARNING)),
        validator.validate(path("P/old.adapter")));
  }

  private static Set<Problem> problems() {
    return RepositoryValidatorRegistry.INSTANCE.getProblemsForRepository(REPO);
  }

  private static Set<ProblemDescription> descriptions(Set<Problem> problems) {
    // Keeps only the descriptions, so a check can ignore which path each problem was recorded
    // under.
    return Set.copyOf(problems.stream().map(Problem::getProblemDescription).toList());
  }

  private static void put(Path folder, String file, String content) throws IOException {
    Path path = folder.resolve(file);
    // Parent folders are created first because Files.writeString does not create them.
    Files.createDirectories(path.getParent());
    Files.writeString(path, content);
  }

  private static void write(String file, String content) {
    repository.write(path(file), new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
  }

  private static RepositoryPath path(String file) {
    // The first segment is the project and the rest is the path inside it; for example
    // "W/pages/start.page" gives project W with segments pages and start.page. The false flag is
    // the one RepositoryTest sets to true when it deletes a folder.
    List<String> segments = List.of(file.split("/"));
    return new RepositoryPath(REPO, segments.get(0), false, segments.subList(1, segments.size()));
  }

  private static Problem problem(String file, String description, ProblemDescription.Type type) {
    return new Problem(path(file), new ProblemDescription(description, type));
  }

  private static String missing(String file) {
    // Builds the exact text expected for a missing reference.
    return "The file \"" + file + "\" is missing.";
  }
}
