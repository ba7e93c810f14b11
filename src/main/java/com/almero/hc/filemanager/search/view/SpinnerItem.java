/*
 * Immutable pair of a search-scope value and its display label for the search-location spinner.
 * toString returns the label, which the ArrayAdapter in SearchCustomActivity shows as the row
 * text. Each predicate compares the value with one SEARCH_IN_* constant, so callers find entries
 * by scope rather than by position, since positions shift with mounted storage.
 */
package com.almero.hc.filemanager.search.view;

import com.almero.hc.filemanager.Global;

class SpinnerItem {
    private final int spinnerValue;
    private final String name;

    public SpinnerItem(int spinnerValue, String name) {
        this.spinnerValue = spinnerValue;
        this.name = name;
    }

    public boolean isCurrentOnly() {
        return spinnerValue == SearchCustomActivity.SEARCH_IN_CUR_ONLY;
    }

    public boolean isExternalHome() {
        return spinnerValue == SearchCustomActivity.SEARCH_IN_MICRO_SD;
    }

    public boolean isOTGStorageHome() {
        // Counts as the OTG home only when the OTG storage feature is on. Otherwise setupSpinner
        // never preselects this entry.
        return Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)
                && spinnerValue == SearchCustomActivity.SEARCH_IN_OTG_STORAGE;
    }

    public boolean isInternalHome() {
        return spinnerValue == SearchCustomActivity.SEARCH_IN_INTERNAL;
    }

    public boolean isAllDirectory() {
        return spinnerValue == SearchCustomActivity.SEARCH_IN_ALL_DIR;
    }

    /**
     * This value, not the label, is what the OK button returns as the spinner extra.
     */
    public int getSpinnerValue() {
        return spinnerValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
