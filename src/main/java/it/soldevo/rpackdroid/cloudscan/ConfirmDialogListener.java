/*
 * Positive-button handler for the fragment's "start a new analysis" confirmation dialog; a click
 * starts a forced run through startAnalysis(true, null), with no single app named.
 */
package it.soldevo.rpackdroid.cloudscan;

import android.content.DialogInterface;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final MyAppsScanFragment fragment;

    ConfirmDialogListener(MyAppsScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.startAnalysis(true, null);
    }
}
