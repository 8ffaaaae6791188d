/*
 * Declares an empty abstract class in this package, with no fields or methods.
 */
package com.lannora.vpn;

public abstract class PlaceholderA {}
