// Stand-in for the Play Core OnCompleteListener (Google's Play libraries are not served by Maven Central).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
