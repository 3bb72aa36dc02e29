/*
 * Callback for clicks by section, position and view id, and position-only more actions.
 */
package com.mk.music.interfaces;

public interface RecyclerViewClickListener {
    void onClick(int section, int position, int viewId);

    void onMore(int position);
}
