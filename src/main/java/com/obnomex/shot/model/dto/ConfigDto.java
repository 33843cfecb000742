/*
 * Holds the pack, product and power-up collections. Id lookups for packs and power-ups go through
 * SparseArray indexes, each built from its collection on first use.
 */
package com.obnomex.shot.model.dto;

import android.util.SparseArray;

import java.util.Collection;

public class ConfigDto {

	private Collection<PackDto> packs;
	private Collection<ProductDto> products;
	private Collection<PowerUpDefinitionDto> powerUps;
	
	private SparseArray<PackDto> packsById;
	private SparseArray<PowerUpDefinitionDto> powerupsById;

	public Collection<PackDto> getPacks() {
		return packs;
	}

	public void setPacks(Collection<PackDto> packs) {
		this.packs = packs;
	}

	public Collection<PowerUpDefinitionDto> getPowerUps() {
		return powerUps;
	}

	public void setPowerUps(Collection<PowerUpDefinitionDto> powerUps) {
		this.powerUps = powerUps;
	}

	public PackDto getPack(int packId) {
		return getPacksById().get(packId);
	}

	public Collection<ProductDto> getProducts() {
		return products;
	}

	public void setProducts(Collection<ProductDto> products) {
		this.products = products;
	}
	
	/**
	 * The index is built once and cached, so setPacks has to run before the first lookup; a later
	 * setPacks does not rebuild it. A null collection at that point throws NullPointerException,
	 * and when ids repeat the later entry wins.
	 */
	public SparseArray<PackDto> getPacksById() {
		if (packsById == null) {
			packsById = new SparseArray<PackDto>();
			for (PackDto pack : this.packs) {
				packsById.put(pack.getId(), pack);
			}
		}
		return packsById;
	}

	/**
	 * Returns null when no definition has that id. The index follows the same build-once rule as
	 * the pack index.
	 */
	public PowerUpDefinitionDto getPowerUpDefinition(int powerUpId) {
		return getPowerUpDefinitionsById().get(powerUpId);
	}

	public SparseArray<PowerUpDefinitionDto> getPowerUpDefinitionsById() {
		if (powerupsById == null) {
			powerupsById = new SparseArray<PowerUpDefinitionDto>();
			for (PowerUpDefinitionDto def : this.powerUps) {
				powerupsById.put(def.getId(), def);
			}
		}
		return powerupsById;
	}
}
