/*
 * Builds the dialog shown when an offer is unavailable: an AlertDialog with the unavailable
 * message in grey and one button that closes it. DIALOG_TAG names the fragment so an earlier copy
 * can be found by tag.
 */
package com.weltatro.adwall.activity.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.weltatro.adwall.R;

/**
 * Offer Was Not Available dialog fragment.
 */
public class OfferNotAvailableDialogFragment extends DialogFragment {

	/** Dialog Tag. */
	public static final String DIALOG_TAG = "OfferNotAvailableDialog";	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		SpannableString messageSpan = new SpannableString(getActivity().getString(R.string.offer_unavailable));
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#6d6d6d"));
		// The span runs from index 0 to the message length, so every character of the message is
		// grey.
		messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageSpan);
        // The button only dismisses the dialog and starts nothing else.
        builder.setPositiveButton(getActivity().getString(R.string.offer_unavailable_dismiss),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	dialog.dismiss();
                    }
                });
        return builder.create();
	}
}
