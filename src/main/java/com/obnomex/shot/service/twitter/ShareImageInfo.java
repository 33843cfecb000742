/*
 * Holds a message to share: its text plus an optional upload image URI and URL, both null until
 * set. A fixed serialVersionUID keeps serialized copies readable while the field layout stays the
 * same.
 */
package com.obnomex.shot.service.twitter;

import java.io.Serializable;

public class ShareImageInfo implements Serializable {

	private static final long serialVersionUID = -2259675756609120322L;

	protected String text = null;
	protected String uploadImageUri = null;
	protected String uploadImageUrl = null;

	/**
	 * Only the text is required; the image fields are filled later through their setters.
	 */
	public ShareImageInfo(String text) {
		this.text = text;
	}

	public void setUploadImageUri(String imgUri) {
		this.uploadImageUri = imgUri;
	}

	public String getUploadImageUri() {
		return uploadImageUri;
	}

	public void setUploadImageUrl(String uploadImageUrl) {
		this.uploadImageUrl = uploadImageUrl;
	}

	public String getUploadImageUrl() {
		return uploadImageUrl;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
