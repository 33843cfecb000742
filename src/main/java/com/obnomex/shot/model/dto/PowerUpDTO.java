package com.obnomex.shot.model.dto;

/**
 * How many of one power-up the user holds. id follows PowerUpEnum.
 */
public class PowerUpDTO {

	private int id;
	private int quantity;

	public PowerUpDTO(int id, int quantity) {
		this.id = id;
		this.quantity = quantity;
	}

	public int getId() {
		return id;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
