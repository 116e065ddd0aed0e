/*
 * Keeps scheduler tasks in step with process files in the repository. After serverStarted
 * registers it as a repository listener, a delete removes the task directly, while writes, copies
 * and moves queue a SchedulerRegistrationTask on a single background thread. That task reads the
 * process XML and takes /Workflow/Scheduler. From it the task derives a start time, an optional
 * end date or run count and a recurrence period, then adds a ProcessTask keyed by the x4db path
 * string. If there is no schedule or no start time, it removes that key instead.
 */
package de.lanritro.x4.server.repository.process;

import de.lanritro.integration.server.services.scheduler.ProcessTask;
import de.lanritro.integration.server.services.scheduler.iXscheduler;
import de.lanritro.x4.server.bootstrap.BootstrapListener;
import de.lanritro.x4.server.exceptions.ScheduleConfigurationException;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.RepositoryListenerAdapter;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Listener-class used to integrate the scheduler-task-handling right into the repository framework: 
 * If a process gets deleted it is removed from the scheduler, if a process has been written, copied or moved
 * its scheduler configuration is read and the process is registered at the scheduler.
 */
public class SchedulerRegistration extends RepositoryListenerAdapter implements BootstrapListener {    
    
    private static final String SCHEDULED_TIME = "ScheduledTime";
    private static final String RECURRENCE = "Recurrence";
    private static final String RANGE = "Range";
    private static final String TYPE = "type";
    private static final String START = "start";
    private static final String END = "end";
    private static final String VALUE = "value";
    private static final String COUNT = "Count";
    private static final String DATE = "Date";
    /**
     * Year.month.day followed by 24-hour time with seconds, parsed in the JVM's default time zone.
     */
    private static final String DATE_PATTERN = "yyyy.MM.dd HH:mm:ss";
    
    /**
     * A single worker thread runs tasks one at a time in submission order, so repeated writes of
     * one process are registered in the order they happened.
     */
    private final ExecutorService service;
    private final XmlTools xmlTools;
    
    public SchedulerRegistration() {
        this.service = Executors.newSingleThreadExecutor();
        this.xmlTools = new XmlTools();
    }
    
    @Override
    public void afterDelete(final RepositoryPath repositoryPath, final Project project) {
        if (repositoryPath.getFileType().isProcess()) {
            // Runs on the caller's thread; the key is the same x4db path string that every
            // registration here uses.
            iXscheduler.INSTANCE.removeTask(repositoryPath.toX4dbPathString());
        }
    }

    @Override
    public void afterWrite(final RepositoryPath repositoryPath, final boolean existingFile) {
        if (repositoryPath.getFileType().isProcess()) {
            service.submit(new SchedulerRegistrationTask(repositoryPath));
        }       
    }
    
    @Override
    public void afterCopy(final RepositoryPath sourceRepositoryPath, final RepositoryPath targetRepositoryPath) {
        // Registers the copy only when the source is currently scheduled. The task still reads the
        // target's own XML, so the target's schedule decides the result.
        if (sourceRepositoryPath.getFileType().isProcess() && iXscheduler.INSTANCE.getScheduledProcessTask(sourceRepositoryPath.toX4dbPathString()) != null) {
            service.submit(new SchedulerRegistrationTask(targetRepositoryPath));
        } 
    }
    
    @Override
    public void afterMove(final RepositoryPath sourceRepositoryPath, final RepositoryPath targetRepositoryPath) {
        // The short-circuit order matters: removal is attempted only for process sources, and the
        // target is registered only if a task was actually removed and the target is still a
        // process.
        if(sourceRepositoryPath.getFileType().isProcess() && iXscheduler.INSTANCE.removeTask(sourceRepositoryPath.toX4dbPathString()) && targetRepositoryPath.getFileType().isProcess()){
            service.submit(new SchedulerRegistrationTask(targetRepositoryPath));
        }
    }

    @Override
    public void serverStarted() {
        // Listening starts only here, so repository changes made before the server starts never
        // reach the scheduler.
        RepositoryRegistry.getInstance().addListener(this);
    }

    @Override
    public void licenseLoaded() {
        //nothing to do
    }

    @Override
    public void serverShutdown() {
        // shutdownNow interrupts a running task and drops queued ones, so pending registrations
        // are not carried out.
        service.shutdownNow();
    }
    
    /**
     * Maps a recurrence type to the unit letter appended to its value. MINUTELY and MONTHLY differ
     * only by letter case, "m" versus "M".
     */
    private enum SchedulePeriod {
        SECONDLY("s"), MINUTELY("m"), HOURLY("h"), DAILY("d"), WEEKLY("w"), MONTHLY("M"), YEARLY("y");

        private String unit;

        SchedulePeriod(String unit) {
            this.unit = unit;
        }

        public String getUnit() {
            return unit;
        }
    }
    
    private class SchedulerRegistrationTask implements Runnable {
        private final RepositoryPath processPath;
        
