/*
 * Operating system families; declared order fixes ordinal(), so SOLARIS is 4, after OTHER.
 */
package os;

public enum OperatingSystemNames {
    WINDOWS,
    LINUX,
    MACOS,
    OTHER,
    SOLARIS;

}
