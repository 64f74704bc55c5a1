/*
 * Holds a capture service and, when run, calls its launchRecordFromService. Being a Runnable lets
 * the start wait until another component decides to run it.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenshotCaptureService;

/**
 * Starts the recording from the capture service; handed to the edge button so it runs once the
 * button is gone and does not show in the video.
 */
public class StartRecordingCallback implements Runnable {
    public final ScreenshotCaptureService service;

    public StartRecordingCallback(ScreenshotCaptureService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.launchRecordFromService();
    }
}
