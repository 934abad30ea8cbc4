/*
 * Callback that a cancellation token invokes when it is cancelled.
 */
package com.elrovan.Utils;

public interface ICancelListener {
    void onCancel();
}
