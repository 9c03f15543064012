package dorlaren.android.sanctuarypark.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user the server could not be reached. Try again hands the arguments back unchanged
 * so the host can restart the load; Cancel hands back only the "loader" id.
 */
public class ServerConnectionFailureDialogFragment extends DialogFragment {

	private int loaderID;




	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface ServerConnectionFailureButtonListener {
		public void onServerConnectionFailureTryAgainSelected(Bundle args);
		public void onServerConnectionFailureCancelSelected(int loaderID);
	} 

	// Use this instance of the interface to deliver action events
	private ServerConnectionFailureButtonListener mListener;

	// Override the Fragment.onAttach() method to instantiate the ServerConnectionFailureButtonListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ServerConnectionFailureButtonListener so we can send events to the host
			mListener = (ServerConnectionFailureButtonListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement ServerConnectionFailureButtonListener");
		}
	}

	/**
	 * A back press or an outside touch lands here and is reported the same as the Cancel button.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mListener.onServerConnectionFailureCancelSelected(loaderID);
	}

	// The system calls this to get the DialogFragment's layout, regardless
	// of whether it's being displayed as a dialog or an embedded fragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments passed in
		if (getArguments() != null) {
			// A missing "loader" key reads as 0.
			Bundle vals = getArguments();
			loaderID = vals.getInt("loader");
		} else if(savedInstanceState != null){
			loaderID = savedInstanceState.getInt("loader");
		}

		// Set up the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Set the title and message
		builder.setTitle("Server Connection Failure");
		builder.setMessage("The server could not be reached.");

		// Set the dialog's positive button and its on click listener
		builder.setPositiveButton("Try again", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The arguments go back as given, so the host can restart the same load.
				mListener.onServerConnectionFailureTryAgainSelected(getArguments());
			}
		});

		// This is called the negative button becasue it's usually the NO or CANCEL button
		builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mListener.onServerConnectionFailureCancelSelected(loaderID);
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read in onCreateDialog.
		savedInstanceState.putInt("loader", loaderID);
	}

}
