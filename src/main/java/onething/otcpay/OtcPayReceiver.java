/*
 * Records whether a broadcast arrived whose prepay_id extra equals the id given at construction;
 * PayEntryActivity reads this flag when the user returns.
 */
package onething.otcpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OtcPayReceiver extends BroadcastReceiver {
    private String pre_id = null;
    private boolean isPaySuccess = false;

    public OtcPayReceiver(String pid) {
        super();
        pre_id = pid;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String prepay_id = intent.getStringExtra(OtcPayManager.OTC_PREPAY_ID);
        // A missing extra is null and just fails to match, and once set the flag is never cleared.
        if (pre_id.equals(prepay_id)) {
            isPaySuccess = true;
        }
    }

    public boolean getPaySuccess() {
        return isPaySuccess;
    }

}
