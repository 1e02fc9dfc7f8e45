/*
 * Pairs an image path with a type string, both mutable.
 */
package com.valdalia.iwi.data;

public class imageWrapper {

	public String path;
	public String type;

	
	public imageWrapper(String path, String type) {
		this.path = path;
		this.type = type;
	}
}
