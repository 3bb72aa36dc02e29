/*
 * Callback reporting a click identified by section and position indices.
 */
package com.mk.music.interfaces;

public interface OverflowClickListener {
    void onClick(int section, int position);
}
