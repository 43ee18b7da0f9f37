// Stand-in for Play Core's task failure listener: the registry serves no Play Core with this package.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
