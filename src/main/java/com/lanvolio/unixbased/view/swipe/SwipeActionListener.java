/*
 * Receives reorder moves and swipes of list items by adapter position.
 */
package com.lanvolio.unixbased.view.swipe;

public interface SwipeActionListener {
    boolean onItemMoved(int from, int to);
    void onItemSwiped(int position);
}
