/*
 * Single-method callback that chains UI steps; callers often pass null.
 */
package com.selnevik.chesstactics.UI;

public interface Callback {
    void accept(Object arg);
}
