/*
 * Models the two editions. Any name other than the compendio name yields the desktop edition, and
 * every feature query returns one of the two flags.
 */
package de.obviza.v2.config;

public class Edition {

    public final static String desktopName = "desktop";
    public final static String compendioName = "compendio";
    private final static int desktopMaxUsers = 10000;
    private final static int compendioMaxUsers = 1;

    private final String name;
    private final boolean desktop;
    private final boolean compendio;

    public Edition() {
        this(desktopName);
    }

    /**
     * The comparison is exact and case-sensitive, so "Compendio" gives a desktop edition. A null
     * name throws NullPointerException.
     */
    public Edition(String name) {
        compendio = name.equals(compendioName);
        desktop = !compendio;

        this.name = compendio ? compendioName : desktopName;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return name;
    }

    public String getDisplayFullName() {
        return name;
    }

    public boolean isPasswordEnabled() {
        return desktop;
    }

    public boolean isUsersCountLimited() {
        return compendio;
    }

    public boolean isAdministrationEnabled() {
        return desktop;
    }

    public boolean isBackupRestoreAllEnabled() {
        return desktop;
    }

    /**
     * Compendio allows 1 user, desktop allows 10000.
     */
    public int getMaxUsersCount() {
        return compendio ? compendioMaxUsers : desktopMaxUsers;
    }

    public boolean isPremium() {
        return desktop;
    }

    public boolean isCompendio() {
        return compendio;
    }
}
