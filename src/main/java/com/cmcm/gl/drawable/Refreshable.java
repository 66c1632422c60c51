/*
 * Declares one callback, onRefresh, with no arguments or result.
 */
package com.cmcm.gl.drawable;

public interface Refreshable {
    void onRefresh();
}
