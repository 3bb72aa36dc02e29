/*
 * Orders feeds by title ascending using the titles' own compareTo. For String this is
 * case-sensitive, so "Zed" comes before "abc".
 */
package com.mk.music.comparators;

import com.mk.music.model.MusicPlayerFeed;

import java.util.Comparator;

public class ComparatorSortFeedByName implements Comparator<MusicPlayerFeed> {
    @Override
    public int compare(MusicPlayerFeed p, MusicPlayerFeed p2) {
        return p.getTitle().compareTo(p2.getTitle());
    }
}
