/*
 * Turns a JSON array of domain rules into a capped, read-only list of normalized entries and
 * counts what it had to drop. from reads each object's type, value and action under two
 * alternative key names and skips rows with an unknown type or a domain that fails normalization.
 * It groups the remaining rows as direct, then tunnel, then block, keeping input order within each
 * group. Rows past the cap are cut from the end of that order and added to the skipped count.
 */
package com.lannora.vpn;

import java.net.IDN;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded, immutable projection of the domain routing rules. */
public final class SmartDnsRoutingPlan {
    /**
     * Truncation keeps the first 2,048 entries after grouping, so block rules go first: 2,000
     * direct, 100 tunnel and 10 block keep all direct rows and 48 tunnel rows and add 62 to
     * skipped.
     */
    static final int MAX_ENTRIES = 2_048;
    public static final String ACTION_DIRECT = "direct";
    public static final String ACTION_TUNNEL = "tunnel";
    public static final String ACTION_BLOCK = "block";
    public static final SmartDnsRoutingPlan EMPTY =
        new SmartDnsRoutingPlan(Collections.<Entry>emptyList(), 0);

    public static final class Entry {
        public final String domain;
        public final boolean suffix;
        public final String action;

        /**
         * Package-private, so entries come only from from(), and domain is already normalized
         * ASCII.
         */
        Entry(String domain, boolean suffix, String action) {
            this.domain = domain;
            this.suffix = suffix;
            this.action = action;
        }
    }

    private final List<Entry> entries;
    private final int skipped;

    private SmartDnsRoutingPlan(List<Entry> entries, int skipped) {
        this.entries = Collections.unmodifiableList(entries);
        this.skipped = skipped;
    }

    public static SmartDnsRoutingPlan from(JSONArray rules, boolean smartFilter) {
        // smartFilter false, a null array or an empty array all give the shared EMPTY plan with
        // skipped 0.
        if (!smartFilter || rules == null || rules.length() == 0) return EMPTY;
        List<Entry> direct = new ArrayList<>();
        List<Entry> tunnel = new ArrayList<>();
        List<Entry> block = new ArrayList<>();
        int skipped = 0;
        for (int index = 0; index < rules.length(); index++) {
            JSONObject rule = rules.optJSONObject(index);
            if (rule == null) {
                skipped++;
                continue;
            }
            // Missing keys fall back to rule_type, rule_value and rule_action, then to
            // domain_suffix, an empty value and direct; an empty value later fails normalization
            // and the row is skipped.
            String type = lower(rule.optString("type", rule.optString("rule_type", "domain_suffix")));
            String value = lower(rule.optString("value", rule.optString("rule_value", "")));
            String action = actionOf(lower(rule.optString("action", rule.optString("rule_action", ACTION_DIRECT))));
            Boolean suffix = suffixOf(type);
            String domain = suffix == null ? null : normalize(value);
            if (domain == null) {
                skipped++;
                continue;
            }
            Entry entry = new Entry(domain, suffix, action);
            if (ACTION_DIRECT.equals(action)) direct.add(entry);
            else if (ACTION_BLOCK.equals(action)) block.add(entry);
            else tunnel.add(entry);
        }
        List<Entry> ordered = new ArrayList<>(direct.size() + tunnel.size() + block.size());
        ordered.addAll(direct);
        ordered.addAll(tunnel);
        ordered.addAll(block);
        if (ordered.size() > MAX_ENTRIES) {
            skipped += ordered.size() - MAX_ENTRIES;
            ordered = new ArrayList<>(ordered.subList(0, MAX_ENTRIES));
        }
        return new SmartDnsRoutingPlan(ordered, skipped);
    }

    public boolean isEmpty() { return entries.isEmpty(); }
    /**
     * True when any kept entry is direct; policyFor uses it to choose route-aware mode.
     */
    public boolean needsDirectResolution() {
        for (Entry entry : entries) if (ACTION_DIRECT.equals(entry.action)) return true;
        return false;
    }
    public List<Entry> entries() { return entries; }
    public int skipped() { return skipped; }

    private static Boolean suffixOf(String type) {
        if ("domain".equals(type)) return Boolean.FALSE;
        // An empty type counts as a suffix rule; any type other than domain or domain_suffix
        // returns null and the row is skipped.
        if (type.isEmpty() || "domain_suffix".equals(type)) return Boolean.TRUE;
        return null;
    }

    /**
     * Only "proxy" and "block" are recognized; any other text, including "tunnel" or an empty
     * string, maps to direct.
     */
    private static String actionOf(String action) {
        if ("proxy".equals(action)) return ACTION_TUNNEL;
        if ("block".equals(action)) return ACTION_BLOCK;
        return ACTION_DIRECT;
    }

    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Strips one trailing dot, rejects wildcards and backslashes, converts to ASCII under STD3
     * rules, then enforces 253 characters overall and 1 to 63 per label; an empty label, as in
     * "a..b", is rejected. Returns null on any rejection.
     */
    private static String normalize(String value) {
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        if (value.isEmpty() || value.indexOf('*') >= 0 || value.indexOf('\\') >= 0) return null;
        String ascii;
        try { ascii = IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT); }
        catch (RuntimeException ignored) { return null; }
        if (ascii.isEmpty() || ascii.length() > 253) return null;
        for (String label : ascii.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63) return null;
        }
        return ascii;
    }
}
