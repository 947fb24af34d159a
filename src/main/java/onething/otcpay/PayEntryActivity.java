/*
 * Relay activity that checks the incoming URI holds a prepay_id inside its Base64 tx-data. It
 * registers a pay receiver and a transfer receiver keyed to that id, then re-sends the same URI as
 * ACTION_VIEW. When the user comes back, the second onResume turns any received broadcast into the
 * result and finishes. Bad input finishes at once with RESULT_CANCELED and errorCode 41733, and
 * enter and exit animations are disabled.
 */
package onething.otcpay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;

/**
 * 转发支付 uri 并在返回时根据广播结果设置 result。
 */
public class PayEntryActivity extends Activity {
    private String prePayId;
    private OtcPayReceiver mPayReceiver;
    private OtcTransferReceiver mTransferReceiver;
    /**
     * The first onResume follows onCreate, so only the second means the user came back from the
     * launched handler.
     */
    private boolean isSecondOnResume = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //关闭入场动画
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        // The intent is built before parsing, so any exception inside the try reports the
        // invalid-argument code.
        final Intent checkArgumentIntent = new Intent();
        checkArgumentIntent.putExtra(OtcPayManager.OTC_ERROR_CODE, OtcPayManager.OTC_ERROR_CODE_INVALID_ARGUMENT);
        try {
            Uri args = getIntent().getData();
            // Missing data or a missing query throws here and is handled by the catch.
            String uriString = args.getQuery();
            String base64TxData = null;
            HashMap<String, String> params = new HashMap<>();
            String[] tmp = uriString.split("&");
            for (String param : tmp) {
                String[] one_elem = param.split("=");
                // Only the first two pieces are kept, so "a=b=c" stores a→b.
                if (one_elem.length >= 2)
                    params.put(one_elem[0], one_elem[1]);
            }

            base64TxData = params.get(OtcPayManager.OTC_TXDATA);
            // Malformed Base64 throws IllegalArgumentException, which lands in the catch.
            String txData = new String(Base64.decode(base64TxData, Base64.NO_PADDING));
            params = new HashMap<>();
            tmp = txData.split("&");
            for (String param : tmp) {
                String[] one_elem = param.split("=");
                // This check is stricter than the outer one: "prepay_id=x=y" is dropped, leaving
                // prepay_id empty and the argument invalid.
                if (one_elem.length == 2)
                    params.put(one_elem[0], one_elem[1]);
            }
            prePayId = params.get(OtcPayManager.OTC_PREPAY_ID);
            // isEmpty rejects both a missing and an empty id.
            if (TextUtils.isEmpty(prePayId)) {
                throw new IllegalArgumentException("prepay_id must not null");
            }
        } catch (Exception e) {
            setResult(Activity.RESULT_CANCELED, checkArgumentIntent);
            finish();
            return;
        }

        // Receivers are registered before the handler starts, so broadcasts sent while it is in
        // front are caught.
        initReceiver();

        // The original URI is forwarded unchanged, with both query parameters intact.
        Uri data = getIntent().getData();
        Intent intent = new Intent(Intent.ACTION_VIEW, data);
        startActivity(intent);
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter(OtcPayManager.ACTION_ENTRY_PAY_SUCCESS);
        mPayReceiver = new OtcPayReceiver(prePayId);
        registerReceiver(mPayReceiver, intentFilter);

        mTransferReceiver = new OtcTransferReceiver(prePayId);
        intentFilter = new IntentFilter(OtcPayManager.ACTION_ENTRY_TRAN_SUCCESS);
        registerReceiver(mTransferReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isSecondOnResume) {
            Intent intent = new Intent();
            // Pay is checked first, so if both broadcasts arrived the result is reported as a pay
            // success.
            if (mPayReceiver != null && mPayReceiver.getPaySuccess()) {
                intent.setAction(OtcPayManager.ACTION_ENTRY_PAY_SUCCESS);
                setResult(Activity.RESULT_OK, intent);
            } else if(mTransferReceiver != null && mTransferReceiver.getTransferSuccess()) {
                intent.setAction(OtcPayManager.ACTION_ENTRY_TRAN_SUCCESS);
                setResult(Activity.RESULT_OK, intent);
            } else {
                // No data is attached, so OtcPayCallBack reports this as onOtcPayCancel.
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
        // Set after the check, so the first resume only arms the flag.
        this.isSecondOnResume = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When onCreate returned early the receivers were never registered, and the exception from
        // unregistering is caught here.
        try {
            unregisterReceiver(mPayReceiver);
            unregisterReceiver(mTransferReceiver);
        } catch (Exception e) {
            e.printStackTrace();  //解绑异常
        }
    }

    /**
     * Overriding finish removes the exit animation on every path that closes the activity.
     */
    @Override
    public void finish() {
        //关闭离场动画
        overridePendingTransition(0, 0);
        super.finish();
    }
}