        public SchedulerRegistrationTask(RepositoryPath processPath) {
            this.processPath = processPath;
        }
        
        @Override
        public void run() {
            // Any exception thrown here ends up in the Future returned by submit, which is not
            // kept. If the exception happens before addTask, the scheduler is left unchanged.
            final Repository repository = RepositoryRegistry.getInstance().getRepository(processPath.getRepository());
            final Document processDocument = xmlTools.readFrom(repository.read(processPath));
            final Optional<Element> schedule = xmlTools.selectOneElement("/Workflow/Scheduler", processDocument);
            if (schedule.isPresent()) {
                handleRegistration(schedule.get());  
            } else {
                // A missing Scheduler element means the file is not scheduled, so any earlier task
                // for this path is removed.
                iXscheduler.INSTANCE.removeTask(processPath.toX4dbPathString());
            }
        }

        private void handleRegistration(Element scheduleElement) {
            Optional<Date> scheduledTime = getTextContent(xmlTools::selectOneElement, SCHEDULED_TIME, scheduleElement).map(this::parseDate);
            Optional<Date> rangeStart = getAttributeValue("Range/@start", scheduleElement).map(this::parseDate);            
            Optional<String> rangeEnd = getAttributeValue("Range/@end", scheduleElement);
            Optional<String> rangeType = getAttributeValue("Range/@type", scheduleElement);
            
            // The Range start takes precedence over ScheduledTime. If neither is present, the
            // process is unscheduled and nothing is added.
            Date startTime = null;
            if (rangeStart.isPresent()) {
                startTime = rangeStart.get();
            } else {
                if (scheduledTime.isPresent()) {
                    startTime = scheduledTime.get();
                } else {
                    iXscheduler.INSTANCE.removeTask(processPath.toX4dbPathString());
                    return;
                }
            }
            
            Date endTime = null;
            Integer executionCount = null;
            // The range applies only when both type and end are set, and the type is matched
            // case-sensitively. "Count" parses end as an integer run count, and bad text throws a
            // NumberFormatException unwrapped. "Date" parses end with DATE_PATTERN, and any other
            // type throws. A Range start on its own sets only the start time.
            if (rangeType.isPresent() && rangeEnd.isPresent()) {
                switch (rangeType.get()) {
                    case COUNT:
                        executionCount = Integer.parseInt(rangeEnd.get());
                        break;
                    case DATE:
                        endTime = parseDate(rangeEnd.get());
                        break;
                    default:
                        throw new ScheduleConfigurationException("Range type \"" + rangeType.get() + "\" is not supported.");
                }
            }

            // The period is null when Recurrence lacks a type or a value, and it is passed to
            // ProcessTask unchanged.
            final String period = readPeriod(scheduleElement);
            
            iXscheduler.INSTANCE.addTask(new ProcessTask(processPath.toX4dbPathString(), startTime, endTime, period, executionCount));
        }

        private Date parseDate(String dateAsString) {
            // A new SimpleDateFormat is created per call because instances are not thread-safe.
            // Its default lenient parsing rolls values such as month 13 over into the following
            // year.
            final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
            try {
                return dateFormat.parse(dateAsString);
            } catch (ParseException e) {
                throw new ScheduleConfigurationException(
                        "Invalid scheduler configuration: Date can not be parsed.",
                        e);
            }
        }
        
        private String readPeriod(final Element scheduleElement) {
            final Optional<String> recurrenceType = getAttributeValue("Recurrence/@type", scheduleElement);
            final Optional<String> recurrenceValue = getAttributeValue("Recurrence/@value", scheduleElement);

            if (recurrenceType.isPresent() && recurrenceValue.isPresent()) {
                try {
                    // The type is matched after upper-casing; for example type "weekly" with value
                    // "3" gives "3w". The value itself is not checked, and an unknown type raises
                    // IllegalArgumentException, which is wrapped as
                    // ScheduleConfigurationException.
                    final SchedulePeriod schedulePeriod = SchedulePeriod.valueOf(recurrenceType.get().toUpperCase());
                    return recurrenceValue.get() + schedulePeriod.getUnit();
                } catch (IllegalArgumentException e) {
                    throw new ScheduleConfigurationException(e.getMessage(), e);
                }
            }
            return null;
        }
        
        private Optional<String> getAttributeValue(String xpath, Node node) {
            return getTextContent(xmlTools::selectOneAttribute, xpath, node);
        }
        
        /**
         * Shared by element and attribute lookups. The selector picks the node, its text is
         * trimmed, and blank text counts as absent, so "  " behaves like a missing value.
         */
        private <R extends Node> Optional<String> getTextContent(BiFunction<String, Node, Optional<R>> xpathSelectFunction, String xpath, Node node) {
            return xpathSelectFunction.apply(xpath, node).map(Node::getTextContent).map(String::trim).filter(e -> !e.isEmpty());
        }
    }
}
