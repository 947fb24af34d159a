package onething.otcpay;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import java.util.List;

public class OtcPayManager {
    /**
     * result data 中错误码的 key
     */
    public static final String OTC_ERROR_CODE = "errorCode";
    /**
     * OTC_ERROR_CODE的取值。传入参数不合法
     */
    public static final int OTC_ERROR_CODE_INVALID_ARGUMENT = 41733;
    /**
     * callOtcPay 的 request code
     */
    private static final int OTC_REQUEST_CODE = 41732;

    /**
     * OTC SDK 版本号
     */
    private static final int OTC_VERSION = 20180123;
    public static final String OTC_TXDATA = "tx-data";
    public static final String OTC_RESOURCE = "resource";

    //支付/兑换成功广播的 action
    public static final String ACTION_ENTRY_PAY_SUCCESS = "ACTION_ENTRY_PAY_SUCCESS_OTST";
    public static final String ACTION_ENTRY_TRAN_SUCCESS = "ACTION_ENTRY_TRAN_SUCCESS_OTST";
    //广播中预支付订单号
    public static final String OTC_PREPAY_ID = "prepay_id";

    //otc uri协议头部
    private static final String OTC_SCHEME = "otst";
    private static final String OTC_HOST = "payment";

    /**
     * Volatile is needed for double-checked locking, so another thread cannot see a reference to a
     * half-built instance.
     */
    private static volatile OtcPayManager sInstance = null;

    public static OtcPayManager getInstance() {
        // The unlocked check skips the lock once the instance exists, and the locked re-check
        // stops two racing threads from each creating one.
        if(sInstance == null){
            synchronized (OtcPayManager.class) {
                if (sInstance == null) {
                    sInstance = new OtcPayManager();
                }
            }
        }
        return sInstance;
    }
    private OtcPayManager(){ }

    /**
     * The result arrives in this Activity's onActivityResult under request code 41732, and it
     * should be passed to OtcPayCallBack there.
     */
    public void callOtcPay(Activity context, byte[] tx_data, byte[] resource) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not null");
        }
        Uri data = buildUri(tx_data, resource);
        Intent intent  = new Intent(context, PayEntryActivity.class);
        intent.setData(data);
        context.startActivityForResult(intent,OTC_REQUEST_CODE);
    }

    public void callOtcPay(Fragment context, byte[] tx_data, byte[] resource) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not null");
        }
        Uri data = buildUri(tx_data, resource);
        // The intent needs the host Activity as its context, but the fragment starts it, so the
        // result is delivered to the fragment's onActivityResult.
        Intent intent  = new Intent(context.getActivity(), PayEntryActivity.class);
        intent.setData(data);
        context.startActivityForResult(intent,OTC_REQUEST_CODE);
    }

    public void callOtcPay(android.support.v4.app.Fragment context, byte[] tx_data, byte[] resource) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not null");
        }
        Uri data = buildUri(tx_data, resource);
        // Same flow as the platform Fragment overload, for the support library Fragment.
        Intent intent  = new Intent(context.getActivity(), PayEntryActivity.class);
        intent.setData(data);
        context.startActivityForResult(intent,OTC_REQUEST_CODE);
    }

    /**
     * 在 onActivityResult 中调用
     * @param requestCode onActivityResult 的requestCode
     * @param resultCode  onActivityResult 的 resultCode
     * @param data        onActivityResult 的 result data
     * @param cb          用户处理结果回调
     */
    public static void OtcPayCallBack(int requestCode, int resultCode, Intent data, OtcResultCallback cb) {
        // Any other request code returns with no callback, so a caller can pass every
        // onActivityResult through here.
        switch (requestCode) {
            case OTC_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null) {
                            // The action is the one PayEntryActivity.onResume sets after a
                            // matching broadcast.
                            if (ACTION_ENTRY_PAY_SUCCESS.equals(data.getAction())) {
                                cb.onOtcPaySuccess();
                                return;
                            } else if (ACTION_ENTRY_TRAN_SUCCESS.equals(data.getAction())) {
                                cb.onOtcTransferSuccess();
                                return;
                            }
                        }
                        // RESULT_OK with null data or an unknown action falls through to
                        // onOtcPayCancel.
                        break;
                    case Activity.RESULT_CANCELED:
                        if(data != null) {
                            // -1 marks an absent extra, which is then treated as a cancel. An
                            // invalid argument in PayEntryActivity gives 41733, so
                            // onOtcPayFail(41733) is called.
                            int err = data.getIntExtra(OtcPayManager.OTC_ERROR_CODE, -1);
                            if (err != -1) {
                                cb.onOtcPayFail(data.getIntExtra(OtcPayManager.OTC_ERROR_CODE, 0));
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                return;
        }
        // Reached only for this request code when no success or fail branch returned.
        cb.onOtcPayCancel();
    }

    public static int getOtcPaySdkVersion() {
        return OTC_VERSION;
    }

    /**
     * 构建uri协议字符串
     * @return Uri
     */
    private Uri buildUri(byte[] tx_data, byte[] resource) {
        // NO_PADDING keeps '=' padding out of the values, because PayEntryActivity splits each
        // query parameter on '='.
        return Uri.parse(OTC_SCHEME + "://" + OTC_HOST + "?" + OTC_TXDATA + "=" +
                Base64.encodeToString(tx_data, Base64.NO_PADDING) + "&" + OTC_RESOURCE + "=" +
                        Base64.encodeToString(resource, Base64.NO_PADDING));
    }

    /**
     * 检查otc 是否安装
     *
     * @param context
     * @return true 安装，false 未安装
     */
    public boolean isInstalled(Context context) {

        PackageManager packageManager = context.getPackageManager();
        // The URI has no query, so this matches any activity that declares the otst scheme and
        // payment host.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(OTC_SCHEME + "://" + OTC_HOST));
        List<ResolveInfo> resolveInfoList =
                packageManager.queryIntentActivities(intent, 0);
        // True when at least one activity resolves, regardless of how many.
        if (resolveInfoList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
}
