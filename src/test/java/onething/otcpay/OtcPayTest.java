package onething.otcpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The merchant app's part is played by the classes below, the wallet app's by the test itself:
 * it takes the otst://payment intent and sends the success broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class OtcPayTest {
    /**
     * The prepay id here is p1, and success broadcasts repeat it as OTC_PREPAY_ID;
     * returningWithoutSuccessIsCancel shows that a broadcast with a different id counts as cancel.
     */
    private static final byte[] TX_DATA = "prepay_id=p1".getBytes();
    private static final byte[] RESOURCE = "shop".getBytes();
    /** Base64 of TX_DATA and RESOURCE, as android.util.Base64 with NO_PADDING writes them. */
    private static final String PAY_URI = "otst://payment?tx-data=cHJlcGF5X2lkPXAx\n&resource=c2hvcA\n";

    /**
     * Static because the callback and the nested host classes are static; it keeps callbacks in
     * arrival order, and its toString form, such as [cancel, cancel], is what the assertions
     * compare.
     */
    static final List<String> calls = new ArrayList<>();

    /**
     * Records one entry per outcome; a failure also records its error code so tests can check it.
     */
    static final OtcResultCallback RECORDER = new OtcResultCallback() {
        @Override public void onOtcPaySuccess() { calls.add("paySuccess"); }
        @Override public void onOtcTransferSuccess() { calls.add("transferSuccess"); }
        @Override public void onOtcPayFail(int err) { calls.add("fail " + err); }
        @Override public void onOtcPayCancel() { calls.add("cancel"); }
    };

    /**
     * Forwards after super, passing every request code; OtcPayCallBack itself ignores codes it did
     * not issue, as otherRequestCodeCallsNothing checks.
     */
    public static class MerchantActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            OtcPayManager.OtcPayCallBack(requestCode, resultCode, data, RECORDER);
        }
    }

    /**
     * Same forwarding for a platform fragment; payFromFragment hands the result to the host
     * activity and still expects paySuccess here.
     */
    public static class MerchantFragment extends android.app.Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            OtcPayManager.OtcPayCallBack(requestCode, resultCode, data, RECORDER);
        }
    }

    /**
     * Support-library variant of the same forwarding, hosted by a FragmentActivity.
     */
    public static class MerchantSupportFragment extends android.support.v4.app.Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            OtcPayManager.OtcPayCallBack(requestCode, resultCode, data, RECORDER);
        }
    }

    @Before
    public void clearCalls() {
        calls.clear();
    }

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh, fully resumed merchant
     * that can start activities for result.
     */
    private final MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();

    /** The intent that callOtcPay started: PayEntryActivity with the otst://payment URI. */
    private static IntentForResult startedPayEntry(Activity host) {
        // Takes the newest intent started for result, so it must be called once per callOtcPay.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PayEntryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(PAY_URI, started.intent.getDataString());
        return started;
    }

    /**
     * Runs PayEntryActivity from the started intent: it hands the URI on to the wallet, the wallet
     * sends {@code broadcast} (if any), the user comes back, and its result goes back to {@code host}.
     */
    private static void payThroughWallet(Activity host, IntentForResult started, Intent broadcast) {
        // setup() runs create, start and resume; during these the entry must pass the URI on to
        // the wallet instead of finishing.
        ActivityController<PayEntryActivity> entry =
                Robolectric.buildActivity(PayEntryActivity.class, started.intent).setup();
        Intent toWallet = shadowOf(entry.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, toWallet.getAction());
        assertEquals(PAY_URI, toWallet.getDataString());
        // Still open: it waits for the user to return from the wallet.
        assertFalse(entry.get().isFinishing());
        if (broadcast != null) {
            // The receiver runs on the main looper, so idling is needed before the return;
            // otherwise the broadcast arrives too late and the result is cancel.
            RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Leaving for the wallet and coming back; this second resume is what makes the entry
        // finish with its result.
        entry.pause().resume();
        assertTrue(entry.get().isFinishing());
        // Delivers the entry's result code and intent as the answer to the merchant's original
        // request.
        shadowOf(host).receiveResult(started.intent,
                shadowOf(entry.get()).getResultCode(), shadowOf(entry.get()).getResultIntent());
    }

    /**
     * The broadcast a wallet sends on success; prepayId must match the tx-data's prepay_id to
     * count.
     */
    private static Intent walletSays(String action, String prepayId) {
        return new Intent(action).putExtra(OtcPayManager.OTC_PREPAY_ID, prepayId);
    }

    @Test
    public void payFromActivity() {
        OtcPayManager.getInstance().callOtcPay(merchant, TX_DATA, RESOURCE);
        payThroughWallet(merchant, startedPayEntry(merchant), walletSays(OtcPayManager.ACTION_ENTRY_PAY_SUCCESS, "p1"));
        assertEquals("[paySuccess]", calls.toString());
    }

    @Test
    public void exchangeFromActivity() {
        OtcPayManager.getInstance().callOtcPay(merchant, TX_DATA, RESOURCE);
        payThroughWallet(merchant, startedPayEntry(merchant), walletSays(OtcPayManager.ACTION_ENTRY_TRAN_SUCCESS, "p1"));
        assertEquals("[transferSuccess]", calls.toString());
    }

    @Test
    public void payFromFragment() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MerchantFragment fragment = new MerchantFragment();
        // commitNow attaches the fragment at once, so it can start the payment right away.
        host.getFragmentManager().beginTransaction().add(fragment, "pay").commitNow();
        OtcPayManager.getInstance().callOtcPay(fragment, TX_DATA, RESOURCE);
        payThroughWallet(host, startedPayEntry(host), walletSays(OtcPayManager.ACTION_ENTRY_PAY_SUCCESS, "p1"));
        assertEquals("[paySuccess]", calls.toString());
    }

    @Test
    public void payFromSupportFragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MerchantSupportFragment fragment = new MerchantSupportFragment();
        // Support commits are asynchronous; the next line forces the attach before callOtcPay.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "pay").commit();
        host.getSupportFragmentManager().executePendingTransactions();
        OtcPayManager.getInstance().callOtcPay(fragment, TX_DATA, RESOURCE);
        payThroughWallet(host, startedPayEntry(host), walletSays(OtcPayManager.ACTION_ENTRY_PAY_SUCCESS, "p1"));
        assertEquals("[paySuccess]", calls.toString());
    }

    @Test
    public void txDataWithoutPrepayIdFailsAtOnce() {
        // One input lacks the prepay_id key and the other has it empty; both must fail.
        for (String txData : new String[] {"amount=1", "prepay_id=&amount=1"}) {
            OtcPayManager.getInstance().callOtcPay(merchant, txData.getBytes(), RESOURCE);
            IntentForResult started = shadowOf(merchant).getNextStartedActivityForResult();
            // Only create() runs: the entry must finish there without contacting the wallet.
            PayEntryActivity entry = Robolectric.buildActivity(PayEntryActivity.class, started.intent).create().get();
            assertTrue(entry.isFinishing());
            // the newest intent started is still the merchant's: nothing went to the wallet
            assertEquals(started.intent.getComponent(), shadowOf(entry).getNextStartedActivity().getComponent());
            // The merchant gets a canceled result, yet for each input the callback reports fail
            // 41733 rather than cancel.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
            shadowOf(merchant).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(entry).getResultIntent());
        }
        assertEquals("[fail 41733, fail 41733]", calls.toString());
    }

    @Test
    public void returningWithoutSuccessIsCancel() {
        // First round: no broadcast at all, so the return is a cancel.
        OtcPayManager.getInstance().callOtcPay(merchant, TX_DATA, RESOURCE);
        payThroughWallet(merchant, startedPayEntry(merchant), null);
        OtcPayManager.getInstance().callOtcPay(merchant, TX_DATA, RESOURCE);
        // Second round: the broadcast names a prepay id other than p1, so it is ignored and this
        // round also ends as cancel.
        payThroughWallet(merchant, startedPayEntry(merchant), walletSays(OtcPayManager.ACTION_ENTRY_PAY_SUCCESS, "another"));
        assertEquals("[cancel, cancel]", calls.toString());
    }

    @Test
    public void otherRequestCodeCallsNothing() {
        // Request code 1 is not the manager's, so even an OK result with a success intent calls
        // nothing.
        OtcPayManager.OtcPayCallBack(1, Activity.RESULT_OK, walletSays(OtcPayManager.ACTION_ENTRY_PAY_SUCCESS, "p1"), RECORDER);
        assertEquals("[]", calls.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullActivityIsRefused() {
        // The cast selects the Activity overload of callOtcPay.
        OtcPayManager.getInstance().callOtcPay((Activity) null, TX_DATA, RESOURCE);
    }

    @Test
    public void isInstalledOnceAWalletHandlesOtstPayment() throws Exception {
        assertFalse(OtcPayManager.getInstance().isInstalled(merchant));
        // Registers an activity whose filter matches VIEW with scheme otst and authority payment,
        // port left null.
        ComponentName wallet = new ComponentName("com.otc.wallet", "com.otc.wallet.PayActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("otst");
        filter.addDataAuthority("payment", null);
        shadowOf(merchant.getPackageManager()).addActivityIfNotPresent(wallet);
        shadowOf(merchant.getPackageManager()).addIntentFilterForActivity(wallet, filter);
        // The same merchant now reports true, so the check follows what the package manager can
        // resolve.
        assertTrue(OtcPayManager.getInstance().isInstalled(merchant));
    }
}
