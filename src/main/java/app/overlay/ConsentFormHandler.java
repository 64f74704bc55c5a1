/*
 * Turns each outcome of a consent form into a stored GDPR status code and an analytics debug
 * event, and in most paths then runs the onDone callback. When the form finishes loading, it is
 * shown only if consent was requested and the shared holder has a form. Its private dialog is then
 * copied into the owner by reflection. A close with an ad-free preference starts the removal
 * purchase flow instead of running onDone. An error whose text contains the remote-configured EEA
 * message stores code 1 before onDone runs.
 */
package app.overlay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.lang.reflect.Field;

public class ConsentFormHandler extends ConsentFormListener {
	/**
	 * Supplies the weakly held activity for the purchase flow and receives the form's dialog after
	 * it is shown.
	 */
	public final ConsentDialogHelper owner;
	public final Context context;
	public final boolean consentRequested;
	public final ConsentDialogHelper.ConsentFormHolder formHolder;
	public final Runnable onDone;

	@Override
	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
		String msg = "Consent form was closed. userPrefersAdFree = " + userPrefersAdFree + " consentStatus = " + consentStatus;
		ConsentInformation consentInformation = ConsentInformation.getInstance(context);
		consentInformation.setConsentStatus(consentStatus);

		// The Boolean is unboxed here, so the form must pass a non-null value.
		if (userPrefersAdFree) {
			final Activity activity = owner.activityRef.get();
			// If the activity has been collected, only the "selpayNA" event is logged, and onDone
			// is not run on this path either.
			if (activity != null) {
				Analytics.logDebug(Analytics.appContext, "consent:selpay");
				BillingHelper.launchRemovalFlow(activity, null);
			} else {
				Analytics.logDebug(Analytics.appContext, "consent:selpayNA");
			}
		} else {
			// A status outside these three stores nothing, but onDone still runs.
			if (consentStatus == ConsentStatus.UNKNOWN) {
				// Stored GDPR codes: 2 unknown, 3 personalized, 4 non-personalized; 1 is set in
				// onConsentFormError().
				Preferences.setGdprStatus(context, 2);
				Analytics.logDebug(Analytics.appContext, "consent:Unknown");
			} else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
				Preferences.setGdprStatus(context, 4);
				Analytics.logDebug(Analytics.appContext, "consent:nonper");
			} else if (consentStatus == ConsentStatus.PERSONALIZED) {
				Preferences.setGdprStatus(context, 3);
				Analytics.logDebug(Analytics.appContext, "consent:per");
			}
			AppUtils.runIfNotNull(onDone);
		}
	}

	@Override
	public void onConsentFormLoaded() {
		// Code 2 is stored as soon as the form loads, before the user chooses; onConsentFormClosed
		// later overwrites it.
		Preferences.setGdprStatus(context, 2);
		// When consent was not requested or the holder has no form, nothing is shown and onDone
		// runs at once.
		if (consentRequested && formHolder.form != null) {
			Analytics.logDebug(Analytics.appContext, "consentForm");
			//show the loaded form full screen
			ConsentForm form = formHolder.form;
			// The form reports a form that is not loaded, an under-age tag or a dialog that could
			// not be shown through onConsentFormError, so onDone still runs.
			form.show();

			// Copies the form's private "dialog" field into the owner; if the field is missing or
			// unreadable, the exception is dropped and owner.dialog keeps its old value.
			try {
				Field field = formHolder.form.getClass().getDeclaredField("dialog");
				field.setAccessible(true);
				owner.dialog = (Dialog) field.get(formHolder.form);
			} catch (Exception e) {
				//ignored
			}
		} else {
			AppUtils.runIfNotNull(onDone);
		}
	}

	public ConsentFormHandler(ConsentDialogHelper owner, Context context, boolean consentRequested, ConsentDialogHelper.ConsentFormHolder formHolder, Runnable onDone) {
		this.owner = owner;
		this.context = context;
		this.consentRequested = consentRequested;
		this.formHolder = formHolder;
		this.onDone = onDone;
	}

	@Override
	public void onConsentFormError(String errorDescription) {
		// errorDescription is dereferenced, so it must be non-null; any other error text leaves
		// the stored code unchanged.
		if (errorDescription.contains(RemoteConfigManager.getConsentEeaMessage())) {
			Preferences.setGdprStatus(context, 1);
		}
		// onDone runs for every error, whether or not the EEA message matched.
		AppUtils.runIfNotNull(onDone);
	}

	@Override
	public void onConsentFormOpened() {
		//ignored
	}
}
