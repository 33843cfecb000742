/*
 * Base ArrayAdapter for Challenge arrays that keeps the hosting Activity and the backing array and
 * leaves row views to subclasses.
 */
package com.obnomex.shot.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obnomex.shot.model.Challenge;

public abstract class AbstractGameAdapter extends ArrayAdapter<Challenge> {

	protected Activity context;
	protected Challenge[] data;
	
	public AbstractGameAdapter(int itemListRes, Activity context, Challenge[] objects) {
		super(context, itemListRes, objects);
		this.context = context;
		this.data = objects;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	/**
	 * Reads the array directly, so an out-of-range position throws ArrayIndexOutOfBoundsException.
	 */
	public Challenge getGameAt(int position) {
		return data[position];
	}
	
	
}
