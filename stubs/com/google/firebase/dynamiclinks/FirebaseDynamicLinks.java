// Stands in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (Firebase Dynamic Links, served
// by no registry). This machine has no link service to resolve a link with, so the task reports
// success with no link (null), as the real one does for a launch without a dynamic link. The task
// is the served play-services-tasks one.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Tasks.forResult(null);
    }
}
