/*
 * Source of nanosecond time; SYSTEM reads System.nanoTime.
 */
package online.brametec.smartdns.core;

@FunctionalInterface public interface MonotonicClock { MonotonicClock SYSTEM = System::nanoTime; long nanoTime(); }
