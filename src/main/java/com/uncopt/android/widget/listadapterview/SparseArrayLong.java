package com.uncopt.android.widget.listadapterview;

import android.util.SparseLongArray;

/**
 * Maps int keys to long values; adds remove(key), the name ListAdapterView calls.
 */
class SparseArrayLong extends SparseLongArray {
    public void remove(int key) {
        delete(key);
    }
}
