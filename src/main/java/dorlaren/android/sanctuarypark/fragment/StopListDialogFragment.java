package dorlaren.android.sanctuarypark.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lists the stops by name and hands the tapped stop's index back to the host.
 */
public class StopListDialogFragment extends DialogFragment {

	private String[] stopNames;




	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface StopListListener {
		public void onStopListStopSelected(int stopOffset);
		public void onStopListCanceled();
	} 

	// Use this instance of the interface to deliver action events
	private StopListListener mListener;

	// Override the Fragment.onAttach() method to instantiate the StopListListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the StopListListener so we can send events to the host
			mListener = (StopListListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement StopListListener");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back press or an outside touch lands here. The list has no Cancel button, so this is
		// the only way a dismissal without a choice is reported.
		mListener.onStopListCanceled();
	}

	// The system calls this to get the DialogFragment's layout, regardless
	// of whether it's being displayed as a dialog or an embedded fragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments passed in
		if (getArguments() != null) {
			Bundle vals = getArguments();
			stopNames = vals.getStringArray("stopNames");
		} else if(savedInstanceState != null){
			stopNames = savedInstanceState.getStringArray("stopNames");
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Stops")
		.setItems(stopNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface myDialog, int which) {
				// Tapping a list item dismisses the dialog. which is the tapped index into
				// stopNames.
				mListener.onStopListStopSelected(which);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read in onCreateDialog.
		savedInstanceState.putStringArray("stopNames", stopNames);
	}

}
