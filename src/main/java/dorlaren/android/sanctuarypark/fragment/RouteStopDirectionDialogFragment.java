package dorlaren.android.sanctuarypark.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks which direction of a route at a stop to use, then passes the choice back with the stop and
 * route offsets and names it was given.
 */
public class RouteStopDirectionDialogFragment extends DialogFragment {

	private String[] directionNames;

	private String routeName;

	private String stopName;

	private int selectedStopOffset;

	private int selectedRouteOffset;




	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface RouteStopDirectionListListener {
		public void onRouteStopDirectionSelected(int selectedStopOffset, int selectedRouteOffset, int selectedDirectionOffset, String routeName, String stopName);
		public void onRouteStopDirectionCanceled();
	} 

	// Use this instance of the interface to deliver action events
	private RouteStopDirectionListListener mListener;

	// Override the Fragment.onAttach() method to instantiate the RouteStopDirectionListListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the RouteStopDirectionListListener so we can send events to the host
			mListener = (RouteStopDirectionListListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement RouteStopDirectionListListener");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back press or an outside touch lands here. The list has no Cancel button, so this is
		// the only way a dismissal without a choice is reported.
		mListener.onRouteStopDirectionCanceled();
	}

	// The system calls this to get the DialogFragment's layout, regardless
	// of whether it's being displayed as a dialog or an embedded fragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments passed in
		if (getArguments() != null) {
			Bundle vals = getArguments();
			directionNames = vals.getStringArray("directionNames");
			routeName = vals.getString("routeName");
			stopName = vals.getString("stopName");
			selectedStopOffset = vals.getInt("selectedStopOffset");
			selectedRouteOffset = vals.getInt("selectedRouteOffset");
		} else if(savedInstanceState != null){
			directionNames = savedInstanceState.getStringArray("directionNames");
			routeName = savedInstanceState.getString("routeName");
			stopName = savedInstanceState.getString("stopName");
			selectedStopOffset = savedInstanceState.getInt("selectedStopOffset");
			selectedRouteOffset = savedInstanceState.getInt("selectedRouteOffset");
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose a direction")
		.setItems(directionNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface myDialog, int which) {
				// Tapping a list item dismisses the dialog. which is the tapped index into
				// directionNames, and so the direction offset for the route at the stop.
				mListener.onRouteStopDirectionSelected(selectedStopOffset, selectedRouteOffset, which, routeName, stopName);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read in onCreateDialog.
		savedInstanceState.putStringArray("directionNames", directionNames);
		savedInstanceState.putString("routeName", routeName);
		savedInstanceState.putString("stopName", stopName);
		savedInstanceState.putInt("selectedStopOffset", selectedStopOffset);
		savedInstanceState.putInt("selectedRouteOffset", selectedRouteOffset);
	}

}
