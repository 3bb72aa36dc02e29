/*
 * Orders integers from largest to smallest by subtracting the first from the second.
 */
package com.mk.music.comparators;

import java.util.Comparator;

public class ComparatorSortFeedByDescendingValue implements Comparator<Integer> {
	@Override
	public int compare(Integer i1, Integer i2) {
		return i2 - i1;
	}
}
