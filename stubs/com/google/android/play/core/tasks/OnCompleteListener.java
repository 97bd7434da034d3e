// Plain stand-in for Play Core's task listener (app-store service, not served).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
