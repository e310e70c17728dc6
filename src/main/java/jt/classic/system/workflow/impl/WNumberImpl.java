/*
 * Holds one document-number record read from a map by reload: key, value, prefix, suffix,
 * sequence, a used flag and a key-to-label map. ikeylabel looks up its own key in that map, and
 * ilabel left-pads the value with zeros to a given width.
 */
package jt.classic.system.workflow.impl;

import java.util.Map;

import jt.classic.system.workflow.WNumber;

import org.limp.basework.AbstractSimpleBean;

public class WNumberImpl extends AbstractSimpleBean implements WNumber {

	private String key;

	private String prefix;

	private String sequence;

	private String suffix;

	private String value;

	private String objkey;

	private int used;

	private Map numbermap;

	public String ikey() {
		return key;
	}

	public String ikeylabel() {
		String temp = key;
		// Returns an empty string when there is no map or the key has no label.
		String label = (numbermap != null) && (numbermap.containsKey(temp)) ? (String) numbermap
				.get(temp)
				: "";
		return label;
	}

	/**
	 * Pads value with zeros up to size characters. E.g. value "42" with size 5 gives "00042". A
	 * value already at least size long is returned unchanged.
	 */
	public String ilabel(int size) {
		String result = "";
		int zeros = size - value.length();
		for (int i = 0; i < zeros; i++) {
			result = result + "0";
		}
		result = result + value;
		return result;
	}

	public String iprefix() {
		return prefix;
	}

	public String isequence() {
		return sequence;
	}

	public String isuffix() {
		return suffix;
	}

	public String ivalue() {
		return value;
	}

	public boolean used() {
		if (used == 1)
			return true;
		return false;
	}

	/**
	 * A null map leaves all fields unchanged. ONUSE must be numeric, and only the value 1 counts
	 * as used.
	 */
	public void reload(Map info) {
		if (info != null) {
			this.info = info;
			this.key = ((String) info.get("PKID"));
			this.value = ((String) info.get("NUM_VALUE"));
			this.prefix = ((String) info.get("NUM_PREFIX"));
			this.suffix = ((String) info.get("NUM_SUFFIX"));
			this.sequence = ((String) info.get("INS_SEQUENCE"));
			this.used = Integer.parseInt((String) info.get("ONUSE"));
			this.numbermap = ((Map) info.get("NUMBERMAP"));
			this.objkey = ((String) info.get("OBJKEY"));
		}
	}
}
