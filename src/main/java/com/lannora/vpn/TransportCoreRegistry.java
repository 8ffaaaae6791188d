/*
 * Holds a fixed, unmodifiable list of four transport cores and answers lookups over it in list
 * order: resolve picks the first core whose supports accepts a URI, byId matches the exact id, and
 * the name helpers collect one value per core.
 */
package com.lannora.vpn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Ordered registry of the built-in transport cores.
 */
public final class TransportCoreRegistry {
  private static final XrayTransportCore XRAY = new XrayTransportCore();
  /**
   * Order matters: resolve returns the first core that accepts a URI, so an earlier core wins any
   * URI two cores would both accept.
   */
  private static final List<TransportCore> CORES = Collections.unmodifiableList(Arrays.asList(
      XRAY,
      new NaiveTransportCore(),
      new MieruTransportCore(),
      new Hysteria2TransportCore()
  ));

  private TransportCoreRegistry() {
  }

  public static List<TransportCore> all() {
    return CORES;
  }

  public static TransportCore resolve(String rawUri) {
    for (TransportCore core : CORES) {
      if (core.supports(rawUri)) return core;
    }
    // Null when no core supports the URI, including a null URI if every supports rejects it.
    return null;
  }

  public static TransportCore byId(String id) {
    if (id == null) return null;
    for (TransportCore core : CORES) {
      if (core.id().equals(id)) return core;
    }
    return null;
  }

  public static List<String> assetNames() {
    ArrayList<String> names = new ArrayList<>();
    for (TransportCore core : CORES) names.add(core.assetName());
    return names;
  }

  public static List<String> nativeLibraryNames() {
    ArrayList<String> names = new ArrayList<>();
    for (TransportCore core : CORES) names.add(core.nativeLibraryName());
    return names;
  }

  public static List<String> configFileNames() {
    ArrayList<String> names = new ArrayList<>();
    for (TransportCore core : CORES) names.add(core.configFileName());
    return names;
  }
}
