package app.overlay;

import android.content.Context;
import android.renderscript.RenderScript;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;

/**
 * Holds the {@link Lock} while {@link RenderScript#create(Context)}
 * runs in the background and stores the result in the first element
 * of the given array. The lock is released when done or cancelled;
 * when done, {@code callback} is run, if set.
 */
@SuppressWarnings("WeakerAccess")
public class RenderScriptInitTask extends BackgroundTask {
	public static final String	TAG5	=
		RenderScriptInitTask.class.getSimpleName();

	public final Runnable							callback;
	public final WeakReference<Context>			contextRef;
	public final Lock								lock;
	public final RenderScript[]					scripts;
	public final String key;

	@SuppressWarnings("javadoc")
	public RenderScriptInitTask(Context ctx, String key, Lock lock, RenderScript[] scripts) {
		// Only the application context is held, weakly, so no activity leaks while the task waits.
		contextRef	=
				new WeakReference<>(ctx.getApplicationContext());

		this.lock	=
			lock;

		// The lock is taken in the constructor, on the calling thread, and released in
		// onPostExecute or onCancelled; a task that never runs keeps it held.
		this.lock.lock();
		this.scripts	=
			scripts;

		this.key	=
			key;

		this.callback	=
			null;
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public Object	processInBackground(Object[] params) {
		Context	ctx	=
			contextRef.get();

		if (ctx != null) {
			try {
				// On failure scripts[0] is null, so readers must check it after taking the lock.
				scripts[0]	=
					RenderScript.create(ctx);
			} catch (Exception e) {
				scripts[0]	=
					null;
			}

			RenderScript	rs	=
				scripts[0];
		}
		
		return null;
	}

	@Override
	public void	onCancelled(Object result) {
		super.onCancelled((Void) result);
		// Released here as well, otherwise a cancelled task would keep the lock.
		lock.unlock();
	}

	@Override
	public void	onPostExecute(Object result) {
		super.onPostExecute((Void) result);
		lock.unlock();

		if (callback != null) {
			callback.run();
		}
	}
}
