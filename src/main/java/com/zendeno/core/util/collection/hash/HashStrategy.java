/*
 * Declares how keys are hashed and supplies a default mixer.
 */
package com.zendeno.core.util.collection.hash;

/**
 * Spreads the bits of a key over the hash code used to pick a table slot.
 */
public interface HashStrategy {

	HashStrategy DEFAULT = new HashStrategy() {
		public int hash(long key) {
			// Folds the high 32 bits into the low 32, then the high 16 into the low 16.
			int h = (int)(key ^ (key >>> 32));
			return h ^ (h >>> 16);
		}
	};

	int hash(long key);
}
