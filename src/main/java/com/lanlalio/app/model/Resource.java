/*
 * Mutable description of one downloadable file. The no-argument constructor leaves every field
 * unset, with size 0, for the setters to fill; the other constructor sets all four at once.
 */
package com.lanlalio.app.model;

/**
 * A file of a quest on the server: its uuid is the file name on the device, size its length in
 * bytes.
 */
public class Resource {
	private String uuid;
	private String url;
	private String language;
	/**
	 * A long, so lengths beyond Integer.MAX_VALUE bytes still fit.
	 */
	private long size;

	public Resource() {
	}

	public Resource(String uuid, String url, String language, long size) {
		this.uuid = uuid;
		this.url = url;
		this.language = language;
		this.size = size;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
