// Stand-in for the host engine's scheduled process task: here it only holds the schedule values
// a process was registered with.
package de.lanritro.integration.server.services.scheduler;

import java.util.Date;

public class ProcessTask {

    private final String id;
    private final Date start;
    private final Date end;
    private final String period;
    private final Integer count;

    /**
     * @param id the process id
     * @param start first run
     * @param end last possible run, or null
     * @param period recurrence as value and unit letter, e.g. "2d", or null
     * @param count number of runs, or null
     */
    public ProcessTask(String id, Date start, Date end, String period, Integer count) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.period = period;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getPeriod() {
        return period;
    }

    public Integer getCount() {
        return count;
    }
}
