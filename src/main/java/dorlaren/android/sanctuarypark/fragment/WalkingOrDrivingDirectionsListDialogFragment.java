package dorlaren.android.sanctuarypark.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether directions should be walking or driving, then passes the choice back with the stop,
 * route and glns offsets it was given.
 */
public class WalkingOrDrivingDirectionsListDialogFragment extends DialogFragment {

	private int stopOffset;
	private int routeOffset;
	private int glnsOffset;
	/**
	 * The position in this array is the directionTypeIndex the host receives, 0 for walking and 1
	 * for driving. Reordering the array changes the meaning of the index.
	 */
	private String[] directionTypes = {"Walking", "Driving"};
	
	
	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface WalkingOrDrivingDirectionsListener {
		public void onDirectionsListenerSelectionCanceled();
		public void onDirectionsListenerTypeSelected(int stopOffset, int routeOffset, int glnsOffset, int directionTypeIndex);
	} 

	// Use this instance of the interface to deliver action events
	private WalkingOrDrivingDirectionsListener mListener;


	// Override the Fragment.onAttach() method to instantiate the WalkingOrDrivingDirectionsListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the WalkingOrDrivingDirectionsListener so we can send events to the host
			mListener = (WalkingOrDrivingDirectionsListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement WalkingOrDrivingDirectionsListener");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back press or an outside touch lands here. The list has no Cancel button, so this is
		// the only way a dismissal without a choice is reported.
		mListener.onDirectionsListenerSelectionCanceled();
	}

	// The system calls this to get the DialogFragment's layout, regardless
	// of whether it's being displayed as a dialog or an embedded fragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments passed in
		if (getArguments() != null) {
			Bundle vals = getArguments();
			stopOffset = vals.getInt("stopOffset");
			routeOffset = vals.getInt("routeOffset");
			glnsOffset = vals.getInt("glnsOffset");
		} else if(savedInstanceState != null){
			stopOffset = savedInstanceState.getInt("stopOffset");
			routeOffset = savedInstanceState.getInt("routeOffset");
			glnsOffset = savedInstanceState.getInt("glnsOffset");
		}
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Would you like walking or driving directions?")
		.setItems(directionTypes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface myDialog, int which) {
				// Tapping a list item dismisses the dialog. which is the tapped index into
				// directionTypes.
				mListener.onDirectionsListenerTypeSelected(stopOffset, routeOffset, glnsOffset, which);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys must match the ones read in onCreateDialog.
		savedInstanceState.putInt("stopOffset", stopOffset);
		savedInstanceState.putInt("routeOffset", routeOffset);
		savedInstanceState.putInt("glnsOffset", glnsOffset);
	}

}
