/*
 * Sorts feeds in reverse of pubDate order by comparing the second argument's date with the
 * first's.
 */
package com.mk.music.comparators;

import com.mk.music.model.MusicPlayerFeed;

import java.util.Comparator;

public class ComparatorSortFeedByDate implements Comparator<MusicPlayerFeed> {
	@Override
	public int compare(MusicPlayerFeed p, MusicPlayerFeed p2) {
		return p2.getPubDate().compareTo(p.getPubDate());
	}
}
