// Stand-in for Play Core's Task: a finished result or failure whose listeners run later on the main
// looper, never inside the call that adds them.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult _result;
    private final Exception _exception;

    public Task(TResult result) { this(result, null); }

    public Task(TResult result, Exception exception) {
        _result = result;
        _exception = exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (_exception == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() { listener.onSuccess(_result); }
            });
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (_exception != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() { listener.onFailure(_exception); }
            });
        }
        return this;
    }
}
