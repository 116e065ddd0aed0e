// Stand-in for the host engine's scheduler service: here it only keeps the registered process
// tasks by id. The process engine that would run them is not rebuilt.
package de.lanritro.integration.server.services.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class iXscheduler {

    public static final iXscheduler INSTANCE = new iXscheduler();

    private final Map<String, ProcessTask> tasksById = new ConcurrentHashMap<>();

    private iXscheduler() {
    }

    /**
     * Registers the task under its id, replacing a task with the same id.
     */
    public void addTask(ProcessTask task) {
        tasksById.put(task.getId(), task);
    }

    /**
     * @return whether a task with this id was registered
     */
    public boolean removeTask(String id) {
        return tasksById.remove(id) != null;
    }

    /**
     * @return the task with this id, or null
     */
    public ProcessTask getScheduledProcessTask(String id) {
        return tasksById.get(id);
    }
}
