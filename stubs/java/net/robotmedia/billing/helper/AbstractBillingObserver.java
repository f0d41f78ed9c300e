// Stand-in for the robotmedia Android Billing Library's AbstractBillingObserver (IAB2 client; not
// served here): an observer bound to the activity it was made for.
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.IBillingObserver;

public abstract class AbstractBillingObserver implements IBillingObserver {
    protected final Activity activity;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }
}
