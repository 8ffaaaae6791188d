/*
 * Declares an empty abstract class in this package, with no members.
 */
package online.brametec.smartdns.android;

public abstract class PackageAnchor {
}
