// Stand-in for the host platform's scheduler: where schedule jobs are kept.
package kd.bos.schedule.api;

public interface JobDao {
    /** The job with this id, or null. */
    JobInfo get(String id);

    boolean isExist(String id);

    void delete(String id);

    /** Inserts or updates the job; a job with no id gets a new one first. */
    void save(JobInfo job);
}
