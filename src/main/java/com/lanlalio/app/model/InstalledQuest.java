/*
 * Holds the result of installing a quest: how many resources it had, how many failed, and which
 * ones failed. The counts and the list are set independently, so nothing here keeps
 * numFailedResources equal to the list's size. The no-argument constructor leaves the list null.
 */
package com.lanlalio.app.model;

import java.util.List;

public class InstalledQuest {
	private int numResources;
	private int numFailedResources;

	private List<Resource> failedResources;

	public InstalledQuest() {
	}

	public InstalledQuest(int numResources, int numFailedResources, List<Resource> failedResources) {
		this.numResources = numResources;
		this.numFailedResources = numFailedResources;
		this.failedResources = failedResources;
	}

	public int getNumResources() {
		return numResources;
	}

	public void setNumResources(int numResources) {
		this.numResources = numResources;
	}

	public int getNumFailedResources() {
		return numFailedResources;
	}

	public void setNumFailedResources(int numFailedResources) {
		this.numFailedResources = numFailedResources;
	}

	public List<Resource> getFailedResources() {
		return failedResources;
	}

	public void setFailedResources(List<Resource> failedResources) {
		this.failedResources = failedResources;
	}
}
