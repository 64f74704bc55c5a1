/*
 * Holds one shared listener that only dismisses the dialog it is attached to; the private
 * constructor means the class is used only for this constant.
 */
package com.dalnonia.dalnonia;

import android.content.DialogInterface;

/** Shared dialog button handlers. */
public final class DialogButtonListeners {
    /** Closes the dialog and stays on the screen behind it. */
    public static final DialogInterface.OnClickListener goBackListener = (dialog, which) -> dialog.dismiss();

    private DialogButtonListeners() {
    }
}
