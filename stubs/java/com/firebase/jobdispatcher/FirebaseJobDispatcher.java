// Stand-in for Firebase JobDispatcher, which needs Google Play services: a scheduled job runs at
// once, by starting its JobService.
package com.firebase.jobdispatcher;

import android.content.Intent;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        Intent intent = new Intent(driver.context, job.service).putExtra(JobService.TAG, job.tag);
        return driver.context.startService(intent) != null ? 0 : 1;
    }
}
