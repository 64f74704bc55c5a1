package app.overlay;

import b.b.a.a.g_2;

// Passes the result on to the BillingHelper.
public final class EventForwarder implements b.b.a.a.b_2 {
    public final BillingHelper delegate;

    /**
     * Holds the helper strongly for as long as this listener is kept.
     */
    public EventForwarder(BillingHelper delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void a(g_2 billingResult) {
        this.delegate.onPurchaseAcknowledged(billingResult);
    }
}
