/*
 * Builds the tables an Android SectionIndexer needs: the constructor sorts a copy of the items and
 * records where each index character's run begins, and the lookups map between sections and
 * positions through those parallel arrays.
 */
package com.obnomex.util.widget;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SimpleAlphabetIndexer implements SectionIndexer {

	protected Character[] sections;
	
	protected Integer[] sectionItemPositions;
	
	public SimpleAlphabetIndexer( final List<? extends AlphabetIndexable> items ) {
		
		final List<Character> curSections = new ArrayList<Character>();
		final List<Integer> curPositions = new ArrayList<Integer>();
		
		final List<AlphabetIndexable> sortedItems = new ArrayList<AlphabetIndexable>( items );
		Collections.sort( sortedItems );
		
		char curChar = 0;
		int position = 0;
		for( AlphabetIndexable curItem : sortedItems ) {
			final char index = curItem.getAlphabetIndexChar();
			// A new section starts whenever the index char differs from the previous item's, so
			// sorted items with chars A, A, B give sections A, B at positions 0, 2.
			if( index != curChar ) {
				curSections.add( index );
				curPositions.add( position );
				curChar = index;
			}
			position++;
		}
		sections = new Character[ curSections.size() ];
		sectionItemPositions = new Integer[ curSections.size() ];
		
		curSections.toArray( sections );
		curPositions.toArray( sectionItemPositions );
	}
	
	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		if( section <= 0 )
			return 0;
		else if( section >= sections.length ) 
			return sectionItemPositions[ sections.length - 1];
		else 
			return sectionItemPositions[ section ];
	}
	
	@Override
	public int getSectionForPosition(int position) {
		int index = Arrays.binarySearch( sectionItemPositions, position );
		if( index == -1) 
			index = 0;
		else if( index < 0 )
			index = -index - 2; 
		return index;
	}

}
