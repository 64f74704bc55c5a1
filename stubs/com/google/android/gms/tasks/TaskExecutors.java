// Stand-in for Play services tasks (com.google.android.gms:play-services-tasks): TaskExecutors.
// MAIN_THREAD posts every command to the main looper, as the library does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    public static final Executor MAIN_THREAD = command -> new Handler(Looper.getMainLooper()).post(command);

    /** Runs the command on the calling thread (the library's internal immediate executor). */
    static final Executor IMMEDIATE = Runnable::run;

    private TaskExecutors() {
    }
}
