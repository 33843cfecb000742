package com.obnomex.shot.model.comparator;

import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;

import java.util.Comparator;

/**
 * Sorts by type in this order: FAVOURITE, PUBLIC, other types, RECEIVED, SENT, PLAYED. Within one
 * type, non-claimable challenges come before claimable ones. Ties then go newest lastUpdate first.
 */
public class ChallengeComparator implements Comparator<Challenge>{

	public int compare(Challenge c1, Challenge c2) {
		int result = 0;
		int c1SortOrder = getSortOrderForType(c1.getType());
		int c2SortOrder = getSortOrderForType(c2.getType());
		
		if(c1SortOrder == c2SortOrder) {
			// En este punto, ya conocemos los challenges son del mismo tipo.
			if (c1.isClaimable() == c2.isClaimable()) {
				// Como ambos son igualmente claimable (si/si or no/no) los ordenamos por fecha
				result = c2.getLastUpdate() > c1.getLastUpdate() ? 1 : (c2.getLastUpdate() < c1.getLastUpdate() ? -1 : 0);
			} else {
				// Como son diferentes, el que es claimable se pone despues en la lista
				if (c1.isClaimable()) {
					result = 1;
				} else if (c2.isClaimable()) {
					result = -1;
				} else {
					result = c2.getLastUpdate() > c1.getLastUpdate() ? 1 : (c2.getLastUpdate() < c1.getLastUpdate() ? -1 : 0);
				}
			}
		} else {
			// Sort orders lie between -2 and 3, so this subtraction can't overflow.
			result = c1SortOrder - c2SortOrder;
		}
		
		return result;
	}
	
	/**
	 * SENT gets 2 and PLAYED gets 3, even though the cases appear in the other order.
	 */
	public int getSortOrderForType(ChallengeType type) {
		int sortOrder = 0;
		switch (type) {
			case FAVOURITE:
				sortOrder = -2;
				break;
			case PUBLIC:
				sortOrder = -1;
				break;
			case RECEIVED:
				sortOrder = 1;
				break;
			case PLAYED:
				sortOrder = 3;
				break;
			case SENT:
				sortOrder = 2;
				break;
			default:
				sortOrder = 0;
				break;
		}
		return sortOrder;
	}
}
