package com.talnora.android.followme.DataTypes;

/**
 * One extra field of a person, speaker or other record: its name and its value.
 */
public class Attribute {
	public String name;
	public String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
