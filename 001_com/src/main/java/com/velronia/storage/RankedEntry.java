package com.velronia.storage;

public class RankedEntry implements Comparable<RankedEntry> {
	/**
	 * Key to the actual object that is to be ranked 
	 */
	private int key;
	
	/**
	 * The score used for ordering
	 */
	private int score;

	public RankedEntry() {
		super();
	}

	public int getKey() {
		return key;
	}

	/**
	 * Compares the given entry to this entry by score.
	 * 
	 */
	@Override
	public int compareTo(RankedEntry other) {
		if (score - other.score < 0){
			return -1;
		}
		if (score - other.score > 0){
			return 1;
		}
		
		return 0;
	}

	/**
	 * Returns the score  
	 * 
	 * @return The score
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Sets the score
	 * 
	 * @param score The score to be set
	 */
	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(int key) {
		this.key = key;
	}
	
}
