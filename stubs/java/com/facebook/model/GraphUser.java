/*
 * Stand-in for the Facebook SDK 3's GraphUser, which no registry serves here (see Request): the
 * user object graph.facebook.com answers for "me".
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {

	private final JSONObject json;

	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return getString("id");
	}

	public String getFirstName() {
		return getString("first_name");
	}

	public String getLastName() {
		return getString("last_name");
	}

	public String getLink() {
		return getString("link");
	}

	public String getUsername() {
		return getString("username");
	}

	/**
	 * The field as the graph answered it (a String, JSONObject or JSONArray), or null.
	 */
	public Object getProperty(String name) {
		return json.isNull(name) ? null : json.opt(name);
	}

	private String getString(String name) {
		Object value = getProperty(name);
		return value == null ? null : value.toString();
	}
}
