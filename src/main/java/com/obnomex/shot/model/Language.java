/*
 * Maps each supported language to a short code and a description, and resolves a language back
 * from either string through static maps filled once at class load. Locale strings are cut at the
 * first underscore before the code lookup, with EN as the fallback.
 */
package com.obnomex.shot.model;

import java.util.HashMap;
import java.util.Map;

public enum Language {
	PT("pt", "portugues"), 
	ES("es", "spanish"), 
	EN("en", "english");
	
	/**
	 * Both maps are declared before the static block so they exist when it fills them. Lookups are
	 * exact and case-sensitive, so "PT" finds nothing.
	 */
	private static Map<String, Language> codesMap = new HashMap<String, Language>();
	private static Map<String, Language> descriptionMap = new HashMap<String, Language>();

	private String code;
	private String description;
	
	static {
		for (Language language : Language.values()) {
			codesMap.put(language.code, language);
			descriptionMap.put(language.description, language);
		}
	}

	private Language(String code, String description) {
		this.code = code;
		this.description = description;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getDescription() {
		return this.description;
	}

	public static Language getFromCode(String code) {
		return codesMap.get(code);
	}

	public static Language getFromCode(String code, Language defaultLanguage) {
		Language language = codesMap.get(code);
		if(language == null) {
			language = defaultLanguage;
		}
		return language;
	}
	
	public static Language getFromDescription(String description) {
		Language language = descriptionMap.get(description);
		if (language == null) {
			// Unlike the code lookups, an unknown description fails here instead of returning null
			// or a default.
			throw new RuntimeException("Invalid language description: " + description);
		}
		return language;
	}
	
	public static Language getFromISOCode(String locale) {
		Language language;
		
		if(locale != null) {
			int i = locale.indexOf('_');
			// "pt_BR" yields "pt" and PT; "fr_FR" or "pt-BR" finds no code and yields EN.
			String isoCode = i < 0 ? locale : locale.substring(0, i);
			language = getFromCode(isoCode, EN);
		} else {
			language = EN;
		}
		
		return language;
	}
}
