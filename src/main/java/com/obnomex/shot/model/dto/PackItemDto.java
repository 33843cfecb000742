package com.obnomex.shot.model.dto;

/**
 * One entry of a pack: amount units of the item idItem of the given type. packId may be absent in
 * the JSON; the owning pack sets it.
 */
public class PackItemDto {

	private int packId;
	private String type;
	private int idItem;
	private int amount;

	public PackItemDto(int packId, String type, int idItem, int amount) {
		this.packId = packId;
		this.type = type;
		this.idItem = idItem;
		this.amount = amount;
	}

	public int getPackId() {
		return packId;
	}

	public void setPackId(int packId) {
		this.packId = packId;
	}

	public String getType() {
		return type;
	}

	public int getIdItem() {
		return idItem;
	}

	public int getAmount() {
		return amount;
	}
}
