/*
 * Stand-in for com.roger:catloadinglibrary's CatLoadingView (not served): a dialog with a spinner, shown
 * while the app works, through the support DialogFragment's show and dismiss.
 */
package com.roger.catloadinglibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ProgressBar;

public class CatLoadingView extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // This shows a plain ProgressBar; the library's dialog shows an animated cat instead.
        dialog.setContentView(new ProgressBar(getActivity()));
        return dialog;
    }
}
