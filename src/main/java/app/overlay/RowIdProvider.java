package app.overlay;

import b.f.g.s0;

/**
 * Supplies a row id on top of s0.
 */
public interface RowIdProvider extends s0 {
    long getRowId();
}
