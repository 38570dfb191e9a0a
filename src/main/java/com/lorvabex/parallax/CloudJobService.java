package com.lorvabex.parallax;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Periodic background sync via {@link JobScheduler}: every six hours,
 * network-required and persisted across reboot. Runs the sync, prefetches
 * previews of new entries and posts the result notification.
 */
public final class CloudJobService extends JobService {

    static final int JOB_ID = 7101;
    // Six hours between runs, with a one-hour flex window.
    static final long EVERY = 6L * 60 * 60 * 1000;

    /** Schedule the job unless it is already pending. */
    static void schedule(Context ctx) {
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            // Skipping a pending job avoids resetting the periodic timer, because scheduling the
            // same id replaces the existing job.
            if (js == null || js.getPendingJob(JOB_ID) != null) return;
            js.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(ctx, CloudJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(EVERY, 60 * 60 * 1000)
                    .setPersisted(true)
                    .build());
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread, so the sync runs on its own thread. Returning true
        // keeps the job open until jobFinished.
        new Thread(() -> {
            boolean retry = true;
            try {
                Cloud.init(getApplicationContext());
                Cloud.Result r = Cloud.sync(getApplicationContext(), null,
                        Cloud.aliveId(getApplicationContext()));
                Cloud.prefetchPreviews(getApplicationContext(), r.newKeys, 24);
                UiStore.ensureLatest(getApplicationContext());
                Cloud.notifyResult(getApplicationContext(), r);
                // Any failure leaves retry true, asking the scheduler to back off and run again.
                retry = false;
            } catch (Throwable ignored) {}
            jobFinished(params, retry);
        }, "parallax-cloud").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }   // reschedule
}
