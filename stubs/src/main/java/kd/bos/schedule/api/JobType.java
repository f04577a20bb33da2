// Stand-in for the host platform's scheduler: the kind of a schedule job.
package kd.bos.schedule.api;

public enum JobType {
    /** Runs once, as soon as it is dispatched. */
    REALTIME,
    /** Runs on the plans (cron expressions) recorded for it. */
    PERIOD
}
