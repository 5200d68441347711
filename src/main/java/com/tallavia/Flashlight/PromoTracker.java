package com.tallavia.Flashlight;

import android.content.Context;

import java.util.Map;

/**
 * Tells which rows still show their "NEW" label: a row's label shows until the row is opened,
 * which stores {@link #versionCode} under versionCodeOpen_&lt;name&gt;.
 */
class PromoTracker {
	static final int versionCode = 22;
	static String purchaseOpenKey = "versionCodeOpen_" + PurchaseActivity.class.getSimpleName();
	private final Context context;
	private Map<String, ?> values;

	PromoTracker(Context context) {
		this.context = context;
		refresh();
	}

	void refresh() {
		values = context.getSharedPreferences("info", Context.MODE_PRIVATE).getAll();
	}

	boolean isEnabled(String name) {
		Object opened = values.get("versionCodeOpen_" + name);
		return !(opened instanceof Integer) || (Integer) opened < versionCode;
	}
}
