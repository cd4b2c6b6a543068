package com.talnora.android.followme;

/**
 * A detail screen whose item has translated fields: the field's value in the user's language, or
 * the default when the item has no translation of it.
 */
public interface TranslationInterface {
	String getTranslation(String fieldName, String defaultValue);
}
