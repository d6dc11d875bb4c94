/*
 * Maps the lower-cased os.name property to an OperatingSystemNames value. The first substring that
 * matches wins. A missing property becomes an empty string and yields OTHER.
 */
package os;

public class OperatingSystem {

    public static OperatingSystemNames getSystemOS() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.contains("win")) {
            return OperatingSystemNames.WINDOWS;
        } else if (osName.contains("mac")) {
            return OperatingSystemNames.MACOS;
        } else if (osName.contains("sunos") || osName.contains("solaris")) {
            return OperatingSystemNames.SOLARIS;
        } else if (osName.contains("nux") || osName.contains("nix")) {
            return OperatingSystemNames.LINUX;
        }
        return OperatingSystemNames.OTHER;
    }
}
