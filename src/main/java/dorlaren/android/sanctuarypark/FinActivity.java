package dorlaren.android.sanctuarypark;

import android.app.Activity;
import android.os.Bundle;

/**
 * Where OnTimeActivity sends the user, with FLAG_ACTIVITY_CLEAR_TOP, to end the app or start over.
 * It shows nothing and finishes at once, so the app closes.
 */
public class FinActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
