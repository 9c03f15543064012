/*
 * Shows the visible client locations for the company and user named in the starting intent's
 * extras, and returns the one tapped. onCreate hands those extras to the loader. onLoadFinished
 * fills clientLocations and the adapter's names in the same order, so a list position indexes
 * both. onListItemClick reads that position back.
 */
package dorlaren.android.sanctuarypark;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import dorlaren.android.sanctuarypark.loaders.ClientLocationsAsyncLoader;
import dorlaren.android.sanctuarypark.shared.ClientLocation;

/**
 * Lists the company's visible client locations. OnTimeActivity starts it for result with
 * CLIENT_LOCATION_ACTIVITY, handing it companyId and tdsUser; a choice returns RESULT_OK with the
 * client location, company location and client name, and back returns RESULT_CANCELED.
 */
public class ClientLocationActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Object> {

	static final int CLIENT_LOCATIONS_LOADER = 77;

	/**
	 * Runs parallel to the adapter's names: entry i is the location shown at list position i.
	 */
	private List<ClientLocation> clientLocations = new ArrayList<ClientLocation>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras become the args of onCreateLoader, so they must carry companyId and tdsUser.
		getLoaderManager().initLoader(CLIENT_LOCATIONS_LOADER, getIntent().getExtras(), this);
	}

	@Override
	public Loader<Object> onCreateLoader(int loaderID, Bundle args) {
		return new ClientLocationsAsyncLoader(this, args.getLong("companyId"), args.getString("tdsUser"));
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object results) {
		ClientLocationsAsyncLoader clientLocationsAsyncLoader = (ClientLocationsAsyncLoader) loader;
		// On failure only a toast is shown, and any list already shown stays as it was.
		if (clientLocationsAsyncLoader.getError() != null || results == null) {
			Toast.makeText(this, "The client locations could not be loaded.", Toast.LENGTH_LONG).show();
			return;
		}
		// Cleared first so a redelivered result replaces the entries rather than appending to
		// them, which would shift positions.
		clientLocations.clear();
		List<String> clientNames = new ArrayList<String>();
		for (ClientLocation clientLocation : (ClientLocation[]) results) {
			// Hidden locations are skipped in both lists alike. For [A shown, B hidden, C shown]
			// the list shows A and C, and position 1 maps to C.
			if (clientLocation.isVisible()) {
				clientLocations.add(clientLocation);
				clientNames.add(clientLocation.getClientName());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, clientNames));
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ClientLocation clientLocation = clientLocations.get(position);
		Intent data = new Intent();
		// The Long ids are unboxed, so the caller reads them as primitive long extras.
		data.putExtra(getResources().getString(R.string.prefs_client_location), clientLocation.getClientID().longValue());
		data.putExtra(getResources().getString(R.string.prefs_company_location_id), clientLocation.getCompanyLocationId().longValue());
		data.putExtra(getResources().getString(R.string.prefs_client_name), clientLocation.getClientName());
		setResult(RESULT_OK, data);
		finish();
	}
}
