/*
 * Captures one address and one animate flag, and passes them unchanged to the activity's
 * lookupPreviousAddress each time it runs.
 */
package bundle.android.views.activity.base;

/**
 * Retry for lookupPreviousAddress after the no-connection dialog, with the same address and
 * animate flag.
 */
class NewRequestMapActivityV3$PreviousAddressRetry implements Runnable {
    final NewRequestMapActivityV3 activity;
    final String address;
    /**
     * Passed through as given. What it changes is decided by lookupPreviousAddress.
     */
    final boolean animate;

    NewRequestMapActivityV3$PreviousAddressRetry(NewRequestMapActivityV3 activity, String address, boolean animate) {
        this.activity = activity;
        this.address = address;
        this.animate = animate;
    }

    @Override
    public void run() {
        activity.lookupPreviousAddress(address, animate);
    }
}
