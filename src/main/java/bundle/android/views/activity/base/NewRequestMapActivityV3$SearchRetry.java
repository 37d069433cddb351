/*
 * Captures one address string and passes it unchanged to the activity's searchAddress each time it
 * runs.
 */
package bundle.android.views.activity.base;

/**
 * Retry for the no-connection dialog in searchAddress, repeating the search with the same text.
 */
class NewRequestMapActivityV3$SearchRetry implements Runnable {
    final NewRequestMapActivityV3 activity;
    /**
     * The text to search again.
     */
    final String address;

    NewRequestMapActivityV3$SearchRetry(NewRequestMapActivityV3 activity, String address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void run() {
        activity.searchAddress(address);
    }
}
