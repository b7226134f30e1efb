/*
 * Describes one quest property as a localized label, a plain string value and a localized unit.
 * The no-argument constructor leaves all three null until the setters fill them.
 */
package com.lanlalio.app.model;

public class QuestCharacteristic {
	private LanguageString label;
	private String value;
	private LanguageString unit;

	public QuestCharacteristic() {
	}

	public QuestCharacteristic(LanguageString label, String value, LanguageString unit) {
		this.label = label;
		this.value = value;
		this.unit = unit;
	}

	public LanguageString getLabel() {
		return label;
	}

	public void setLabel(LanguageString label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public LanguageString getUnit() {
		return unit;
	}

	public void setUnit(LanguageString unit) {
		this.unit = unit;
	}

}
