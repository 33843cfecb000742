/*
 * Generic contract for loading, saving and removing values of type T by key K.
 */
package com.obnomex.shot.db;

import java.util.List;

public interface Dao<K, T> {
	T findById(K id);
	List<T> findAll();
	void persist(T value);
	void persist(List<T> values);
	void remove(K key);
}
