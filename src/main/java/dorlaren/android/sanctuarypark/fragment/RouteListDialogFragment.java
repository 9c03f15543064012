package dorlaren.android.sanctuarypark.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lists the routes with a tick box each, starting from the selections it was given. OK hands back
 * both the selections as they came and the user's ticks, so the host can compare them.
 */
public class RouteListDialogFragment extends DialogFragment {

	private String[] routeNames;

	/**
	 * The selections as they came. In the same process this is the host's own array, so it is
	 * never written to here.
	 */
	private boolean[] routeSelections;

	/**
	 * A copy of routeSelections that the ticks go into.
	 */
	private boolean[] updatedRouteSelections;




	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface RouteListListener {
		public void onRouteSelectionOKButtonPressed(boolean[] currentRouteSelections, boolean[] updatedRouteSelections);
		public void onRouteSelectionCanceled();
	} 

	// Use this instance of the interface to deliver action events
	private RouteListListener mListener;

	// Override the Fragment.onAttach() method to instantiate the RouteListListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the RouteListListener so we can send events to the host
			mListener = (RouteListListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement RouteListListener");
		}
	}

	/**
	 * A back press or an outside touch lands here. The Cancel button reaches the same callback
	 * through its own listener.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mListener.onRouteSelectionCanceled();
	}

	// The system calls this to get the DialogFragment's layout, regardless
	// of whether it's being displayed as a dialog or an embedded fragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments passed in
		if (getArguments() != null) {
			Bundle vals = getArguments();
			routeNames = vals.getStringArray("routeNames");
			routeSelections = vals.getBooleanArray("routeSelections");
		} else if(savedInstanceState != null){
			routeNames = savedInstanceState.getStringArray("routeNames");
			routeSelections = savedInstanceState.getBooleanArray("routeSelections");
		}
		// The ticks are never in the arguments, so saved ticks are kept across recreation.
		// Otherwise the ticks start as a copy, leaving the array that came in untouched.
		if (savedInstanceState != null && savedInstanceState.containsKey("updatedRouteSelections")) {
			updatedRouteSelections = savedInstanceState.getBooleanArray("updatedRouteSelections");
		} else if (routeSelections != null) {
			updatedRouteSelections = routeSelections.clone();
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Routes")
		.setMultiChoiceItems(routeNames, updatedRouteSelections, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface myDialog, int which, boolean isChecked) {
				// which is the tapped index into routeNames. Only the copy is changed.
				if (updatedRouteSelections != null) {
					updatedRouteSelections[which] = isChecked;
				}
			}
		});

		// Set the dialog's positive button and its on click listener
		builder.setPositiveButton("OK", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mListener.onRouteSelectionOKButtonPressed(routeSelections, updatedRouteSelections);
			}
		});

		// This is called the negative button becasue it's usually the NO or CANCEL button
		builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mListener.onRouteSelectionCanceled();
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
		savedInstanceState.putBooleanArray("routeSelections", routeSelections);
		savedInstanceState.putBooleanArray("updatedRouteSelections", updatedRouteSelections);
	}

}
