// Stands in for com.google.firebase.dynamiclinks.PendingDynamicLinkData (Firebase Dynamic Links,
// served by no registry): a resolved link. The stand-in FirebaseDynamicLinks resolves none.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
