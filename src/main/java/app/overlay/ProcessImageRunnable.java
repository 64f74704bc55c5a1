package app.overlay;

import com.dalnonia.dalnonia.ProcessImageActivity;

public final class ProcessImageRunnable implements Runnable {
  public final ProcessImageActivity activity;

  public ProcessImageRunnable(ProcessImageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Only checks that the activity is not null; a null activity throws a NullPointerException.
    if (activity == null) {
      throw null;
    }
  }
}
