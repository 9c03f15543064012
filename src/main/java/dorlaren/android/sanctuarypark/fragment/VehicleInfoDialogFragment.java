package dorlaren.android.sanctuarypark.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows a vehicle's name and route, plus its next stop and time when known. The only action is
 * Cancel.
 */
public class VehicleInfoDialogFragment extends DialogFragment {

	private String routeName;

	private String assetName;

	private String nextStopTime;

	private String nextStopName;




	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface VehicleInfoDialogListener {
		public void onVehicleInfoCanceled();
	} 

	// Use this instance of the interface to deliver action events
	private VehicleInfoDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the VehicleInfoDialogListener
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement VehicleInfoDialogListener, or a ClassCastException
		// naming the activity is thrown.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the VehicleInfoDialogListener so we can send events to the host
			mListener = (VehicleInfoDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement VehicleInfoDialogListener");
		}
	}
	
	/**
	 * A back press or an outside touch lands here. The Cancel button reaches the same callback
	 * through its own listener.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mListener.onVehicleInfoCanceled();
	}

	// The system calls this to get the DialogFragment's layout, regardless
	// of whether it's being displayed as a dialog or an embedded fragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments passed in
		if (getArguments() != null) {
			// Arguments take precedence, and saved state is read only when no arguments were set.
			Bundle vals = getArguments();
			routeName = vals.getString("routeName");
			assetName = vals.getString("assetName");
			nextStopTime = vals.getString("nextStopTime");
			nextStopName = vals.getString("nextStopName");
		} else if(savedInstanceState != null){
			routeName = savedInstanceState.getString("routeName");
			assetName = savedInstanceState.getString("assetName");
			nextStopTime = savedInstanceState.getString("nextStopTime");
			nextStopName = savedInstanceState.getString("nextStopName");
		}

		// Set up the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Set the title and message
		builder.setTitle("Vehicle Info");

		String message = "Name:\n" + assetName
				+ "\n\nRoute:\n" + routeName;
		
		// The next stop lines are left out when null or empty, while name and route always appear.
		if(nextStopName != null && !nextStopName.equals("")){
			message += "\n\nNext Stop:\n" + nextStopName;
		}
		if(nextStopTime != null && !nextStopTime.equals("")){
			message += "\n\nNext Stop Time:\n" + nextStopTime;
		} 


		builder.setMessage(message);

		// You can declare as many buttons or whatever else you want in your dialog box
		// This is called the negative button becasue it's usually the NO or CANCEL button
		builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mListener.onVehicleInfoCanceled();
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys must match the ones read in onCreateDialog.
		savedInstanceState.putString("routeName", routeName);
		savedInstanceState.putString("assetName", assetName);
		savedInstanceState.putString("nextStopTime", nextStopTime);
		savedInstanceState.putString("nextStopName", nextStopName);
	}

}
