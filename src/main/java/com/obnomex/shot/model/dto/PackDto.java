package com.obnomex.shot.model.dto;

import java.util.List;

/**
 * A pack sold for coins. id follows PackEnum; items is null until set or parsed.
 */
public class PackDto {

	private int id;
	private int cost;
	private List<PackItemDto> items;

	public PackDto(int id, int cost) {
		this.id = id;
		this.cost = cost;
	}

	public int getId() {
		return id;
	}

	public int getCost() {
		return cost;
	}

	public List<PackItemDto> getItems() {
		return items;
	}

	public void setItems(List<PackItemDto> items) {
		this.items = items;
	}
}
