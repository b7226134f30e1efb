/*
 * Search result item that carries a package's author, banner, icon and title plus its quests. The
 * scalar fields are set through setters. The two lists have only getters and are filled in place
 * through the list they return.
 */
package com.lanlalio.app.model;

import com.lanlalio.app.model.searchresultsDTO.SearchResultItem;

import java.util.LinkedList;
import java.util.List;

/**
 * A package of quests as the search lists it; questIDs and quests start empty and are filled by
 * the parser.
 */
public class QuestPackage extends SearchResultItem {
	private String author;
	private Resource banner;
	private Resource icon;
	private String title;
	/**
	 * Created with the object, so neither getter ever returns null, and a package with no quests
	 * has empty lists.
	 */
	private List<String> questIDs = new LinkedList<>();
	private List<Quest> quests = new LinkedList<>();

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Resource getBanner() {
		return banner;
	}

	public void setBanner(Resource banner) {
		this.banner = banner;
	}

	public Resource getIcon() {
		return icon;
	}

	public void setIcon(Resource icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<String> getQuestIDs() {
		return questIDs;
	}

	public List<Quest> getQuests() {
		return quests;
	}
}
