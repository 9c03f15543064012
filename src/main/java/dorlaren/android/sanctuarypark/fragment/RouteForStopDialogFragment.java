package dorlaren.android.sanctuarypark.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks which of a stop's routes to use, then passes the choice back with the stop offset it was
 * given.
 */
public class RouteForStopDialogFragment extends DialogFragment {

	private String[] routeNames;

	private int selectedStopOffset;




	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface RouteForStopListListener {
		public void onRouteForStopListRouteSelected(int selectedStopOffset, int selectedRouteOffset, String routeName);
		public void onRouteForStopListCanceled();
	} 

	// Use this instance of the interface to deliver action events
	private RouteForStopListListener mListener;

	// Override the Fragment.onAttach() method to instantiate the RouteForStopListListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the RouteForStopListListener so we can send events to the host
			mListener = (RouteForStopListListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement RouteForStopListListener");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back press or an outside touch lands here. The list has no Cancel button, so this is
		// the only way a dismissal without a choice is reported.
		mListener.onRouteForStopListCanceled();
	}

	// The system calls this to get the DialogFragment's layout, regardless
	// of whether it's being displayed as a dialog or an embedded fragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments passed in
		if (getArguments() != null) {
			Bundle vals = getArguments();
			routeNames = vals.getStringArray("routeNames");
			selectedStopOffset = vals.getInt("selectedStopOffset");
		} else if(savedInstanceState != null){
			routeNames = savedInstanceState.getStringArray("routeNames");
			selectedStopOffset = savedInstanceState.getInt("selectedStopOffset");
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose a route for this stop")
		.setItems(routeNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface myDialog, int which) {
				// Tapping a list item dismisses the dialog. which is the tapped index into
				// routeNames, and so the route offset for the stop.
				mListener.onRouteForStopListRouteSelected(selectedStopOffset, which, routeNames[which]);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read in onCreateDialog.
		savedInstanceState.putStringArray("routeNames", routeNames);
		savedInstanceState.putInt("selectedStopOffset", selectedStopOffset);
	}

}
