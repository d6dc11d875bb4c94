/*
 * Two processor-family constants, which values() returns in declared order.
 */
package os;

public enum OperatingSystemVersion {
    SPARC,
    SPARC_V9
}
