// Stand-in for the host platform's scheduler: the base of a task class that a schedule job runs.
package kd.bos.schedule.executor;

import java.util.Map;

public abstract class AbstractTask {
    /** Does the task's work with the parameters of the job that runs it. */
    public abstract void execute(Map<String, Object> params);
}
