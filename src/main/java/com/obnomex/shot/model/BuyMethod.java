/*
 * Describes how a store item is paid for: a method type plus a cost whose unit depends on the
 * type, coins for COIN and cents for MONEY.
 */
package com.obnomex.shot.model;

public class BuyMethod {
	
	public enum MethodType {
		COIN, MONEY, LIKE;
	}
    
    private MethodType type;
    private int cost;

    public BuyMethod(MethodType type, int amount) {
        this.type = type;
        this.cost = amount;
    }
    
    /**
     * Used for LIKE, which leaves cost at its default of 0.
     */
    public BuyMethod(MethodType type) {
        this.type = type;
    }
    
    public int getCost() {
        return cost;
    }
    
    public MethodType getType() {
        return type;
    }
    
    public static BuyMethod createCoin(int cost) {
    	return new BuyMethod(MethodType.COIN, cost);
    }
    
    public static BuyMethod createMoney(int costInCents) {
    	return new BuyMethod(MethodType.MONEY, costInCents);
    }

	public static BuyMethod createLike() {
		return new BuyMethod(MethodType.LIKE);
	}
}
