/*
 * Holds a quest's parsed description: identity, languages, location, localized texts,
 * characteristics, ratings, features, needed resources, author and completion state. Each field
 * has a plain getter and setter with no checks. The list fields start as empty LinkedLists, so
 * their getters return an empty list rather than null until a setter replaces it. Setters keep the
 * given list itself and getters hand out the stored list, so changing a returned list changes the
 * manifest.
 */
package com.lanlalio.app.model;

import java.util.LinkedList;
import java.util.List;

public class QuestManifest {
	private String identifier;
	/**
	 * This default language is a separate field; each LanguageString carries its own default, and
	 * nothing here keeps the two in line.
	 */
	private List<String> availableLanguages = new LinkedList<String>();
	private String defaultLanguage;
	private Location location;

	private LanguageString title;
	private LanguageString shortDescription;
	private LanguageString longDescription;
	private LanguageString directions;

	private List<QuestCharacteristic> characteristics = new LinkedList<QuestCharacteristic>();
	private int size;
	/**
	 * Both ratings are floats with no range enforced here.
	 */
	private float difficultRating;
	private float funRating;

	private List<String> features = new LinkedList<String>();

	/**
	 * icon, engine and mrm are single resources that start null, unlike the list fields images and
	 * resources.
	 */
	private Resource icon;
	private List<Resource> images = new LinkedList<Resource>();
	private Resource engine;
	private Resource mrm;
	private List<Resource> resources = new LinkedList<Resource>();

	private String author;
	/**
	 * Naming the boolean isComplete gives the accessors isComplete and setComplete, following the
	 * bean convention for booleans.
	 */
	private boolean isComplete;

	public String getAuthor() {
		return author;
	}

	public List<String> getAvailableLanguages() {
		return availableLanguages;
	}

	public List<QuestCharacteristic> getCharacteristics() {
		return characteristics;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public float getDifficultRating() {
		return difficultRating;
	}

	public LanguageString getDirections() {
		return directions;
	}

	public Resource getEngine() {
		return engine;
	}

	public List<String> getFeatures() {
		return features;
	}

	public float getFunRating() {
		return funRating;
	}

	public Resource getIcon() {
		return icon;
	}

	public String getIdentifier() {
		return identifier;
	}

	public List<Resource> getImages() {
		return images;
	}

	public Location getLocation() {
		return location;
	}

	public LanguageString getLongDescription() {
		return longDescription;
	}

	public Resource getMrm() {
		return mrm;
	}

	public List<Resource> getResources() {
		return resources;
	}

	public LanguageString getShortDescription() {
		return shortDescription;
	}

	public int getSize() {
		return size;
	}

	public LanguageString getTitle() {
		return title;
	}

	public boolean isComplete() {
		return isComplete;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Passing null here makes getAvailableLanguages return null and loses the empty-list default;
	 * the same holds for the other list setters.
	 */
	public void setAvailableLanguages(List<String> availableLanguages) {
		this.availableLanguages = availableLanguages;
	}

	public void setCharacteristics(List<QuestCharacteristic> characteristics) {
		this.characteristics = characteristics;
	}

	public void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public void setDifficultRating(float difficultRating) {
		this.difficultRating = difficultRating;
	}

	public void setDirections(LanguageString directions) {
		this.directions = directions;
	}

	public void setEngine(Resource engine) {
		this.engine = engine;
	}

	public void setFeatures(List<String> features) {
		this.features = features;
	}

	public void setFunRating(float funRating) {
		this.funRating = funRating;
	}

	public void setIcon(Resource icon) {
		this.icon = icon;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setImages(List<Resource> images) {
		this.images = images;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setLongDescription(LanguageString longDescription) {
		this.longDescription = longDescription;
	}

	public void setMrm(Resource mrm) {
		this.mrm = mrm;
	}

	public void setResources(List<Resource> resources) {
		this.resources = resources;
	}

	public void setShortDescription(LanguageString shortDescription) {
		this.shortDescription = shortDescription;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setTitle(LanguageString title) {
		this.title = title;
	}
}
