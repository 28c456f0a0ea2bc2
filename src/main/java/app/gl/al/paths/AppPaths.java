/*
 * Holds one public mutable static path, prefixed with the platform separator.
 */
package app.gl.al.paths;

import java.io.File;

public class AppPaths {
    public static String homeDir = File.separator + "geshome";
}
