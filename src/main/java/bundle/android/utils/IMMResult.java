/*
 * Receives a result code through a ResultReceiver and lets a caller poll for it. A value of -1
 * means no result yet. waitForResult returns whatever code is held after at most about 500 ms.
 */
package bundle.android.utils;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

public class IMMResult extends ResultReceiver {

    /**
     * Volatile so that the polling thread sees the write made in onReceiveResult on another
     * thread.
     */
    public volatile int resultCode = -1;
    public IMMResult() {
        // With a null handler, send calls onReceiveResult directly on the sending thread.
        super(null);
    }

    @Override
    public void onReceiveResult(int r, Bundle data) {
        resultCode = r;
    }

    // poll result value for up to 500 milliseconds
    public final int waitForResult() {
        try {
                int sleepTime = 0;
                while (resultCode == -1 && sleepTime < 500) {
                    Thread.sleep(100);
                    sleepTime += 100;
                }
            } catch (InterruptedException e) {
                Log.e("IMMResult", e.getMessage());
            }

        return resultCode;
    }

}
