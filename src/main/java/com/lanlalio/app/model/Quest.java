/*
 * Pairs a search result identifier with its parsed manifest and derives the manifest's file name
 * from that identifier.
 */
package com.lanlalio.app.model;

import com.lanlalio.app.model.searchresultsDTO.SearchResultItem;

public class Quest extends SearchResultItem {
	private QuestManifest manifest;

	public Quest(String identifier, QuestManifest manifest) {
		super(identifier);
		this.manifest = manifest;
	}

	public QuestManifest getManifest() {
		return manifest;
	}

	public void setManifest(QuestManifest manifest) {
		this.manifest = manifest;
	}

	public String getManifestFileName() {
		// For identifier "abc" this gives "quest_abc.json".
		return "quest_" + getIdentifier() + ".json";
	}
}
