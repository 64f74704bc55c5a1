/*
 * Adapts preview callbacks onto a ShareController: readiness follows the controller's enabled
 * state, progress is posted through the handler so setProgress runs on that handler's thread,
 * finish runs onComplete, and start does nothing.
 */
package app.overlay;

import android.os.Handler;

class PreviewCallbackBridge implements PreviewCallbacks {

	private final ShareController owner;
	private final Runnable onComplete;
	private final Handler handler;

	PreviewCallbackBridge(ShareController controller, Runnable onComplete, Handler handler) {
		this.owner = controller;
		this.onComplete = onComplete;
		this.handler = handler;
	}

	@Override
	public boolean isReady() {
		return owner.isEnabled();
	}

	@Override
	public void onFinish() {
		AppUtils.runIfNotNull(onComplete);
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onProgress(final int progress) {
		handler.post(() -> owner.setProgress(progress));
	}

}
