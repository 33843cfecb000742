package com.obnomex.mobile.billing.model;

/**
 * This class represents all billing data associated with a payment from the
 * game prospective.
 * 
 *
 */
public class GameBillingData {
	/**
	 * uid and cc are set only by the constructor and have no accessors.
	 */
	protected long v;
	protected long uid;
	protected int p;
	protected String cc;
	protected String gcc;
	protected String gc;
	protected int c;
	
	/**
	 * @param vgnId associated product id to be purchased
	 * @param userId id of the user purchasing the product
	 * @param price product price
	 * @param currencyCode currency code (USD, EUR, GBP, etc)
	 * @param gameCreditsAmount number of credits to be given away to the user
	 */
	public GameBillingData(long vgnId, long userId, int price, String currencyCode, 
			String gameCurrencyCode, int gameCreditsAmount, String gameCode) {
		this.v = vgnId;
		this.uid = userId;
		this.p = price;
		this.cc = currencyCode;
		this.gcc = gameCurrencyCode;
		this.gc = gameCode;
		this.c = gameCreditsAmount;
	}
	
	public long getVgnId() {
		return v;
	}
	public void setVgnId(long vgnId) {
		this.v = vgnId;
	}
	public int getPrice() {
		return p;
	}
	public void setPrice(int price) {
		this.p = price;
	}
	
	public String getGameCurrencyCode() {
		return gcc;
	}
	public void setGameCurrencyCode(String currencyCode) {
		this.gcc = currencyCode;
	}
	public String getGameCode() {
		return gc;
	}
	public void setGameCode(String gameCode) {
		this.gc = gameCode;
	}
	public void setGameCreditsAmount(int creditsAmount) {
		this.c = creditsAmount;
	}
	public int getGameCreditsAmount() {
		return c;
	}
}
