/*
 * Immutable triple of AltBeacon identifiers fixed by the constructor. No equals or hashCode is
 * defined, so a comparison with a found Region has to go through the getters field by field.
 */
package com.lanlalio.app.model;

import org.altbeacon.beacon.Identifier;

/**
 * A beacon region that a game asked to watch, compared with the ids of a found Region.
 */
public class MonitoredRegion {
	private Identifier iBeaconUUID;
	private Identifier major;
	private Identifier minor;

	public MonitoredRegion(Identifier iBeaconUUID, Identifier major, Identifier minor) {
		this.iBeaconUUID = iBeaconUUID;
		this.major = major;
		this.minor = minor;
	}

	public Identifier getiBeaconUUID() {
		return iBeaconUUID;
	}

	public Identifier getMajor() {
		return major;
	}

	public Identifier getMinor() {
		return minor;
	}
}
