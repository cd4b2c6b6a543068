package com.talnora.android.followme.DataTypes;

/**
 * One extra field of a person or speaker, as Utils.getAttributes reads it: its name and value.
 */
public class Attribute {
	public String name;
	public String value;
}
