package dorlaren.android.sanctuarypark.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user the app could not be authorised with the server. The only way out is OK, which
 * the host answers by starting over.
 */
public class AuthenticationFailureFragment extends DialogFragment {




	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface AuthenticationFailureOKSelectedListener {
		public void onAuthenticationFailureOKSelected();
	} 

	// Use this instance of the interface to deliver action events
	private AuthenticationFailureOKSelectedListener mListener;

	// Override the Fragment.onAttach() method to instantiate the AuthenticationFailureOKSelectedListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the AuthenticationFailureOKSelectedListener so we can send events to the host
			mListener = (AuthenticationFailureOKSelectedListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement AuthenticationFailureOKSelectedListener");
		}
	}

	// The system calls this to get the DialogFragment's layout, regardless
	// of whether it's being displayed as a dialog or an embedded fragment.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// There is nothing to go back to, so a back press or an outside touch does not dismiss the
		// dialog, and OK is the only way out. No onCancel is needed.
		setCancelable(false);

		// Set up the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Set the title and message
		builder.setTitle("Authentication Failure");
		builder.setMessage("This app could not be authorised with the server.");

		// Set the dialog's positive button and its on click listener
		builder.setPositiveButton("OK", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mListener.onAuthenticationFailureOKSelected();
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
