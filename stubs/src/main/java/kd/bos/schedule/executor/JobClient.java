// Stand-in for the host platform's scheduler: dispatches a job, here by running its task class at
// once, in the same process, with the job's parameters.
package kd.bos.schedule.executor;

import java.util.HashMap;

import kd.bos.schedule.api.JobInfo;

public class JobClient {
    public static void dispatch(JobInfo job) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the task " + job.getTaskClassname(), e);
        }
        task.execute(job.getParams() == null ? new HashMap<>() : job.getParams());
    }
}
