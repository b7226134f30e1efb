/*
 * Stores one text in several languages, keyed by language code, and picks the current language's
 * version with a fallback to a default language.
 */
package com.lanlalio.app.model;

import com.lanlalio.app.android.LanlalioApp;

import java.util.HashMap;
import java.util.Map;

public class LanguageString {
	private String defaultLanguage;
	private Map<String, String> languageMap = new HashMap<String, String>();

	public LanguageString(String defaultLanguage) {
		setDefaultLanguage(defaultLanguage);
	}

	/**
	 * A second call with the same code replaces the earlier text.
	 */
	public void addLocalizedString(String languageCode, String localizedString) {
		languageMap.put(languageCode, localizedString);
	}

	/**
	 * Tries LanlalioApp.LANGUAGE_CODE first, then the default language; returns null if neither has
	 * an entry.
	 */
	public String getLocalizedString() {
		String currentLanguageCode = LanlalioApp.LANGUAGE_CODE;
		String localizedString = getLocalizedStringForLanguageCode(currentLanguageCode);

		// Example: with current code "fr" absent and "en" as the default, the "en" text is
		// returned; if the default is null, the result is null unless a text was added under a
		// null key.
		return (localizedString == null) ? (getLocalizedStringForLanguageCode(defaultLanguage)) : (localizedString);
	}

	public String getLocalizedStringForLanguageCode(String languageCode) {
		return languageMap.get(languageCode);
	}

	public String getDefaultLanguage() {
		return this.defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}
}
