/*
 * Negative-button handler for the fragment's confirmation dialog; it keeps the fragment but does
 * nothing on click, so choosing it only closes the dialog.
 */
package it.soldevo.rpackdroid.cloudscan;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final MyAppsScanFragment fragment;

    CancelDialogListener(MyAppsScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Do nothing
    }
}
