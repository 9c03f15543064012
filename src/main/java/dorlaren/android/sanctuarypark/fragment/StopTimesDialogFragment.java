package dorlaren.android.sanctuarypark.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows a stop's route, direction, next departure and full departure list, and can hand the stop
 * back to the host for directions.
 */
public class StopTimesDialogFragment extends DialogFragment {

	private String routeName;

	private String stopName;

	private String direction;

	private String departureTimes;

	private String nextDepartureTime;

	private Long nextDepartureEpoch;

	private boolean googleNavigationInstalled;

	private int stopOffset;

	private int routeOffset;

	private int glnsOffset;




	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface StopTimesDialogListener {
		public void onStopTimesCanceled();
		public void onStopTimesNavigationSelected(int stopOffset, int routeOffset, int glnsOffset);
	} 

	// Use this instance of the interface to deliver action events
	private StopTimesDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the StopTimesDialogListener
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement StopTimesDialogListener; any other host fails here with
		// a ClassCastException naming the activity.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the StopTimesDialogListener so we can send events to the host
			mListener = (StopTimesDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement StopTimesDialogListener");
		}
	}

	/**
	 * A back press or an outside touch lands here. The Cancel button reports through its own
	 * listener, so the host gets onStopTimesCanceled from either path.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mListener.onStopTimesCanceled();
	}

	// The system calls this to get the DialogFragment's layout, regardless
	// of whether it's being displayed as a dialog or an embedded fragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments passed in
		if (getArguments() != null) {
			// Arguments take precedence over saved state, and a fragment keeps its arguments
			// across recreation, so the saved-state branch runs only when none were set. Missing
			// keys read as null, 0 or false.
			Bundle vals = getArguments();
			routeName = vals.getString("routeName");
			stopName = vals.getString("stopName");
			direction = vals.getString("direction");
			departureTimes = vals.getString("departureTimes");
			nextDepartureTime = vals.getString("nextDepartureTime");
			nextDepartureEpoch = vals.getLong("nextDepartureEpoch");
			googleNavigationInstalled = vals.getBoolean("googleNavigationInstalled");
			stopOffset = vals.getInt("stopOffset");
			routeOffset = vals.getInt("routeOffset");
			glnsOffset = vals.getInt("glnsOffset");
		} else if(savedInstanceState != null){
			routeName = savedInstanceState.getString("routeName");
			stopName = savedInstanceState.getString("stopName");
			direction = savedInstanceState.getString("direction");
			departureTimes = savedInstanceState.getString("departureTimes");
			nextDepartureTime = savedInstanceState.getString("nextDepartureTime");
			nextDepartureEpoch = savedInstanceState.getLong("nextDepartureEpoch");
			googleNavigationInstalled = savedInstanceState.getBoolean("googleNavigationInstalled");
			stopOffset = savedInstanceState.getInt("stopOffset");
			routeOffset = savedInstanceState.getInt("routeOffset");
			glnsOffset = savedInstanceState.getInt("glnsOffset");
		}

		// Set up the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Set the title and message
		builder.setTitle("Stop Times");

		String message = "Route: " + routeName
				+ "\nStop: " + stopName;
		// A direction of "ANY" is left out of the stop line.
		if(direction != null && !direction.equals("ANY")){
			message += " (" + direction + ")";
		}
		// The countdown is shown only when there is a non-empty next departure time.
		if(nextDepartureTime != null && !nextDepartureTime.equals("")){
			message += "\n\nNext departure at: " + nextDepartureTime;
			// nextDepartureEpoch is in milliseconds, so dividing the gap by 1000 gives seconds. A
			// departure already past gives a negative value, which formatSeconds shows as "--".
			message += "\nWhich is in " + formatSeconds((nextDepartureEpoch - System.currentTimeMillis()) / 1000);
		}
		message += "\n\nDeparture times:\n" + departureTimes; 


		builder.setMessage(message);

		// Set the dialog's positive button and its on click listener
		if(googleNavigationInstalled){
			// Offered only when the flag says the navigation app is installed. The three offsets
			// go back unchanged so the host can identify the stop again.
			builder.setPositiveButton("Directions to Stop", new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mListener.onStopTimesNavigationSelected(stopOffset, routeOffset, glnsOffset);
				}
			});
		}

		// You can declare as many buttons or whatever else you want in your dialog box
		// This is called the negative button becasue it's usually the NO or CANCEL button
		builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mListener.onStopTimesCanceled();
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys must match the ones read in onCreateDialog.
		savedInstanceState.putString("routeName", routeName);
		savedInstanceState.putString("stopName", stopName);
		savedInstanceState.putString("direction", direction);
		savedInstanceState.putString("departureTimes", departureTimes);
		savedInstanceState.putString("nextDepartureTime", nextDepartureTime);
		savedInstanceState.putLong("nextDepartureEpoch", nextDepartureEpoch);
		savedInstanceState.putBoolean("googleNavigationInstalled", googleNavigationInstalled);
		savedInstanceState.putInt("stopOffset", stopOffset);
		savedInstanceState.putInt("routeOffset", routeOffset);
		savedInstanceState.putInt("glnsOffset", glnsOffset);
	}

	/**
	 * Turns a count of seconds into short readable text. Null, zero or negative input gives "--".
	 */
	private String formatSeconds(Long seconds){
		String formattedTime;

		try {
			formattedTime = "";

			if(seconds != null && seconds > 0){


				// more than 1 day
				if(seconds > 24 * 3600){
					// more than 2 days
					if(seconds > 24 * 3600 * 2){
						// Integer division rounds down, so 200000 seconds gives "> 2 days".
						formattedTime = "> " + ((int) Math.floor(seconds / (24 * 3600))) + " days";
					// more than 1 day return hours
					}else{
						// Between one and two days only hours are shown, so 95000 seconds gives ">
						// 26 hours".
						formattedTime = "> " + ((int) Math.floor(seconds / 3600)) + " hours";
					}
				//less than 1 day
				}else{
					// Exactly 86400 seconds is not over a day, so it stays here and gives "24
					// hrs".
					long hours = (long) Math.floor(seconds / 3600);
					seconds = seconds % 3600;
					long minutes = (long) Math.floor(seconds / 60);
					seconds = seconds % 60;

					String firstArg = null;
					String secondArg = null;
					String thirdArg = null;

					if(hours > 0){
						if(hours > 1){
							firstArg = hours + " hrs";
						}else{
							firstArg = hours + " hr";
						}
					}
					if(minutes > 0){
						if(minutes > 1){
							secondArg = minutes + " mins";
						}else{
							secondArg = minutes + " min";
						}
					}
					if(seconds > 0){
						if(seconds > 1){
							thirdArg = seconds + " secs";
						}else{
							thirdArg = seconds + " sec";
						}
					}

					//if hours returned combine first two
					if(firstArg != null){
						// When hours are present, seconds are dropped: 3725 seconds gives "1 hr
						// and 2 mins".
						formattedTime = firstArg; 
						if(secondArg != null){
							formattedTime += " and " + secondArg;
						}
						
					//else if min and sec return last two args
					}else if(secondArg != null){
						// Under an hour, minutes and seconds are shown: 125 seconds gives "2 mins
						// and 5 secs".
						formattedTime = secondArg;
						if(thirdArg != null){
							formattedTime += " and " + thirdArg;
						}
					}else if(thirdArg != null){
						formattedTime = thirdArg;
					}
					
				}


			}else{
				formattedTime = "--";
			}

		}catch(Exception e){
			formattedTime = seconds.toString();
		}
		return formattedTime;
	}

}
