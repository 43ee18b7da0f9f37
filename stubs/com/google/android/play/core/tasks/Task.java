// Stand-in for Play Core's Task: a finished result whose success listeners run later on the main
// looper, never inside the call that adds them.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult _result;

    public Task(TResult result) { _result = result; }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { listener.onSuccess(_result); }
        });
        return this;
    }
}
