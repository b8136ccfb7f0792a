/*
 * Stand-in for Google Play services' OnCompleteListener, which Firebase's tasks report to.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
