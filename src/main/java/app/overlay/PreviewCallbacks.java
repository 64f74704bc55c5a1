/*
 * Callbacks a preview job calls: a readiness check, start, finish and progress.
 */
package app.overlay;

public interface PreviewCallbacks {

	boolean isReady();

	void onStart();

	void onFinish();

	void onProgress(int lastProgress);
}
