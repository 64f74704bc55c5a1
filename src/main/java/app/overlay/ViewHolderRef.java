/*
 * Holds a SelectionController and a view together as a label-dialog callback; it declares no
 * methods of its own.
 */
package app.overlay;

import android.view.View;

class ViewHolderRef implements LabelDialogs.LabelDialogCallback {

	final SelectionController owner;
	final View view;

	ViewHolderRef(SelectionController controller, View view) {
		this.owner = controller;
		this.view = view;
	}
}
