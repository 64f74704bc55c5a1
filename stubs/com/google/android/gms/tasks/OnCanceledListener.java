// Stand-in for Play services tasks (com.google.android.gms:play-services-tasks): OnCanceledListener.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
