/*
 * Shows a dialog with a star rating bar, OK and Cancel; OK sends the rating to the target fragment
 * through onActivityResult and closes the dialog, and Cancel only closes it. A target fragment
 * must be set before OK is pressed, because sendResult calls it directly.
 */
package com.weldelix.freenewplaylistmanager.poweramp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import com.weldelix.freenewplaylistmanager.R;

public class RatingDialogFragment extends androidx.fragment.app.DialogFragment
{
	private Button okButton;
	private Button cancelButton;
	private RatingBar ratingBar;
	private static int requestCode = 4000;
	
	public static RatingDialogFragment newInstance(final String title)
	{
		RatingDialogFragment frag = new RatingDialogFragment();
		final Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * The fixed code 4000 goes in the result-code slot, the request code comes from the target set
	 * on this fragment, and the rating travels as the "stars" extra.
	 */
	private void sendResult(int REQUEST_CODE, int rating)
	{
		Intent intent = new Intent();
		intent.putExtra("stars", rating);
		getTargetFragment().onActivityResult(
				getTargetRequestCode(), REQUEST_CODE, intent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.poweramp_rating_of_playlist, container);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		final String title = getString(R.string.rate_poweramp_playlist);
		
		final int REQUEST_CODE = requestCode;
		getDialog().setTitle(title);
		ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		okButton = (Button) view.findViewById(R.id.okbutton);
		cancelButton = (Button) view.findViewById(R.id.cancelbutton);
		
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The cast drops any fraction, so 3.5 stars is sent as 3.
				int rating = (int) ratingBar.getRating();
				sendResult(REQUEST_CODE, rating);
				getDialog().dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getDialog().dismiss();
			}
		});
	}
}
