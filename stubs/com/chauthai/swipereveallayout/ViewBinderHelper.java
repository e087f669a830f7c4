// Stand-in for SwipeRevealLayout's ViewBinderHelper (not available here): keeps each row's
// open/closed state by id so a recycled layout shows the state of the row it is bound to.
package com.chauthai.swipereveallayout;

import java.util.HashSet;
import java.util.Set;

public class ViewBinderHelper {
    private final Set<String> openIds = new HashSet<>();

    public void bind(SwipeRevealLayout swipeLayout, String id) {
        swipeLayout.stateListener = null;
        if (openIds.contains(id)) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
        swipeLayout.stateListener = opened -> {
            if (opened) {
                openIds.add(id);
            } else {
                openIds.remove(id);
            }
        };
    }
}
