/*
 * Checks how writing, copying, moving, deleting and importing process files changes the
 * scheduler's tasks, which are read back from iXscheduler by each file's x4db path string.
 * Registrations happen asynchronously, so each test calls settle after its changes. settle
 * rewrites a marker process with a new run count and waits until the scheduler shows that count,
 * and because registrations run in order, every earlier registration has run by then. settled
 * counts the markers across all tests, so each settle waits for a count that no earlier call used.
 */
package de.lanritro.x4.server.repository.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.services.scheduler.ProcessTask;
import de.lanritro.integration.server.services.scheduler.iXscheduler;
import de.lanritro.x4.server.TestServer;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SchedulerRegistrationTest {
  /**
   * A range that starts at a given time and ends after 5 runs, a later ScheduledTime, and a
   * recurrence every 2 days. The tests expect the range start to be used as the start and the
   * period to read 2d.
   */
  private static final String DAILY = "<Scheduler><Range start=\"2030.01.02 03:04:05\" type=\"Count\" end=\"5\"/>"
      + "<ScheduledTime>2031.01.01 00:00:00</ScheduledTime><Recurrence type=\"daily\" value=\"2\"/></Scheduler>";
  private static Repository repository;
  /**
   * Incremented by each settle, so every marker write carries a count the scheduler has not yet
   * shown.
   */
  private static int settled;

  @BeforeAll
  static void start() {
    TestServer.start();
    repository = TestServer.newRepository("SchedulerRegistrationTest");
    repository.createProject("sched", ProjectType.STANDARD, false);
  }

  private static RepositoryPath path(String name) {
    return new RepositoryPath("SchedulerRegistrationTest", "sched", false, List.of(name));
  }

  private static InputStream process(String scheduler) {
    return new ByteArrayInputStream(("<Workflow>" + scheduler + "</Workflow>").getBytes(StandardCharsets.UTF_8));
  }

  private static ProcessTask task(RepositoryPath path) {
    return iXscheduler.INSTANCE.getScheduledProcessTask(path.toX4dbPathString());
  }

  private static Date date(int year, int month, int day, int hour, int minute, int second) {
    // Converts in the JVM's default zone, the zone in which the tests expect the scheduler to read
    // the times in the file.
    return Date.from(LocalDateTime.of(year, month, day, hour, minute, second).atZone(ZoneId.systemDefault()).toInstant());
  }

  /**
   * Registrations run one at a time in order, so once a marker written last is registered, all
   * earlier registrations have run.
   */
  private static void settle() throws InterruptedException {
    RepositoryPath marker = path("marker.workflow");
    int count = ++settled;
    repository.write(marker, process("<Scheduler><ScheduledTime>2030.01.01 00:00:00</ScheduledTime><Range type=\"Count\" end=\"" + count + "\"/></Scheduler>"));
    // After ten seconds the assertion fails instead of the loop running forever.
    long deadline = System.currentTimeMillis() + 10_000;
    // Both conditions are needed: the task may be missing, or it may still hold the previous
    // marker's count.
    while (task(marker) == null || task(marker).getCount() != count) {
      assertTrue(System.currentTimeMillis() < deadline, "registration timed out");
      Thread.sleep(10);
    }
  }

  @Test
  void writingAScheduledProcessRegistersItsValues() throws Exception {
    RepositoryPath path = path("daily.workflow");
    repository.write(path, process(DAILY));
    settle();
    ProcessTask task = task(path);
    assertEquals(path.toX4dbPathString(), task.getId());
    assertEquals(date(2030, 1, 2, 3, 4, 5), task.getStart());
    // A Count range leaves the end null and stores the run count instead.
    assertNull(task.getEnd());
    assertEquals("2d", task.getPeriod());
    assertEquals(5, task.getCount());
  }

  @Test
  void dateRangeStartsAtScheduledTime() throws Exception {
    RepositoryPath path = path("dated.workflow");
    // The spaces around the ScheduledTime text are expected to be ignored; with a Date range the
    // start comes from ScheduledTime and the end from the range.
    repository.write(path, process("<Scheduler><ScheduledTime> 2030.01.02 03:04:05 </ScheduledTime>"
        + "<Range type=\"Date\" end=\"2030.02.03 04:05:06\"/><Recurrence type=\"MINUTELY\" value=\"15\"/></Scheduler>"));
    settle();
    ProcessTask task = task(path);
    assertEquals(date(2030, 1, 2, 3, 4, 5), task.getStart());
    assertEquals(date(2030, 2, 3, 4, 5, 6), task.getEnd());
    // MINUTELY with value 15 gives the period 15m; with daily above, both upper and lower case
    // recurrence types are accepted.
    assertEquals("15m", task.getPeriod());
    // A Date range leaves the count null.
    assertNull(task.getCount());
  }

  @Test
  void noSchedulerOrNoStartRemovesTheTask() throws Exception {
    RepositoryPath path = path("unscheduled.workflow");
    repository.write(path, process(DAILY));
    settle();
    assertNotNull(task(path));
    // A scheduler without a ScheduledTime, and later a process with no scheduler at all, each
    // remove the existing task.
    repository.write(path, process("<Scheduler><Range type=\"Count\" end=\"3\"/></Scheduler>"));
    settle();
    assertNull(task(path));
    repository.write(path, process(DAILY));
    settle();
    assertNotNull(task(path));
    repository.write(path, process(""));
    settle();
    assertNull(task(path));
  }

  @Test
  void deleteMoveAndCopyFollowTheSourceTask() throws Exception {
    RepositoryPath source = path("source.workflow");
    RepositoryPath moved = path("moved.workflow");
    repository.write(source, process(DAILY));
    settle();
    repository.copy(source, path("copy.workflow"));
    repository.move(source, moved);
    // The move has removed the source task before settle is called; the copy and the moved file
    // are checked only after settle.
    assertNull(task(source));
    settle();
    assertEquals("2d", task(path("copy.workflow")).getPeriod());
    assertEquals("2d", task(moved).getPeriod());
    repository.delete(moved);
    assertNull(task(moved));

    // An imported process is not registered, so its copy and its move are not either.
    RepositoryPath imported = path("imported.workflow");
    // importFile registers no task, so the copy and the move that follow have no task to carry
    // over.
    repository.importFile(imported, process(DAILY));
    repository.copy(imported, path("importedCopy.workflow"));
    repository.move(imported, path("importedMoved.workflow"));
    settle();
    assertNull(task(path("importedCopy.workflow")));
    assertNull(task(path("importedMoved.workflow")));
  }

  @Test
  void badDateOrRangeTypeLeavesTheTaskUnchanged() throws Exception {
    RepositoryPath path = path("kept.workflow");
    repository.write(path, process(DAILY));
    settle();
    ProcessTask task = task(path);
    // An unknown range type, and below a date written with dashes, must leave the task in place;
    // assertSame checks it is the same object and not an equal task created anew.
    repository.write(path, process(DAILY.replace("Count", "Times")));
    settle();
    assertSame(task, task(path));
    repository.write(path, process(DAILY.replace("2030.01.02", "2030-01-02")));
    settle();
    assertSame(task, task(path));
  }
}
