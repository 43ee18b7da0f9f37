// Stand-in for Play Core's task listener: the registry serves no Play Core with this package.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
