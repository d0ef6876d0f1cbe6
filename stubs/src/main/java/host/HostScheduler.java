// Stand-in for the host application: atlassian-scheduler's SchedulerService, running jobs on a local thread pool.
package host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jobs run their registered runner at the schedule's first-run time (now when none is given) and
 * then every interval (once when the interval is 0). A job whose runner is not registered stays
 * scheduled but is skipped until one is. Runs of one job never overlap.
 */
public class HostScheduler implements SchedulerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostScheduler.class);

    private static volatile HostScheduler current;

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledJob> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor;

    public HostScheduler() {
        AtomicInteger threads = new AtomicInteger();
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(2, runnable -> {
            Thread thread = new Thread(runnable, "host-scheduler-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        pool.setRemoveOnCancelPolicy(true);
        this.executor = pool;
        current = this;
    }

    /** For tests: runs the job's runner now on the calling thread; null when the job or its runner is missing. */
    public static JobRunnerResponse runNow(JobId jobId) {
        HostScheduler scheduler = current;
        ScheduledJob job = scheduler == null ? null : scheduler.jobs.get(jobId);
        return job == null ? null : scheduler.run(job);
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public synchronized void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        if (jobId == null || jobConfig == null || jobConfig.getJobRunnerKey() == null) {
            throw new SchedulerServiceException("A job needs an id, a config and a runner key");
        }
        if (executor.isShutdown()) {
            throw new SchedulerServiceException("The scheduler has been shut down");
        }
        cancel(jobs.remove(jobId));
        ScheduledJob job = new ScheduledJob(jobId, jobConfig);
        Schedule schedule = jobConfig.getSchedule();
        Date firstRun = schedule.getFirstRunTime();
        long delay = firstRun == null ? 0 : Math.max(0, firstRun.getTime() - System.currentTimeMillis());
        Runnable task = () -> run(job);
        if (schedule.getIntervalInMillis() > 0) {
            job.future = executor.scheduleAtFixedRate(task, delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS);
        } else {
            job.future = executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        }
        jobs.put(jobId, job);
        LOGGER.debug("Scheduled job {} (runner {}) in {} ms, every {} ms", jobId, jobConfig.getJobRunnerKey(), delay,
                schedule.getIntervalInMillis());
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        cancel(jobs.remove(jobId));
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        ScheduledJob job = jobs.get(jobId);
        if (job == null) {
            return null;
        }
        JobRunnerKey key = job.config.getJobRunnerKey();
        // These details answer only whether the job's runner is registered, while
        // atlassian-scheduler's JobDetails also reports the job id, runner key, schedule and next
        // run time.
        return () -> runners.containsKey(key);
    }

    /** Stops all jobs (the host calls this when it stops). */
    public void shutdown() {
        executor.shutdownNow();
        jobs.clear();
    }

    private JobRunnerResponse run(ScheduledJob job) {
        JobRunner runner = runners.get(job.config.getJobRunnerKey());
        if (runner == null) {
            LOGGER.warn("No runner registered for job {} (runner key {}); run skipped", job.id, job.config.getJobRunnerKey());
            return null;
        }
        synchronized (job) {
            try {
                // The runner gets an empty request in this stub, while atlassian-scheduler's
                // JobRunnerRequest gives the runner the job id, its config and the start time of
                // the run.
                return runner.runJob(new JobRunnerRequest() {
                });
            } catch (Throwable e) {
                LOGGER.error("Job " + job.id + " failed", e);
                return null;
            }
        }
    }

    private static void cancel(ScheduledJob job) {
        if (job != null && job.future != null) {
            job.future.cancel(false);
        }
    }

    private static final class ScheduledJob {
        private final JobId id;
        private final JobConfig config;
        private volatile ScheduledFuture<?> future;

        private ScheduledJob(JobId id, JobConfig config) {
            this.id = id;
            this.config = config;
        }
    }
}
