/*
 * Stand-in for ZBar's Config (net.sourceforge.zbar), whose served jars carry Android-only native
 * libraries that cannot load on this host. Only the settings the app passes are named.
 */
package net.sourceforge.zbar;

public class Config {
    /** Scan density along x: every n-th column. */
    public static final int X_DENSITY = 0x100;
    /** Scan density along y: every n-th row. */
    public static final int Y_DENSITY = 0x101;
}
