/*
 * Wraps each track position with Integer.valueOf and compares the results numerically in ascending
 * order, so 2 comes before 10.
 */
package com.mk.music.comparators;

import com.mk.music.model.MusicPlayerFeed;

import java.util.Comparator;

public class ComparatorSortFeedByTrackNumber implements Comparator<MusicPlayerFeed> {
	@Override
	public int compare(MusicPlayerFeed p, MusicPlayerFeed p2) {
		return Integer.valueOf(p.getTrackPosition()).compareTo(Integer.valueOf(p2.getTrackPosition()));
	}
}
