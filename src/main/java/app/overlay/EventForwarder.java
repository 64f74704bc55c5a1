/*
 * Bridges the Play Billing acknowledge callback to a held BillingHelper, which receives each
 * BillingResult unchanged on the thread the billing client calls back on.
 */
package app.overlay;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

// Passes the result on to the BillingHelper.
public final class EventForwarder implements AcknowledgePurchaseResponseListener {
    public final BillingHelper delegate;

    public EventForwarder(BillingHelper delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        this.delegate.onPurchaseAcknowledged(billingResult);
    }
}
