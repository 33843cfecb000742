package com.obnomex.shot.model.dto;

/**
 * A power-up as configured by the backend: its id (PowerUpEnum), name, whether it is bought when
 * used, and its cost in coins.
 */
public class PowerUpDefinitionDto {

	private int id;
	private String name;
	private boolean lazyBuy;
	private int cost;

	public PowerUpDefinitionDto(int id, String name, boolean lazyBuy, int cost) {
		this.id = id;
		this.name = name;
		this.lazyBuy = lazyBuy;
		this.cost = cost;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isLazyBuy() {
		return lazyBuy;
	}

	public int getCost() {
		return cost;
	}
}
