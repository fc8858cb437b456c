/*
 * Shows a single-choice list built from the arguments and reports the tapped index to the target
 * fragment. onCreateDialog reads "items", "selected" and an optional "ip" for the title. A tap
 * calls sendResult, which passes the target's request code, result code 1111 and the index under
 * "Selected" to the target's onActivityResult, then dismisses.
 */
package com.weldelix.freenewplaylistmanager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.weldelix.freenewplaylistmanager.R;

import java.util.List;

/**
 * prompts user to choose only one option from a list
 */
public class SingleChoiceDialog extends androidx.fragment.app.DialogFragment {

	private static String SELECTED_KEY = "Selected";

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof Activity) {
			Activity activity = (Activity) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle data = getArguments();
		String ip = data.getString("ip");
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		if (ip != null) {
			builder.setTitle(getString(R.string.attached_folders_found) + " " + getString(R.string.For) + " " + ip);
		}
		builder.setNegativeButton(getString(R.string.cancel), new SingleChoiceDialog.CancelClickListener());

		// "items" must be present; a missing "selected" falls back to 0, which preselects the
		// first entry.
		List<CharSequence> sl = (List<CharSequence>) data.get("items");
		int selected = data.getInt("selected");

		CharSequence[] items = sl.toArray(new CharSequence[sl.size()]);
		builder.setSingleChoiceItems(items, selected , itemClickListener);

		return builder.create();
	}

	/**
	 * Needs a target fragment set by the caller; the REQUEST_CODE parameter is passed on as the
	 * result code.
	 */
	private void sendResult(int REQUEST_CODE, int selected) {
		Intent intent = new Intent();
		intent.putExtra(SELECTED_KEY, selected);
		getTargetFragment()
				.onActivityResult(
						getTargetRequestCode(),
						REQUEST_CODE,
						intent);

		dismiss();
	}

	/**
	 * Cancel only closes the dialog and sends no result.
	 */
	class CancelClickListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			Bundle bundle = new Bundle();
			bundle.putInt(SELECTED_KEY, item );
			sendResult(1111, item);
			dialog.dismiss();
		}
	};

}
