/*
 * A store entry with an item type, a payment method and display texts. The ProductDto constructor
 * turns a priced coin pack into an entry: it derives the savings text from a reference price per
 * coin and the BuyableType from the coin count.
 */
package com.obnomex.shot.model;

import android.util.FloatMath;

import com.obnomex.shot.R;
import com.obnomex.shot.model.dto.ProductDto;
import com.obnomex.shot.utils.Constants;

public class Buyable {
    private int id;
    private String detail;
    private String subDetail;
    private BuyMethod method;
    private BuyableType type;
    private String externalId;
    private int coinsReward;

    public Buyable(int id, String detail, String subDetail, BuyMethod method, BuyableType type) {
       this(id, detail, subDetail, method, type, null);
    }

    public Buyable(int id, String detail, String subDetail, BuyMethod method,
			BuyableType type, String externalId) {
		this.id = id;
		this.detail = detail;
		this.subDetail = subDetail;
		this.method = method;
		this.type = type;
		this.externalId = externalId;
	}

	/**
	 * Entries built from a product have id -1 and take externalId from the product; the other
	 * constructors leave coinsReward at 0.
	 */
	public Buyable(ProductDto dto, float refUnitaryPrice) {
    	this.id = -1;
        this.detail = "x" + dto.getCoins();
        this.method = BuyMethod.createMoney(dto.getPrice());
        coinsReward = dto.getCoins();
        
        float unitaryPrice = (float) dto.getPrice() / dto.getCoins();
    	if (unitaryPrice >= refUnitaryPrice) {
    		this.subDetail = "";
    	} else {
	    	// Percentage saved against the reference, rounded up. Price 199 for 100 coins is 1.99
	    	// per coin; with a reference of 2.5 that is 100 - 79.6 = 20.4, shown as 21%. A pack no
	    	// cheaper per coin than the reference gets an empty subDetail.
	    	int save = (int) FloatMath.ceil(100 - (unitaryPrice * 100) / refUnitaryPrice);
	    	this.subDetail = Constants.getString(R.string.store_subdetail) + " " + save + "%";
    	}
        
        type = BuyableType.getCoinsTypeFromCoins(dto.getCoins());
        
        externalId = dto.getId();
    }
    
    public BuyMethod getMethod() {
        return method;
    }
    
    public BuyableType getType() {
        return type;
    }
    
    public String getDetail() {
        return detail;
    }
    
    public int getId() {
        return id;
    }

	public String getSubDetail() {
		return subDetail;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String extId) {
		this.externalId = extId;
	}

	public int getCoinsReward() {
		return coinsReward;
	}
	
	@Override
	public String toString() {
		return "Buyable [id=" + id + ", detail=" + detail + ", subDetail="
				+ subDetail + ", externalId=" + externalId + ", coinsReward="
				+ coinsReward + "]";
	}

}
