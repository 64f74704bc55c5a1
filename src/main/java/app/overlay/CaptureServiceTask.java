/*
 * Adapts a capture service to Runnable; running it calls runPendingAction() on that service.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenshotCaptureService;

public final class CaptureServiceTask implements Runnable {
	public CaptureServiceTask(ScreenshotCaptureService service) {

		this.service = service;
	}

	public final ScreenshotCaptureService service;

	@Override
	public final void run() {
		service.runPendingAction();
	}
}
