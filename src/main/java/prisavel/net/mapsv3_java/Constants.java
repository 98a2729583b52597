/*
 * Shared-preferences file name and key for the version code of the last map update.
 */
package prisavel.net.mapsv3_java;

public class Constants {
    public static final String LAST_MAP_UPDATED_APP_VERSION = "LAST_MAP_UPDATED_APP_VERSION";
    public static final String MAIN_SHARED_PREF = "net.prisavel.damascus_syria.offline.navigation_KEY";
}
