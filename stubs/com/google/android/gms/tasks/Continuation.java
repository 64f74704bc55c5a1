// Stand-in for Play services tasks (com.google.android.gms:play-services-tasks): Continuation.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
