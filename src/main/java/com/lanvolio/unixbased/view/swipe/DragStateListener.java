/*
 * Lets a view holder hear when its drag or swipe begins and ends.
 */
package com.lanvolio.unixbased.view.swipe;

public interface DragStateListener {
    void onDragStarted();
    void onDragEnded();
}
