/*
 * Keeps a coin count and a like count, both zero after the no-argument constructor, and adjusts
 * coins by signed deltas.
 */
package com.obnomex.shot.model;

public class UserStats {

	private int coins;
	private int likes;
	
	public UserStats(){
		
	}
	
	public UserStats(int coins, int likes) {
		super();
		this.coins = coins;
		this.likes = likes;
	}
	
	public int getCoins() {
		return coins;
	}
	
	public void setCoins(int coins) {
		this.coins = coins;
	}
	
	public int getLikes() {
		return likes;
	}
	
	public void setLikes(int likes) {
		this.likes = likes;
	}
	
	@Override
	public String toString() {
		return "UserStats [coins=" + coins + ", likes=" + likes + "]";
	}

	/**
	 * Neither adjustment checks bounds, so subtracting 5 from 3 coins leaves -2.
	 */
	public void addCoins(int deltaCoins) {
		this.coins += deltaCoins;
	}
	
	public void subtractCoins(int deltaCoins) {
		this.coins -= deltaCoins;
	}
}
