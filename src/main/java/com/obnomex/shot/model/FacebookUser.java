package com.obnomex.shot.model;

import com.obnomex.util.widget.AlphabetIndexable;

/**
 * A Facebook friend of the user: Facebook id, name and picture URL. Indexed and sorted by name.
 */
public class FacebookUser implements AlphabetIndexable {

	private String id;
	private String name;
	private String pic;

	public FacebookUser(String id, String name, String pic) {
		this.id = id;
		this.name = name;
		this.pic = pic;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPic() {
		return pic;
	}

	@Override
	public int compareTo(AlphabetIndexable another) {
		return this.getValue().compareTo(another.getValue());
	}

	@Override
	public char getAlphabetIndexChar() {
		return this.name.charAt(0);
	}

	@Override
	public String getValue() {
		return this.name;
	}
}
