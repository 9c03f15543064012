/*
 * Runs the main transit map screen. It first resolves the client location from the server, then
 * loads routes and stops and draws them as polylines and markers on a Google map, and keeps
 * vehicle markers moving with periodic position reloads. Every loader result passes through
 * onLoadFinished, and dialogs are raised either directly from listener callbacks or through the
 * handler when a loader result needs one. Shared state is a set of parallel arrays indexed by
 * route offset, plus the sorted list of shown stops, whose index is the stop offset every stop
 * dialog passes back. Camera, map type, my-location and route choices persist in shared
 * preferences, and a chain of one-shot timer tasks, stopped in onPause and onStop and restarted in
 * onResume, drives the vehicle refresh.
 */
package dorlaren.android.sanctuarypark;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import dorlaren.android.sanctuarypark.animation.LatLngInterpolator;
import dorlaren.android.sanctuarypark.animation.MarkerAnimation;
import dorlaren.android.sanctuarypark.animation.RotationInterpolator;
import dorlaren.android.sanctuarypark.art.ColorPicker;
import dorlaren.android.sanctuarypark.fragment.AuthenticationFailureFragment;
import dorlaren.android.sanctuarypark.fragment.RouteForStopDialogFragment;
import dorlaren.android.sanctuarypark.fragment.RouteListDialogFragment;
import dorlaren.android.sanctuarypark.fragment.RouteStopDirectionDialogFragment;
import dorlaren.android.sanctuarypark.fragment.ServerConnectionFailureDialogFragment;
import dorlaren.android.sanctuarypark.fragment.StopListDialogFragment;
import dorlaren.android.sanctuarypark.fragment.StopTimesDialogFragment;
import dorlaren.android.sanctuarypark.fragment.VehicleInfoDialogFragment;
import dorlaren.android.sanctuarypark.fragment.WalkingOrDrivingDirectionsListDialogFragment;
import dorlaren.android.sanctuarypark.loaders.ClientLocationAsyncLoader;
import dorlaren.android.sanctuarypark.loaders.ExceptionHandlingAsyncLoader;
import dorlaren.android.sanctuarypark.loaders.SimpleRoutesDataAsyncLoader;
import dorlaren.android.sanctuarypark.loaders.SingleStopInfoAsyncLoader;
import dorlaren.android.sanctuarypark.loaders.VehiclePositionAsyncLoader;
import dorlaren.android.sanctuarypark.shared.ClientLocation;
import dorlaren.android.sanctuarypark.shared.FormattedStopSchedule;
import dorlaren.android.sanctuarypark.shared.GeoLocatedNameAndExternalSystemId;
import dorlaren.android.sanctuarypark.shared.GeoLocatedStop;
import dorlaren.android.sanctuarypark.shared.MapDisplayVehicle;
import dorlaren.android.sanctuarypark.shared.SimpleRoute;
import dorlaren.android.sanctuarypark.shared.SimpleRouteStop;
import dorlaren.android.sanctuarypark.shared.VehicleOnRoute;

/**
 * Acts as the listener for every dialog it shows and for map marker clicks, so dialog callbacks
 * come back with the offsets that were put into their arguments.
 */
public class OnTimeActivity extends Activity implements LoaderManager.LoaderCallbacks<Object>,
	RouteListDialogFragment.RouteListListener, StopListDialogFragment.StopListListener, 
	RouteForStopDialogFragment.RouteForStopListListener, RouteStopDirectionDialogFragment.RouteStopDirectionListListener, 
	AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener, ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener, 
	StopTimesDialogFragment.StopTimesDialogListener, WalkingOrDrivingDirectionsListDialogFragment.WalkingOrDrivingDirectionsListener, 
	GoogleMap.OnMarkerClickListener, VehicleInfoDialogFragment.VehicleInfoDialogListener {
	
	/**
	 * Opened in onCreate only when Play services are available and stays null otherwise, which is
	 * why onPause checks it before saving.
	 */
	private SharedPreferences mPrefs;
	
	/**
	 * The refresh item, found in onCreateOptionsMenu; it is null until the menu is built, so
	 * setRefreshing skips the spinner before then.
	 */
	private MenuItem refreshMenuItem;
	
	public static final int MENU_LAST_ID = 7;
	private static final int MENU_SAMPLES = 2;
	private static final int MENU_TRAFFIC = 3;
	private static final int MENU_LOCATION = 4; 
	private static final int MENU_SATELLITE = 5;
	private static final int MENU_MY_LOCATION = 6;
	
	/**
	 * Request code for ClientLocationActivity; its result is handled in onActivityResult.
	 */
	static final int CLIENT_LOCATION_ACTIVITY = 22;
	
	// Loader IDs
	static final int CLIENT_LOCATION_LOADER = 75;
	public static final int STOP_INFO_DATA_LOADER = 76;
	/**
	 * Routes and vehicle loaders are destroyed before initLoader wherever their inputs change,
	 * because initLoader with an existing id reuses the old loader and the arguments it captured.
	 */
	public static final int SIMPLE_ROUTES_DATA_LOADER = 99;
	public static final int VEHICLE_POSITION_DATA_LOADER = 98;
	  
	private Long companyId; // set from resources on create
	private String tdsUser; // set from resources on create
	/**
	 * Both ids start at 0 and are filled from the client location result or from
	 * ClientLocationActivity before the routes and vehicle loaders read them in onCreateLoader.
	 */
	private Long companyLocationId = 0l; //Actual location, from list
	private Long clientId = 0l; //This is the client location selected from the list
	
	/**
	 * Route ids, not offsets, of the selected routes, read when the vehicle loader is created;
	 * rebuilt in buildRouteAndStopOverlays and setRouteSelections.
	 */
	private int[] selectedRoutes = new int[0];
	/**
	 * Null whenever refreshing is stopped: onPause and onStop null it, onResume makes a new one,
	 * and timerMethod checks it before doing any work.
	 */
	private Timer myTimer;
	/**
	 * Epoch millis of the last vehicle refresh; a value of 0 makes checkTimer schedule the next
	 * run almost at once.
	 */
	private long lastTimerRun = 0l;
	
	public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 95;
	
	private GoogleMap map; // Might be null if Google Play services APK is not
							// available.

	private double googleCenterLat;
	private double googleCenterLon;
	private int googleMapType;
	private float googleZoom;
	private float googleTilt;
	/**
	 * Center kept as the strings read from preferences so buildRouteAndStopOverlays can tell, by
	 * comparing them with the defaults, whether any other center was saved.
	 */
	private String googleCenterLatString;
	private String googleCenterLonString;
	private static String defaultLatString = "42.361928";
	private static String defaultLonString = "-71.324079";
	private boolean googleMyLocation;
	
	/**
	 * True when some activity answers a google.navigation view intent; passed to the stop times
	 * dialog.
	 */
	private boolean googleNavigationInstalled=false;
	
	protected int STOP_BITMAP_WIDTH;
	protected int STOP_BITMAP_HEIGHT;

	/**
	 * Stops of the currently active routes, kept sorted; the index into this list is the stop
	 * offset used by the stop list, the marker click search and every stop dialog, and stopNames
	 * mirrors its order.
	 */
	private List<GeoLocatedStop> myGeoLocatedStops = new ArrayList<GeoLocatedStop>();
	/**
	 * Vehicles on the map, each with an up and a down marker; kept across refreshes and matched by
	 * vehicle id.
	 */
	private List<MapDisplayVehicle> myVehicles = new ArrayList<MapDisplayVehicle>();

	// This will be the generic polylines holder
	private SimpleRoute[] mySimpleRoutes = null;
	/**
	 * One array of polylines per route offset, one polyline per link of that route, so its length
	 * equals that of mySimpleRoutes.
	 */
	private Polyline[][] routeOverlays;
	/**
	 * All stops of all loaded routes, one per GeoLocatedStop.getKey of name and position, so a
	 * stop served by several routes has a single marker.
	 */
	private Map<String, GeoLocatedStop> stops = new HashMap<String, GeoLocatedStop>();
	/**
	 * Keyed as routeId|externalSystemId|direction, the same key onLoadFinished rebuilds to store a
	 * fetched schedule on the matching entry.
	 */
	private Map<String, GeoLocatedNameAndExternalSystemId> glnesMap = new HashMap<String, GeoLocatedNameAndExternalSystemId>();
	
	private String[] routeNames;
	/**
	 * Parallel to routeNames and mySimpleRoutes by route offset; null means
	 * buildRouteAndStopOverlays reads the choices from the Route_ preferences.
	 */
	private boolean[] routeSelections;
	private String[] stopNames;

	/**
	 * Template arrow images: buildRouteAndStopOverlays tints a copy for each route, and vehicles
	 * whose route is not loaded use these as they are.
	 */
	public static Bitmap DIRECTION_UP;
	public static Bitmap DIRECTION_DOWN;
	protected Bitmap STOP_BITMAP;
	
	/**
	 * Created on the thread that constructs the activity, the main thread, so messages sent from
	 * loader callbacks run there after the current callback returns. Codes: 1 authentication
	 * failure, 2 server connection failure with the bundle as arguments, 3 stop times with the
	 * bundle, 4 rebuild the map screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				AuthenticationFailureFragment authenticationFailureFragment = (AuthenticationFailureFragment) getFragmentManager()
						.findFragmentByTag("authenticationFailureFragment");
				// The tag lookup keeps a repeated failure from stacking a second copy of the same
				// dialog.
				if (authenticationFailureFragment == null) {
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					authenticationFailureFragment = new AuthenticationFailureFragment();
					authenticationFailureFragment
							.show(fragmentTransaction, "authenticationFailureFragment");
				}
			} else if (msg.what == 2) {
				ServerConnectionFailureDialogFragment serverConnectionFailureFragment = (ServerConnectionFailureDialogFragment) getFragmentManager()
						.findFragmentByTag("serverConnectionFailureFragment");
				if (serverConnectionFailureFragment == null) {
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					serverConnectionFailureFragment = new ServerConnectionFailureDialogFragment();
					// The bundle carries the failed loader's id and arguments, which come back to
					// onServerConnectionFailureTryAgainSelected on retry.
					serverConnectionFailureFragment.setArguments(msg.getData());
					serverConnectionFailureFragment.show(fragmentTransaction,
							"serverConnectionFailureFragment");
				}

			} else if (msg.what == 3) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Create and show the dialog.
				StopTimesDialogFragment stopTimesDialogFragment = new StopTimesDialogFragment();
				stopTimesDialogFragment.setArguments(msg.getData());
				stopTimesDialogFragment.show(ft, "stopTimesDialogFragment");
			} else if (msg.what == 4) {
				rebuildScreenLayout();
			}
		}
	};
	  
	/**
	 * Color burn of one 0 to 255 channel: 255 - (255 - a) * 256 / b, floored at 0, and b of 0
	 * returns 0. For a = 100 and b = 200: 155 << 8 = 39680, divided by 200 is 198, and 255 - 198 =
	 * 57.
	 */
	private static int channelBlendColorBurn(int a, int b) {
		return(b == 0) ? b : Math.max(0, (255 - ((255 - a) << 8 ) / b));
	}
	
	/**
	 * Mix of a and b weighted by opacity, truncated to int. For 57 and 100 at 0.5: 28.5 + 50 =
	 * 78.5, giving 78.
	 */
	private static int channelBlendAlpha(int a, int b, float opacity) {
		return((int)(a*opacity+b*(1.0F-opacity)));
	}
	
	/**
	 * Burns a with b and mixes the result back with a, so opacity 1 gives the pure burn and
	 * opacity 0 leaves a unchanged.
	 */
	private static int channelBlendAlphaF(int a, int b, float opacity) {
		return(channelBlendAlpha(channelBlendColorBurn(a,b),a,opacity));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		int returnCode;
		
		super.onCreate(savedInstanceState);
		// All set-up below runs only when Play services are present; on failure no preferences,
		// bitmaps or loaders are created and the fields stay at their defaults.
		returnCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (returnCode != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(returnCode, this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
			// A status that can't be recovered has no dialog; onResume then ends the activity.
			if (dialog != null) {
				dialog.show();
			}
		}
		else {
			// Static bitmaps are decoded again on each create; they feed alterBitmap and the
			// vehicle markers.
			DIRECTION_UP = BitmapFactory.decodeResource(getResources(),
					R.drawable.direction_up);
			DIRECTION_DOWN = BitmapFactory.decodeResource(getResources(),
					R.drawable.direction_down);
			
			STOP_BITMAP = BitmapFactory.decodeResource(getResources(), R.drawable.busstop);
	
			mPrefs = getSharedPreferences(getResources().getString(R.string.prefs_name), MODE_PRIVATE);
			
			setContentView(R.layout.activity_ontime);
	
			companyId = Long.valueOf(getResources().getString(R.string.app_company_id));
			tdsUser = getResources().getString(R.string.app_tdsUser);
			
			// Check whether Google Navigation can handle navigation intents
			PackageManager pm = this.getPackageManager();  
			// A google.navigation URI with a fixed coordinate is built only to ask whether any
			// activity handles that scheme; it is never started.
			List<ResolveInfo> ri = pm.queryIntentActivities(  
			    new Intent(Intent.ACTION_VIEW, 
			                Uri.parse("google.navigation:ll=" + "40.193117828,-85.387476220")), PackageManager.MATCH_DEFAULT_ONLY);  
			googleNavigationInstalled= ri.size() > 0;
			
			// Restores the route arrays saved in onSaveInstanceState; with routeSelections
			// restored, buildRouteAndStopOverlays keeps those choices rather than reading
			// preferences.
			if (savedInstanceState != null) {
				selectedRoutes = savedInstanceState.getIntArray("selectedRoutes");
				routeSelections = savedInstanceState.getBooleanArray("routeSelections");
				routeNames = savedInstanceState.getStringArray("routeNames");
				stopNames = savedInstanceState.getStringArray("stopNames");
			}
			
			String clientName = mPrefs.getString(getResources().getString(R.string.prefs_client_name),
					getResources().getString(R.string.app_client_name));
			this.googleMapType = mPrefs.getInt(getResources().getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_NORMAL);
			this.googleCenterLatString = mPrefs.getString(getResources().getString(R.string.prefs_google_center_lat), defaultLatString);
			// Double.valueOf throws if the stored string is not a number.
			this.googleCenterLat = Double.valueOf(this.googleCenterLatString); 
			this.googleCenterLonString = mPrefs.getString(getResources().getString(R.string.prefs_google_center_lon) , defaultLonString); 
			this.googleCenterLon = Double.valueOf(this.googleCenterLonString);
			this.googleZoom = mPrefs.getFloat(getResources().getString(R.string.prefs_google_zoom_level), 10);
			this.googleTilt = mPrefs.getFloat(getResources().getString(R.string.prefs_google_tilt), 0);
			this.googleMyLocation = mPrefs.getBoolean(getResources().getString(R.string.prefs_google_my_location),false);

			
			LayoutInflater mInflater = LayoutInflater.from(this);  
			// This loading view stays until onLoadFinished or setVehicles clears loadingHolder.
			mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);
	
	
			// The local value shadows the field. It only feeds the client location loader, and the
			// field is set later from that loader's result.
			Long companyLocationId = mPrefs.getLong(getResources().getString(R.string.prefs_company_location_id) , Long.valueOf(getResources().getString(R.string.app_company_location_id)));
			
			Bundle args = new Bundle();
			args.putString("clientName", clientName);
			args.putString("tdsUser", tdsUser);
			args.putLong("companyLocationId", companyLocationId);
			// First step of the chain: its result sends message 4, which builds the map and starts
			// the routes and vehicle loaders.
			getLoaderManager().initLoader(CLIENT_LOCATION_LOADER, args, this);
	
			// On a new instance mySimpleRoutes is still null here, so overlays are normally built
			// later from the routes loader result.
			if(mySimpleRoutes != null && mySimpleRoutes.length > 0) {
				buildRouteAndStopOverlays(mySimpleRoutes);
			}
	
			// Starts the one-shot timer chain; with lastTimerRun at 0 the first vehicle refresh is
			// scheduled after 100 ms.
			if(myTimer == null) {
				myTimer = new Timer();
				checkTimer();
			}
			
			// Second loading view, removed by buildRouteAndStopOverlays once the routes are drawn.
			getLayoutInflater().inflate(R.layout.loading, (ViewGroup)findViewById(R.id.loadingHolderFragment), true);
		}
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	/**
	 * Takes the map lazily from the fragment tagged MapFragment, applying the my-location, zoom
	 * and compass settings and the marker click listener on the first successful fetch only.
	 * Returns null until that fragment exists, so callers that can run earlier check the result.
	 */
	private GoogleMap getMap() {
		if (map == null) {
			MapFragment mapFragment = (MapFragment) getFragmentManager()
					.findFragmentByTag("MapFragment");
			if (mapFragment != null) {
				map = mapFragment.getMap();
				map.setMyLocationEnabled(this.googleMyLocation);
				

				UiSettings mapSettings;
				mapSettings = map.getUiSettings();
				mapSettings.setZoomControlsEnabled(true);
				mapSettings.setCompassEnabled(true);
				mapSettings.setMyLocationButtonEnabled(this.googleMyLocation);

				map.setOnMarkerClickListener(this);
			}		
		}
		return map;
	}

	/**
	 * Adds the map fragment only when none is tagged, so repeated calls after a rebuild or a new
	 * client location keep the current map. A new fragment opens at the saved center, zoom, tilt
	 * and type.
	 */
	private void buildMainScreenLayout() {
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag("MapFragment");
		if(mapFragment == null) {
			// We are calling newInstance() for the google map fragment, this fragment can get called 
			// from multiple points, so save the state from the current map.
			if(this.googleMapType != -1) {
				CameraPosition cameraPosition = new CameraPosition.Builder().target(
						new LatLng(this.googleCenterLat, this.googleCenterLon)).zoom(this.googleZoom)
						.tilt(this.googleTilt).build();
				GoogleMapOptions googleMapOptions = new GoogleMapOptions();
				googleMapOptions.camera(cameraPosition);
				googleMapOptions.mapType(this.googleMapType);					
				mapFragment = MapFragment.newInstance(googleMapOptions);
			}
			else {
				mapFragment = new MapFragment();
			}

			// Add the fragment.
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragmentHolder, mapFragment, "MapFragment");
			fragmentTransaction.commit();

		}
	}
	
	/**
	 * Passes the current names and selections; the dialog returns its new selections to
	 * onRouteSelectionOKButtonPressed.
	 */
	private void showRoutes() {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("routeListDialog");
		if (prev != null) {
			ft.remove(prev);
		}

		Bundle args = new Bundle();
		args.putStringArray("routeNames", getRouteNames());
		args.putBooleanArray("routeSelections", getRouteSelections());

		// Create and show the dialog.
		RouteListDialogFragment routeListDialogFragment = new RouteListDialogFragment();
		routeListDialogFragment.setArguments(args);
		routeListDialogFragment.show(ft, "routeListDialog");
	}
	
	private void showStops() {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The stop list opens only once a map fragment exists; before that the menu tap does
		// nothing.
		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentByTag("MapFragment");
		if (mapFragment != null) {
			Fragment prev = getFragmentManager().findFragmentByTag(
					"stopListDialog");
			if (prev != null) {
				ft.remove(prev);
			}

			Bundle args = new Bundle();
			// stopNames is in myGeoLocatedStops order, so the offset the dialog returns indexes
			// that list.
			args.putStringArray("stopNames", getStopNames());

			// Create and show the dialog.
			StopListDialogFragment stopListDialogFragment = new StopListDialogFragment();
			stopListDialogFragment.setArguments(args);
			stopListDialogFragment.show(ft, "stopListDialog");
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		
		switch (requestCode) {
		case CLIENT_LOCATION_ACTIVITY:
			if (resultCode == RESULT_OK) {
				Long oldClientId;
				
				SharedPreferences mPrefs = getSharedPreferences(getResources().getString(R.string.prefs_name), MODE_PRIVATE);
				SharedPreferences.Editor edit = mPrefs.edit();
				
				// The stored client location tells whether a client was already on screen; 0 means
				// this is the first choice.
				oldClientId = mPrefs.getLong(getResources().getString(R.string.prefs_client_location), 0L);
				
				// Extras are named with the same preference key strings that store them.
				this.clientId = data.getLongExtra(getResources().getString(R.string.prefs_client_location), 0L);
				this.companyLocationId = data.getLongExtra(getResources().getString(R.string.prefs_company_location_id), 0L);
				String clientName = data.getStringExtra(getResources().getString(R.string.prefs_client_name));
	    		
				edit.putLong(getResources().getString(R.string.prefs_client_location), this.clientId);		
				edit.putLong(getResources().getString(R.string.prefs_company_location_id), this.companyLocationId);		
				edit.putString(getResources().getString(R.string.prefs_client_name), clientName);
				
					
					// Adds the map fragment if it is missing, before overlays are cleared and
					// loaders restarted.
					buildMainScreenLayout();
					// First choice: only the new values are saved, since nothing is drawn yet to
					// clear.
					if(oldClientId.longValue()==0L) {
						edit.commit();
					}
					else {
						// A different client: old polylines, stop markers and vehicles are
						// removed, and the saved camera is reset to the defaults so
						// buildRouteAndStopOverlays can fit the new routes' bounds.
						removeRouteAndStopOverlays();
						removeVehicles();
						//Clear the Google Map prefs
						edit.remove(getResources().getString(R.string.prefs_google_center_lat));
						edit.remove(getResources().getString(R.string.prefs_google_center_lon));
						this.googleCenterLatString = defaultLatString; 
						this.googleCenterLat = Double.valueOf(this.googleCenterLatString); 
						this.googleCenterLonString = defaultLonString;
						this.googleCenterLon = Double.valueOf(this.googleCenterLonString);
						edit.remove(getResources()
								.getString(R.string.prefs_google_zoom_level));
						edit.remove(getResources()
								.getString(R.string.prefs_google_tilt));
						edit.commit();
						this.googleZoom = 10;
						this.googleTilt = 0;

						
						
						// Destroyed so the initLoader calls below create new loaders that read the
						// new clientId and companyLocationId.
						getLoaderManager().destroyLoader(SIMPLE_ROUTES_DATA_LOADER);
						getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
					}
					getLoaderManager().initLoader(SIMPLE_ROUTES_DATA_LOADER, null, OnTimeActivity.this);
					getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, OnTimeActivity.this);
			} else {
				/**
				 * If no client location is stored, go back to the start
				 * activity
				 */
				if (mPrefs
						.getLong(getResources().getString(R.string.prefs_client_location), 0l) == 0l) {
					// Cancelled with no client ever chosen, the screen has nothing to show, so it
					// returns to FinActivity, clearing the activities above it.
					Intent intent = new Intent(this, FinActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
			break;
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			// Returns without calling super, since the request is handled here.
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
				finish();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ontime_menu, menu);

		MenuItem mi;
		
		// Items added in code; their ids are matched in onOptionsItemSelected alongside the
		// inflated ones.
		mi = menu.add(Menu.NONE, MENU_TRAFFIC, Menu.NONE, "Traffic");
		mi.setCheckable(true);

		mi = menu.add(Menu.NONE, MENU_SATELLITE, Menu.NONE,
				"Satellite");
		mi.setCheckable(true);
		// The checked state mirrors the saved map type.
		if (googleMapType == GoogleMap.MAP_TYPE_SATELLITE) {
			mi.setChecked(true);
		}

		mi = menu.add(Menu.NONE, MENU_MY_LOCATION, Menu.NONE,
				"My Location");
		mi.setCheckable(true);
		mi.setChecked(googleMyLocation);

		menu.add(Menu.NONE, MENU_LOCATION, Menu.NONE, "Location");

		// Kept so setRefreshing can swap a progress view into this action bar item.
		refreshMenuItem = menu.findItem(R.id.mail_refresh);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		switch (item.getItemId()) {
		// Traffic is not saved, so the item starts unchecked on each menu build. Until the map
		// exists there is no traffic to show, and the item is left as it is.
		case MENU_TRAFFIC:
			if (getMap() != null) {
				if (item.isChecked()) {
					item.setChecked(false);
					getMap().setTrafficEnabled(false);
				} else {
					item.setChecked(true);
					getMap().setTrafficEnabled(true);
				}
			}
			handled = true;
			break;
		case MENU_SATELLITE: {
			// Toggles only between normal and satellite, and the chosen type is saved at once.
			Editor edit = mPrefs.edit();
			if (item.isChecked()) {
				this.googleMapType = GoogleMap.MAP_TYPE_NORMAL;
				item.setChecked(false);
			} else {
				this.googleMapType = GoogleMap.MAP_TYPE_SATELLITE;
				item.setChecked(true);

			}
			// A map made later opens with the saved type.
			if (getMap() != null) {
				getMap().setMapType(this.googleMapType);
			}
			edit.putInt(getResources().getString(R.string.prefs_google_map_type),
					this.googleMapType);
			edit.commit();
			handled = true;
			break;
		}
		case MENU_MY_LOCATION: {
			Editor edit = mPrefs.edit();
			// The new state is the inverse of the item's check. It is applied to both the location
			// layer and its button, and saved; a map made later takes it when first obtained.
			this.googleMyLocation = !item.isChecked();
			item.setChecked(this.googleMyLocation);
			if (getMap() != null) {
				getMap().setMyLocationEnabled(this.googleMyLocation);
			
				UiSettings mapSettings;
				mapSettings = getMap().getUiSettings();
				mapSettings.setMyLocationButtonEnabled(this.googleMyLocation);
			}
			edit.putBoolean(getResources().getString(R.string.prefs_google_my_location), this.googleMyLocation);
			edit.commit();
			handled = true;
			break;
		}
		case MENU_LOCATION: {
			// Opens the client location chooser; its result arrives in onActivityResult under
			// CLIENT_LOCATION_ACTIVITY.
			Intent intent = new Intent(this, ClientLocationActivity.class);
			intent.putExtra("companyId", companyId.longValue());
			intent.putExtra("tdsUser", tdsUser);
			startActivityForResult(intent, CLIENT_LOCATION_ACTIVITY);
			handled = true;
			break;
		}
		case R.id.route_menu:
			showRoutes();
			handled = true;
			break;
		case R.id.stop_menu:
			showStops();
			handled = true;
			break;
		case R.id.mail_refresh:
			// A manual refresh restarts the timer chain so the vehicle reload runs after 100 ms.
			refreshVehicles();
			handled = true;
			break;
		}
		// Unmatched ids return false, leaving the item to other handlers.
		return handled;
	}

	@Override
	public void onRouteSelectionOKButtonPressed(
			boolean[] currentRouteSelections, boolean[] updatedRouteSelections) {
		// Only the updated selections are applied; setRouteSelections compares them with the
		// stored ones itself.
		setRouteSelections(updatedRouteSelections);
	}

	@Override
	public void onRouteSelectionCanceled() {

	}

	/**
	 * Narrows a tapped stop to one route and one direction, asking only when there is a choice.
	 * One active route with one direction goes straight to showStopTimes; one route with several
	 * directions opens the direction dialog; several active routes open the route dialog, whose
	 * answer reaches onRouteForStopListRouteSelected. Only active routes count, so a route that is
	 * not selected is never offered.
	 */
	private void commonStopSelectedHandling(int stopOffset, GeoLocatedStop geoLocatedStop) {

		String stopName = geoLocatedStop.getName();
		if (geoLocatedStop.getActiveRoutes().size() == 1) {
			// The route offset indexes getActiveRoutes, not mySimpleRoutes.
			final Integer routeOffset = 0; 
			Integer routeId = geoLocatedStop.getActiveRoutes()
					.get(routeOffset);
			String routeName = getRouteNameForRouteId(routeId);
			List<GeoLocatedNameAndExternalSystemId> glnsList = geoLocatedStop
					.getGlnsMap().get(routeId);
			if (glnsList.size() == 1) {
				final Integer glnsOffset = 0;
				
				showStopTimes(stopOffset, routeOffset, glnsOffset);
		
				
			} else {
				// Ask for direction
				String[] directionNames = new String[glnsList.size()];
				// Direction names follow glnsList order, so the direction offset the dialog
				// returns indexes that list.
				int offset = 0;
				for (GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId : glnsList) {
					directionNames[offset++] = geoLocatedNameAndExternalSystemId
							.getDirection();
				}

				Bundle args = new Bundle();
				args.putString("routeName", routeName);
				args.putString("stopName", stopName);
				args.putInt("selectedStopOffset", stopOffset);
				args.putInt("selectedRouteOffset", routeOffset);
				args.putStringArray("directionNames", directionNames);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Create and show the dialog.
				RouteStopDirectionDialogFragment routeStopDirectionDialogFragment = new RouteStopDirectionDialogFragment();
				routeStopDirectionDialogFragment.setArguments(args);
				routeStopDirectionDialogFragment.show(ft,
						"routeStopDirectionDialog");
			}
		} else {
			// Ask for route
			String[] routeNames = new String[geoLocatedStop.getActiveRoutes()
					.size()];
			int offset = 0;
			for (Integer routeId : geoLocatedStop.getActiveRoutes()) {
				routeNames[offset++] = getRouteNameForRouteId(routeId);
			}

			Bundle args = new Bundle();
			args.putStringArray("routeNames", routeNames);
			args.putInt("selectedStopOffset", stopOffset);
	
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Create and show the dialog.
			RouteForStopDialogFragment routeForStopDialogFragment = new RouteForStopDialogFragment();
			routeForStopDialogFragment.setArguments(args);
			routeForStopDialogFragment.show(ft, "routeForStopDialog");
		}

	}
	
	@Override
	public void onStopListStopSelected(int stopOffset) {
		// The offset indexes the sorted list of shown stops, matching the stopNames array the
		// dialog displayed.
		GeoLocatedStop geoLocatedStop = this.getMyGeoLocatedStops().get(stopOffset);
		commonStopSelectedHandling(stopOffset, geoLocatedStop);
	}

	@Override
	public void onStopListCanceled() {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRouteForStopListRouteSelected(int selectedStopOffset,
			int selectedRouteOffset, String routeName) {
		GeoLocatedStop geoLocatedStop = this.getMyGeoLocatedStops().get(
				selectedStopOffset);
		String stopName = geoLocatedStop.getName();

		// The selected offset indexes the stop's active routes, in the order the route dialog
		// listed them.
		Integer routeId = geoLocatedStop.getActiveRoutes().get(
				selectedRouteOffset);

		List<GeoLocatedNameAndExternalSystemId> glnsList = geoLocatedStop
				.getGlnsMap().get(routeId);
		if (glnsList.size() == 1) {
			final Integer glnsOffset = 0;
			
			showStopTimes(selectedStopOffset, selectedRouteOffset, glnsOffset);
		
		} else {
			// Ask for direction
			String[] directionNames = new String[glnsList.size()];
			int offset = 0;
			for (GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId : glnsList) {
				directionNames[offset++] = geoLocatedNameAndExternalSystemId
						.getDirection();
			}

			Bundle args = new Bundle();
			args.putString("routeName", routeName);
			args.putString("stopName", stopName);
			args.putInt("selectedStopOffset", selectedStopOffset);
			args.putInt("selectedRouteOffset", selectedRouteOffset);
			args.putStringArray("directionNames", directionNames);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Create and show the dialog.
			RouteStopDirectionDialogFragment routeStopDirectionDialogFragment = new RouteStopDirectionDialogFragment();
			routeStopDirectionDialogFragment.setArguments(args);
			routeStopDirectionDialogFragment.show(ft,
					"routeStopDirectionDialog");
		}
	}

	@Override
	public void onRouteForStopListCanceled() {

	}

	@Override
	public void onRouteStopDirectionSelected(final int selectedStopOffset,
			final int selectedRouteOffset, final int selectedDirectionOffset, String routeName, String stopName) {
		// The direction offset came from a dialog built in glnsList order, so it is passed on
		// unchanged.
		showStopTimes(selectedStopOffset, selectedRouteOffset, selectedDirectionOffset);
	}

	/**
	 * Shows the schedule for one stop, route and direction, either from a cache younger than one
	 * minute or by restarting the stop info loader, whose result reaches the dialog through
	 * onLoadFinished. The three offsets index myGeoLocatedStops, the stop's active routes and that
	 * route's list of directions.
	 */
	private void showStopTimes(final int selectedStopOffset,
			final int selectedRouteOffset, final int selectedDirectionOffset) {
		GeoLocatedStop geoLocatedStop = this.getMyGeoLocatedStops().get(selectedStopOffset);
		String stopName = geoLocatedStop.getName();

		Integer routeId = geoLocatedStop.getActiveRoutes().get(
				selectedRouteOffset);

		List<GeoLocatedNameAndExternalSystemId> glnsList = geoLocatedStop
				.getGlnsMap().get(routeId);

		GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId = glnsList.get(selectedDirectionOffset);

		// Worked case: a last update 45 s ago gives 45000 <= 60000 and the cached text is shown;
		// 61 s ago reloads. A null lastUpdate, meaning never fetched, always reloads.
		Date now = new Date();
		// Timeout at 1 minute
		if (geoLocatedNameAndExternalSystemId.getLastUpdate() != null
				&& (now.getTime() - geoLocatedNameAndExternalSystemId
						.getLastUpdate().getTime()) <= 60000l) {
			Bundle args = new Bundle();
			args.putString("routeName", getRouteNameForRouteId(routeId));
			args.putString("stopName", stopName);
			args.putString("direction",
					geoLocatedNameAndExternalSystemId.getDirection());
			args.putString("departureTimes", geoLocatedNameAndExternalSystemId.getFormattedSchedule());
			args.putString("nextDepartureTime", geoLocatedNameAndExternalSystemId.getFormattedNextStopTime());
			// nextDepartureEpoch is left out when no next stop time is known.
			if(geoLocatedNameAndExternalSystemId.getNextStopTime() != null) {
				args.putLong("nextDepartureEpoch", geoLocatedNameAndExternalSystemId.getNextStopTime().getTime());
			}
			args.putInt("stopOffset", selectedStopOffset);
			args.putInt("routeOffset", selectedRouteOffset);
			args.putInt("glnsOffset", selectedDirectionOffset);
			args.putBoolean("googleNavigationInstalled", googleNavigationInstalled);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			StopTimesDialogFragment stopTimesDialogFragment = new StopTimesDialogFragment();
			stopTimesDialogFragment.setArguments(args);
			stopTimesDialogFragment.show(ft, "stopTimesDialogFragment");

		} else {
			
			LayoutInflater mInflater = LayoutInflater.from(this);  
			// This loading view is cleared by onLoadFinished.
			mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);
			Bundle args = new Bundle();
			args.putInt("routeId", routeId);
			args.putLong("stopId",
					geoLocatedNameAndExternalSystemId.getExternalSystemId());
			args.putInt("stopOffset", selectedStopOffset);
			args.putInt("routeOffset", selectedRouteOffset);
			args.putInt("glnsOffset", selectedDirectionOffset);
			args.putString("direction",
					geoLocatedNameAndExternalSystemId.getDirection());

			// restartLoader, not initLoader, so each request builds a new loader with these
			// arguments instead of reusing the previous stop's.
			getLoaderManager().restartLoader(STOP_INFO_DATA_LOADER, args, this);
		}
	}


	@Override
	public void onRouteStopDirectionCanceled() {

	}

	/**
	 * Builds each loader from its bundle or, for routes and vehicles, from the fields as they are
	 * at this moment; later changes to selectedRoutes or the ids reach a loader only after it is
	 * destroyed and created again.
	 */
	@Override
	public Loader<Object> onCreateLoader(int loaderID, Bundle args) {
		ExceptionHandlingAsyncLoader exceptionHandlingAsyncLoader = null;
		switch (loaderID) {
		case CLIENT_LOCATION_LOADER:
			String clientName = "";
			Long companyLocationId = 0l;
			String tdsUser = "";
			// Without args the loader gets empty strings and a location id of 0.
			if (args != null) {
				clientName = args.getString("clientName");
				companyLocationId = args.getLong("companyLocationId");
				tdsUser = args.getString("tdsUser");
			}
			exceptionHandlingAsyncLoader = new ClientLocationAsyncLoader(this,
					clientName, companyLocationId, tdsUser);

			break;
		case SIMPLE_ROUTES_DATA_LOADER:
			exceptionHandlingAsyncLoader = new SimpleRoutesDataAsyncLoader(
					this, this.tdsUser, this.companyLocationId, this.clientId);
			break;
		case VEHICLE_POSITION_DATA_LOADER:
			exceptionHandlingAsyncLoader = new VehiclePositionAsyncLoader(this,
					selectedRoutes, this.tdsUser, this.companyLocationId);
			break;
		case STOP_INFO_DATA_LOADER:

			Integer routeId = null;
			Long stopId = null;
			int routeOffset = 0;
			int stopOffset = 0;
			int glnsOffset = 0;
			String direction = null;
			if (args != null) {
				// These keys match both showStopTimes and the retry bundle that onLoadFinished
				// hands to the server connection failure dialog.
				routeId = args.getInt("routeId");
				stopId = args.getLong("stopId");
				routeOffset = args.getInt("routeOffset");
				stopOffset = args.getInt("stopOffset");
				glnsOffset = args.getInt("glnsOffset");
				direction = args.getString("direction");
			}

			exceptionHandlingAsyncLoader = new SingleStopInfoAsyncLoader(this,
					routeId, stopId, direction, stopOffset, routeOffset,
					glnsOffset, this.tdsUser, this.companyLocationId);
			break;
		}
		return exceptionHandlingAsyncLoader;
	}

	/**
	 * Single entry for every loader result: stop info updates the cached schedule and shows stop
	 * times, client location triggers the map build, routes redraw overlays and vehicles update
	 * markers. Errors split three ways: fatal ones are rethrown, authorization ones send message
	 * 1, others send message 2 with what a retry needs, except vehicle errors, which only stop the
	 * spinner.
	 */
	@Override
	public void onLoadFinished(Loader<Object> loader, Object results) {

		ViewGroup vg;
		// Clears the loading view whichever loader finished.
		vg = (ViewGroup) findViewById(R.id.loadingHolder);
		if (vg != null)
			vg.removeAllViews();

		if (loader instanceof SingleStopInfoAsyncLoader) {
			SingleStopInfoAsyncLoader singleStopInfoAsyncLoader = (SingleStopInfoAsyncLoader) loader;
			if (singleStopInfoAsyncLoader.getError() == null) {
				Integer routeId = singleStopInfoAsyncLoader.getRouteId();
				int routeOffset= singleStopInfoAsyncLoader.getRouteOffset();
				int stopOffset= singleStopInfoAsyncLoader.getStopOffset();
				int glnsOffset= singleStopInfoAsyncLoader.getGlnsOffset();				 
				String direction = singleStopInfoAsyncLoader.getDirection();
					
				FormattedStopSchedule[] formattedStopSchedules = null;
				if (results != null) {
					formattedStopSchedules = (FormattedStopSchedule[]) results;
				}

				MapFragment mapFragment = (MapFragment) getFragmentManager()
						.findFragmentByTag("MapFragment");
				if (mapFragment != null) {
					if (formattedStopSchedules != null) {
						FormattedStopSchedule formattedStopSchedule = null;
						// Takes the first schedule whose direction equals the requested one; later
						// matches are ignored.
						for (int i = 0; i < formattedStopSchedules.length &&
								formattedStopSchedule==null; i++) {
							if(formattedStopSchedules[i].getDirection().equals(direction)) {
								formattedStopSchedule = formattedStopSchedules[i];
							}
						}
						if(formattedStopSchedule != null) {
							Date now = new Date();
							Map<String, GeoLocatedNameAndExternalSystemId> glnesMap = getGlnesMap();
							
							// Key built as in buildRouteAndStopOverlays, e.g. route 12, stop 345,
							// direction Inbound gives 12|345|Inbound; no match leaves the cache as
							// it was.
							GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId = glnesMap.get(routeId+"|"+formattedStopSchedule.getExternalSystemId() + "|" + formattedStopSchedule.getDirection());
							if(geoLocatedNameAndExternalSystemId != null) {
								geoLocatedNameAndExternalSystemId.setFormattedSchedule(formattedStopSchedule.getFormattedSchedule());
								geoLocatedNameAndExternalSystemId.setFormattedNextStopTime(formattedStopSchedule.getFormattedNextStopTime());
								geoLocatedNameAndExternalSystemId.setNextStopTime(formattedStopSchedule.getNextStopTime());
								// This timestamp lets showStopTimes reuse the schedule for the
								// next minute.
								geoLocatedNameAndExternalSystemId.setLastUpdate(now);
	
							}
						}
						
					}
					
					GeoLocatedStop geoLocatedStop = this.getMyGeoLocatedStops().get(stopOffset);
					String stopName = geoLocatedStop.getName();
					List<GeoLocatedNameAndExternalSystemId> glnsList = geoLocatedStop.getGlnsMap().get(routeId);
					
					GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId = glnsList.get(glnsOffset);
					
					// With no schedule fetched, a fixed text is stored so the dialog has something
					// to show; without a lastUpdate, the next tap fetches again.
					if(geoLocatedNameAndExternalSystemId.getFormattedSchedule() == null) {
						geoLocatedNameAndExternalSystemId.setFormattedSchedule("No service currently dispatched for this stop");
					}
					
					Bundle args = new Bundle();
					args.putString("routeName", getRouteNameForRouteId(routeId));
					args.putString("stopName", stopName);
					args.putString("direction",
							geoLocatedNameAndExternalSystemId.getDirection());
					args.putString("departureTimes", geoLocatedNameAndExternalSystemId.getFormattedSchedule());
					args.putString("nextDepartureTime", geoLocatedNameAndExternalSystemId.getFormattedNextStopTime());
					if(geoLocatedNameAndExternalSystemId.getNextStopTime() != null) {
						args.putLong("nextDepartureEpoch", geoLocatedNameAndExternalSystemId.getNextStopTime().getTime());
					}
					args.putInt("stopOffset", stopOffset);
					args.putInt("routeOffset", routeOffset);
					args.putInt("glnsOffset", glnsOffset);
					args.putBoolean("googleNavigationInstalled", googleNavigationInstalled);

					// Sent through the handler, so the dialog's fragment transaction runs after
					// onLoadFinished returns rather than inside it.
					Message message = new Message();
					message.what = 3;
					message.setData(args);
					handler.sendMessage(message);
				}
			} else {
				if (singleStopInfoAsyncLoader.hasFatalException()) {
					// Fatal loader errors end the app with a RuntimeException rather than being
					// shown in a dialog.
					throw new RuntimeException(
							singleStopInfoAsyncLoader.getError());
				} else if (singleStopInfoAsyncLoader
						.hasAuthorizationException()) {
					handler.sendEmptyMessage(1);
				} else {
					Bundle args = new Bundle();
					args.putInt("routeId",
							singleStopInfoAsyncLoader.getRouteId());
					args.putLong("stopId",
							singleStopInfoAsyncLoader.getStopId());
					args.putInt("stopOffset",
							singleStopInfoAsyncLoader.getStopOffset());
					args.putInt("routeOffset",
							singleStopInfoAsyncLoader.getRouteOffset());
					args.putInt("glnsOffset",
							singleStopInfoAsyncLoader.getGlnsOffset());
					args.putString("direction",
							singleStopInfoAsyncLoader.getDirection());

					// The loader id tells the retry and cancel handlers which loader failed.
					args.putInt("loader", STOP_INFO_DATA_LOADER);

					Message message = new Message();
					message.what = 2;
					message.setData(args);
					handler.sendMessage(message);
				}
			}
		} else if (loader instanceof ClientLocationAsyncLoader) {
			ClientLocationAsyncLoader clientLocationAsyncLoader = (ClientLocationAsyncLoader) loader;
			if (clientLocationAsyncLoader.getError() == null) {
				if (results != null) {
					ClientLocation clientLocation = (ClientLocation) results;
					// Ids from the server replace the 0 defaults that the routes and vehicle
					// loaders would otherwise read.
					this.clientId = clientLocation.getClientID();
					this.companyLocationId = clientLocation.getCompanyLocationId();
					// Stored so that a client location chosen later replaces this client's map.
					mPrefs.edit().putLong(getResources().getString(R.string.prefs_client_location), this.clientId).commit();
					Message message = new Message();
					// The map and loaders are started through the handler rather than inside this
					// callback.
					message.what = 4;
					handler.sendMessage(message);
				} else {
					// A success that returns no location is handled like an authentication
					// failure.
					handler.sendEmptyMessage(1);
				}
			} else {
				if (clientLocationAsyncLoader.hasFatalException()) {
					throw new RuntimeException(
							clientLocationAsyncLoader.getError());
				} else if (clientLocationAsyncLoader
						.hasAuthorizationException()) {
					handler.sendEmptyMessage(1);
				} else {

					Bundle args = new Bundle();

					args.putString("clientName",
							clientLocationAsyncLoader.getClientName());

					args.putInt("loader", CLIENT_LOCATION_LOADER);
					Message message = new Message();
					message.what = 2;
					message.setData(args);
					handler.sendMessage(message);
				}
			}
		} else {
			ExceptionHandlingAsyncLoader exceptionHandlingAsyncLoader = (ExceptionHandlingAsyncLoader) loader;
			if (exceptionHandlingAsyncLoader.getError() == null) {
				if (loader instanceof SimpleRoutesDataAsyncLoader) {
					// A second routes result, after a restart or rebuild, first clears every
					// polyline, stop marker and lookup map; routeSelections is nulled too, so the
					// rebuild re-reads the Route_ preferences.
					if ((this.mySimpleRoutes != null)) {
						/*
						 * If we get a successive simple routes update, we need
						 * to possibly clear everything that was set
						 */
						if (this.routeOverlays != null) {
							for (int i = 0; i < this.routeOverlays.length; i++) {
								for (int j = 0; j < this.routeOverlays[i].length; j++) {
									this.routeOverlays[i][j].remove();
								}
							}
						}
						this.routeOverlays = null;
						if(this.myGeoLocatedStops != null) {
							for (GeoLocatedStop gls : this.myGeoLocatedStops) {
								if(gls.getMarker() != null) {
									gls.getMarker().remove();
								}
							}
						}
						this.myGeoLocatedStops = new ArrayList<GeoLocatedStop>();
						this.mySimpleRoutes = null;
						this.routeSelections = null;
						this.stops = new HashMap<String, GeoLocatedStop>();
						this.glnesMap = new HashMap<String, GeoLocatedNameAndExternalSystemId>();
					}
					// buildRouteAndStopOverlays reads mySimpleRoutes as well as its argument, so
					// the field is set first.
					this.mySimpleRoutes = (SimpleRoute[]) results;
					buildRouteAndStopOverlays(mySimpleRoutes);
				} else if (loader instanceof VehiclePositionAsyncLoader) {
					// Vehicle results also end the spinner that timerMethod started.
					setVehicles((VehicleOnRoute[]) results);
					setRefreshing(false);
				}

			} else {
				if (loader instanceof SimpleRoutesDataAsyncLoader) {
					if (exceptionHandlingAsyncLoader.hasFatalException()) {
						throw new RuntimeException(
								exceptionHandlingAsyncLoader.getError());
					} else if (exceptionHandlingAsyncLoader
							.hasAuthorizationException()) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
				} else if (loader instanceof VehiclePositionAsyncLoader) {
					// Vehicle errors are not reported; the spinner stops and the next timer run
					// tries again.
					setRefreshing(false);
				}
			}

		}
	}
	
	/**
	 * Run from message 4 once the client location is known: adds the map and starts the routes and
	 * vehicle loaders, reusing any existing loader with the same id.
	 */
	private void rebuildScreenLayout() {
		buildMainScreenLayout();
		getLoaderManager().initLoader(SIMPLE_ROUTES_DATA_LOADER, null, OnTimeActivity.this);
		getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, OnTimeActivity.this);
	}

	/**
	 * An empty array hides the shown marker of every vehicle while keeping the vehicles for a
	 * later result.
	 */
	@Override
	public void onLoaderReset(Loader<Object> loader) {
		if (loader instanceof VehiclePositionAsyncLoader) {
			setVehicles(new VehicleOnRoute[0]);
		}
	}
	
	@Override
	public void onServerConnectionFailureTryAgainSelected(Bundle args) {
	
		LayoutInflater mInflater = LayoutInflater.from(this);  
		mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);
	
		// Any loader id other than stop info restarts the client location loader, with the client
		// name, company location and user that the start used. The failed routes loader is
		// destroyed, so that the rebuild after the client location loads makes a new one.
		if (args.getInt("loader") == STOP_INFO_DATA_LOADER) {
			// The bundle carries the stop info arguments put there in onLoadFinished, so the same
			// request runs again.
			getLoaderManager().restartLoader(STOP_INFO_DATA_LOADER, args, this);
		} else {
			args.putString("clientName", mPrefs.getString(getResources().getString(R.string.prefs_client_name),
					getResources().getString(R.string.app_client_name)));
			args.putString("tdsUser", tdsUser);
			args.putLong("companyLocationId", mPrefs.getLong(getResources().getString(R.string.prefs_company_location_id),
					Long.valueOf(getResources().getString(R.string.app_company_location_id))));
			getLoaderManager().destroyLoader(SIMPLE_ROUTES_DATA_LOADER);
			getLoaderManager().restartLoader(CLIENT_LOCATION_LOADER, args, this);
		}
	}

	@Override
	public void onAuthenticationFailureOKSelected() {
	
		// Clears the activities above FinActivity and ends this one.
		Intent intent = new Intent(this, FinActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Passes the same three offsets on so onDirectionsListenerTypeSelected can find the stop
	 * again.
	 */
	@Override
	public void onStopTimesNavigationSelected(final int stopOffset, final int routeOffset, final int glnsOffset){
	
		
		Bundle args = new Bundle();
		args.putInt("stopOffset", stopOffset);
		args.putInt("routeOffset", routeOffset);
		args.putInt("glnsOffset", glnsOffset);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Create and show the dialog.
		WalkingOrDrivingDirectionsListDialogFragment walkingOrDrivingDirectionsListDialogFragment = new WalkingOrDrivingDirectionsListDialogFragment();
		walkingOrDrivingDirectionsListDialogFragment.setArguments(args);
		walkingOrDrivingDirectionsListDialogFragment.show(ft,
				"directionsListDialogFragment");
	}

	@Override
	public void onStopTimesCanceled() {
		
	}

	/**
	 * Shows name, route and next stop of the tapped vehicle; the offset is not used here.
	 */
	public void onVehicleClicked(int vehicleOffset, MapDisplayVehicle mapDisplayVehicle) {
		Bundle args = new Bundle();
		args.putString("assetName", mapDisplayVehicle.getAssetName());
		args.putString("routeName", mapDisplayVehicle.getRouteName());
		args.putString("nextStopName", mapDisplayVehicle.getNextStopName());
		args.putString("nextStopTime", mapDisplayVehicle.getNextStopTime());
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Create and show the dialog
		VehicleInfoDialogFragment vehicleInfoDialogFragment = new VehicleInfoDialogFragment();
		vehicleInfoDialogFragment.setArguments(args);
		vehicleInfoDialogFragment
				.show(ft, "vehicleInfoDialogFragment");
		
	}

	public void onStopClicked(int stopOffset, GeoLocatedStop geoLocatedStop) {
		commonStopSelectedHandling(stopOffset, geoLocatedStop);
		
	}

	@Override
	public void onVehicleInfoCanceled() {
		
	}

	@Override
	public void onServerConnectionFailureCancelSelected(int loaderID) {
		// A failed stop info request only closes its dialog; any other failed loader sends the
		// user back to FinActivity.
		if (loaderID != STOP_INFO_DATA_LOADER) {
			// Go back to finish - start over
			Intent intent = new Intent(this, FinActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		
	}
	
	@Override
	public void onDirectionsListenerTypeSelected(int stopOffset, int routeOffset, int glnsOffset, int selectionOffset) {
				
		// Navigates to the stop's own position; the route and direction offsets do not change the
		// destination.
		GeoLocatedStop geoLocatedStop = this.getMyGeoLocatedStops().get(stopOffset);
		String uri = "google.navigation:ll="+ geoLocatedStop.getLat() + "," + geoLocatedStop.getLon();
		// Selection 0 adds mode=w to the URI; any other offset leaves the mode unset.
		if(selectionOffset == 0) {
			uri = uri + "&mode=w";
		}
		startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
			     Uri.parse(uri)));		
	}
	
	@Override
	public void onDirectionsListenerSelectionCanceled() {
		
	}


	public String[] getRouteNames() {
		return routeNames;
	}
	
	public void setRouteNames(String[] routeNames) {
		this.routeNames = routeNames;
	}

	public int[] getSelectedRoutes() {
		return selectedRoutes;
	}
	
	public void setSelectedRoutes(int[] selectedRoutes) {
		this.selectedRoutes = selectedRoutes;
	}

	public String[] getStopNames() {
		return stopNames;
	}
	
	public List<GeoLocatedStop> getMyGeoLocatedStops() {
		return myGeoLocatedStops;
	}

	/**
	 * Linear search by route id over mySimpleRoutes, stopping at the first match; returns null for
	 * an unknown id and needs mySimpleRoutes to be loaded.
	 */
	public String getRouteNameForRouteId(Integer routeId) {
		String routeName = null;
		for (int i = 0; i < mySimpleRoutes.length && routeName == null; i++) {
			if (mySimpleRoutes[i].getRouteId().equals(routeId)) {
				routeName = mySimpleRoutes[i].getName();
			}
		}

		return routeName;
	}

	public Map<String, GeoLocatedNameAndExternalSystemId> getGlnesMap() {
		return this.glnesMap;
	}

	/**
	 * Applies new route choices by route offset: shows or hides each changed route's polylines and
	 * stops, saves each change as a Route_<id> preference, rebuilds selectedRoutes and stopNames,
	 * fits the camera to all selected routes and recreates the vehicle loader for the new routes.
	 * Needs the map, routeOverlays and routeSelections in place, with newRouteSelections of the
	 * same length.
	 */
	public void setRouteSelections(boolean[] newRouteSelections) {

		// Hides all current vehicle markers at once; those still on a selected route reappear when
		// the new vehicle loader returns them.
		setVehicles(new VehicleOnRoute[0]);
		double minLat = Double.POSITIVE_INFINITY;
		double minLon = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		double maxLon = Double.NEGATIVE_INFINITY;

		// Camera state is saved with the route choices and committed at the end.
		Editor edit = mPrefs.edit();
		// Save current map position preferences
		edit.putInt(getResources().getString(R.string.prefs_google_map_type),
				getMap().getMapType());
		edit.putString(getResources().getString(R.string.prefs_google_center_lat),
				Double.toString(getMap().getCameraPosition().target.latitude));
		edit.putString(getResources().getString(R.string.prefs_google_center_lon),
				Double.toString(getMap().getCameraPosition().target.longitude));
		edit.putFloat(getResources().getString(R.string.prefs_google_zoom_level),
				getMap().getCameraPosition().zoom);
		edit.putFloat(getResources().getString(R.string.prefs_google_tilt), getMap()
				.getCameraPosition().tilt);

		List<Integer> selectedRoutesList = new ArrayList<Integer>();

		// Only offsets whose choice changed touch the map; unchanged selected routes still add to
		// the bounds and to selectedRoutesList.
		for (int i = 0; i < newRouteSelections.length; i++) {
			if (newRouteSelections[i] != routeSelections[i]) {
				// Actually changed:
				if (newRouteSelections[i]) {
					for (int j = 0; j < routeOverlays[i].length; j++) {
						routeOverlays[i][j].setVisible(true);
					}
					addStopsForRoute(i);
					selectedRoutesList.add(mySimpleRoutes[i].getRouteId());
					edit.putBoolean(
							"Route_"
									+ mySimpleRoutes[i].getRouteId().toString(),
							true);

					// Bounds grow to cover every selected route: routes spanning latitudes 42.30
					// to 42.40 and 42.35 to 42.50 give 42.30 to 42.50.
					if (mySimpleRoutes[i].getMinLat() < minLat) {
						minLat = mySimpleRoutes[i].getMinLat();
					}
					if (mySimpleRoutes[i].getMinLon() < minLon) {
						minLon = mySimpleRoutes[i].getMinLon();
					}
					if (mySimpleRoutes[i].getMaxLat() > maxLat) {
						maxLat = mySimpleRoutes[i].getMaxLat();
					}
					if (mySimpleRoutes[i].getMaxLon() > maxLon) {
						maxLon = mySimpleRoutes[i].getMaxLon();
					}
				} else {
					for (int j = 0; j < routeOverlays[i].length; j++) {
						routeOverlays[i][j].setVisible(false);
					}
					removeStopsForRoute(i);
					edit.putBoolean(
							"Route_"
									+ mySimpleRoutes[i].getRouteId().toString(),
							false);
					selectedRoutesList.remove(mySimpleRoutes[i].getRouteId());

				}
			} else {
				if (newRouteSelections[i]) {
					if (mySimpleRoutes[i].getMinLat() < minLat) {
						minLat = mySimpleRoutes[i].getMinLat();
					}
					if (mySimpleRoutes[i].getMinLon() < minLon) {
						minLon = mySimpleRoutes[i].getMinLon();
					}
					if (mySimpleRoutes[i].getMaxLat() > maxLat) {
						maxLat = mySimpleRoutes[i].getMaxLat();
					}
					if (mySimpleRoutes[i].getMaxLon() > maxLon) {
						maxLon = mySimpleRoutes[i].getMaxLon();
					}
					selectedRoutesList.add(mySimpleRoutes[i].getRouteId());
				}
			}
		}

		this.selectedRoutes = new int[selectedRoutesList.size()];
		int offset = 0;
		for (Integer routeId : selectedRoutesList) {
			selectedRoutes[offset++] = routeId;
		}

		List<String> stopNameList = new ArrayList<String>();
		for (GeoLocatedStop geoLocatedStop : myGeoLocatedStops) {
			stopNameList.add(geoLocatedStop.getName());
		}
		stopNames = stopNameList.toArray(new String[stopNameList.size()]);

		// Zoom to the bounds of the selected routes
		if (selectedRoutesList.size() > 0) {

			// With nothing selected the bounds stay infinite and the camera is left alone; padding
			// is 200 px.
			LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLon),
					new LatLng(maxLat, maxLon));
			getMap().moveCamera(
					CameraUpdateFactory.newLatLngBounds(bounds,
							200));
		}

		edit.commit();

		this.routeSelections = newRouteSelections;
		// Destroy then init, because initLoader alone would keep the loader built with the old
		// selectedRoutes.
		getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
		getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null,
				OnTimeActivity.this);
	}

	public boolean[] getRouteSelections() {
		return this.routeSelections;
	}

	/**
	 * Drops the pending timer task and starts a new chain with lastTimerRun at 0, so the reload
	 * runs after 100 ms instead of waiting out the 15 s interval.
	 */
	public void refreshVehicles() {
		if (myTimer != null) {
			this.myTimer.cancel();
		}
		if (myTimer != null) {
			this.myTimer.purge();

		}
		this.myTimer = new Timer();
		this.lastTimerRun = 0l;
		checkTimer();
	}
	/**
	 * Schedules exactly one task on myTimer; the task moves to the UI thread and calls
	 * timerMethod, which schedules the next, so refreshes chain every 15 s. Over 15 s since the
	 * last run, the task runs after 100 ms; otherwise after what is left, at least 500 ms: 10 s
	 * ago gives 5000 ms, 14.8 s ago gives 200 raised to 500. Needs myTimer non-null and not
	 * cancelled.
	 */
	private void checkTimer() {
		long nowMillis = System.currentTimeMillis();
		if ((nowMillis - lastTimerRun) > 15000l) {
			myTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Timer tasks run on the timer's own thread, while loader, menu and map calls
					// belong on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timerMethod();
						}
					});
				}

			}, 100l);
		} else {
			/**
			 * Schedule the next run for the remainder of the refresh
			 * interval - use as min 0.5 seconds
			 */
			long delayMillis = 15000l - (nowMillis - lastTimerRun);
			if (delayMillis < 500l) {
				delayMillis = 500l;
			}
			myTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timerMethod();
						}
					});
				}

			}, delayMillis);
		}
	}

	private void timerMethod() {
		//Check again before access
		if ((this.myTimer != null)) {
			// Set before reloading so checkTimer below counts the full 15 s from now.
			this.lastTimerRun = (new Date()).getTime();
			setRefreshing(true);
			Loader<Object> loader = getLoaderManager().getLoader(
					VEHICLE_POSITION_DATA_LOADER);
			if (loader != null) {
				// forceLoad fetches again with the arguments the loader was built with; with no
				// loader yet only the timer chain continues.
				loader.forceLoad();
			}
			checkTimer();
		}
	}


	/**
	 * Shows a progress view in place of the refresh icon while a vehicle reload runs, and a null
	 * action view restores the icon.
	 */
	private void setRefreshing(boolean refreshing) {
		if (refreshMenuItem != null) {
			if (refreshing) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				View abprogress = inflater.inflate(
						R.layout.actionbar_refresh_progress, null);
				refreshMenuItem.setActionView(abprogress);
			} else {
				refreshMenuItem.setActionView(null);
			}
		}
	}
	
	/**
	 * Removes every route polyline and every stop marker from the map and empties the stops map;
	 * called when the client changes.
	 */
	private void removeRouteAndStopOverlays() {
		if (this.routeOverlays != null) {
			for (int i = 0; i < this.routeOverlays.length; i++) {
				for (int j = 0; j < this.routeOverlays[i].length; j++) {
					this.routeOverlays[i][j].remove();
				}
			}
		}
		this.routeOverlays = null;

		if (this.stops != null) {
			Iterator<GeoLocatedStop> it = this.stops.values().iterator();
			while (it.hasNext()) {
				it.next().getMarker().remove();
			}
			this.stops = new HashMap<String, GeoLocatedStop>();
		}
	}
	
	
	/**
	 * Removes both markers of every vehicle from the map and starts an empty list, so the next
	 * result adds all vehicles afresh.
	 */
	private void removeVehicles() {
		if (this.myVehicles != null) {

			Iterator<MapDisplayVehicle> vit = this.myVehicles.iterator();
			while (vit.hasNext()) {
				MapDisplayVehicle mdv = vit.next();
				mdv.getDownMarker().remove();
				mdv.getUpMarker().remove();
			}
			this.myVehicles = new ArrayList<MapDisplayVehicle>();
		}
	}
	
	/**
	 * Draws loaded routes: for each route offset it tints arrow bitmaps, adds one polyline per
	 * link and registers every stop in stops and glnesMap, then shows or hides the route by its
	 * selection. Afterwards it rebuilds selectedRoutes and stopNames, fits the camera when no
	 * other center was saved, clears the fragment loading view and recreates the vehicle loader.
	 * Needs the map, with mySimpleRoutes set to the same routes as the argument.
	 */
	private void buildRouteAndStopOverlays(SimpleRoute[] simpleRoutes) {
		PolylineOptions rectOptions;
		double minLat = Double.POSITIVE_INFINITY;
		double minLon = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		double maxLon = Double.NEGATIVE_INFINITY;
		
		boolean initSelections = false;
		
		List<Integer> selectedRoutesList = new ArrayList<Integer>();
		List<String> stopNameList = new ArrayList<String>();
		
		// With no saved selections, each route defaults to selected unless its Route_<id>
		// preference says otherwise, and its label is built; restored selections keep the restored
		// labels.
		if(routeSelections == null) {
			routeSelections = new boolean[simpleRoutes.length];
			routeNames = new String[simpleRoutes.length];
			initSelections = true;
		}
		routeOverlays = new Polyline[simpleRoutes.length][];
		
		
		
		for (int i = 0; i < routeSelections.length; i++) {
			
			SimpleRoute simpleRoute = simpleRoutes[i];
			if(initSelections) {
				routeSelections[i] = mPrefs.getBoolean("Route_"
						+ simpleRoute.getRouteId().toString(), true);
				if(simpleRoute.getRouteNumber() != null) {
					// A route with number 7 and name Main gets the label 7 - Main.
					routeNames[i] = simpleRoute.getRouteNumber() + " - " + simpleRoute.getName();
				}
				else {
					routeNames[i] = simpleRoute.getName();
				}
			}
			int numberOfLinks = simpleRoute.getLinks().length;
			
			int color;
			
			// The route color comes from the server when red is present; otherwise one is picked
			// from the route offset and the route count.
			if(simpleRoute.getRed() != null) { 
				color = Color.argb(simpleRoute.getAlpha(), simpleRoute.getRed(), simpleRoute.getGreen(), simpleRoute.getBlue());  
			}
			else {
				color =  ColorPicker.getColor(i, routeSelections.length);
			}
			simpleRoute.setDirectionDown(alterBitmap(DIRECTION_DOWN, color));
			simpleRoute.setDirectionUp(alterBitmap(DIRECTION_UP, color));

			routeOverlays[i] = new Polyline[numberOfLinks];
			
			for (int j = 0; j < numberOfLinks; j++) {
				rectOptions = new PolylineOptions();
				rectOptions.color(color);
				rectOptions.width(15f);
				
				// Each link is a flat array of alternating latitude and longitude, so its length
				// must be even: [42.1, -71.2, 42.2, -71.3] gives two points.
				for (int k = 0; k < simpleRoute.getLinks()[j].length; k += 2) {
					rectOptions.add(
							new LatLng(simpleRoute.getLinks()[j][k],
								simpleRoute.getLinks()[j][k + 1]));
				}
				
				// Polylines are added with the default visibility and set below to match the
				// selection.
				routeOverlays[i][j] = getMap().addPolyline(rectOptions);
			}
			
			Iterator<SimpleRouteStop> simpleRouteStopIt = simpleRoute.getStops().iterator();
			while(simpleRouteStopIt.hasNext()) {
				SimpleRouteStop simpleRouteStop = simpleRouteStopIt.next();
				GeoLocatedNameAndExternalSystemId gln = new GeoLocatedNameAndExternalSystemId();
				gln.setExternalSystemId(simpleRouteStop.getExternalSystemId());
				gln.setName(simpleRouteStop.getName());
				gln.setDirection(simpleRouteStop.getDirection());
				
				double inLat = simpleRouteStop.getLat();
				double inLon = simpleRouteStop.getLon();

				// Each route, stop and direction gets its own entry, so the same stop and
				// direction on two routes gives two entries.
				glnesMap.put(simpleRoute.getRouteId()+"|"+gln.getExternalSystemId() + "|" + gln.getDirection(), gln);
				
				// Stops with the same key share one GeoLocatedStop and marker across routes; a new
				// one starts hidden until its route is shown.
				String searchKey = GeoLocatedStop.getKey(gln.getName(), inLat, inLon);
				GeoLocatedStop geoLocatedStop = stops.get(searchKey);
				
				if (geoLocatedStop == null) {
					geoLocatedStop = new GeoLocatedStop();
					geoLocatedStop.setLat(inLat);
					geoLocatedStop.setLon(inLon);
					geoLocatedStop.setName(gln.getName());
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.title(gln.getName());
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(STOP_BITMAP));
					markerOptions.position(new LatLng(inLat, inLon));
					markerOptions.visible(false);
					markerOptions.flat(false);
					
					geoLocatedStop.setMarker(getMap().addMarker(markerOptions));
					geoLocatedStop.setmLocation(new LatLng(inLat, inLon));
					geoLocatedStop.setScreenCoords(new Point());
					
					// The stops map is also locked in addStopsForRoute.
					synchronized (stops) {
						stops.put(searchKey, geoLocatedStop);				
					}
				}

				gln.setGeoLocatedStop(geoLocatedStop);
				List<GeoLocatedNameAndExternalSystemId> glnsList; 
				// For each route the stop keeps a list of its direction entries in the order the
				// route lists them; the direction dialogs index this list.
				if (geoLocatedStop.getRoutes().contains(simpleRoute.getRouteId())) {
					glnsList = geoLocatedStop.getGlnsMap().get(simpleRoute.getRouteId());
				} else {
					geoLocatedStop.getRoutes().add(simpleRoute.getRouteId());
					glnsList = new ArrayList<GeoLocatedNameAndExternalSystemId>();
					geoLocatedStop.getGlnsMap().put(simpleRoute.getRouteId(), glnsList);
				}
				glnsList.add(gln);
			}
			
			// Selected routes show their lines and stops and widen the camera bounds; unselected
			// ones are hidden.
			if(routeSelections[i]) {
				for (int j = 0; j < routeOverlays[i].length; j++) {
					routeOverlays[i][j].setVisible(true);
				}
				addStopsForRoute(i);
				selectedRoutesList.add(mySimpleRoutes[i].getRouteId());
				if(mySimpleRoutes[i].getMinLat() < minLat) {
					minLat = mySimpleRoutes[i].getMinLat();
				}
				if(mySimpleRoutes[i].getMinLon() < minLon) {
					minLon = mySimpleRoutes[i].getMinLon();
				}
				if(mySimpleRoutes[i].getMaxLat() > maxLat) {
					maxLat = mySimpleRoutes[i].getMaxLat();
				}
				if(mySimpleRoutes[i].getMaxLon() > maxLon) {
					maxLon = mySimpleRoutes[i].getMaxLon();
				}										
			}
			else {
				for (int j = 0; j < routeOverlays[i].length; j++) {
					routeOverlays[i][j].setVisible(false);
				}
				removeStopsForRoute(i);
				selectedRoutesList.remove(mySimpleRoutes[i].getRouteId());
			}									
		}
		
		this.selectedRoutes = new int[selectedRoutesList.size()];
		int offset = 0;
		for (Integer routeId : selectedRoutesList) {
			selectedRoutes[offset++] = routeId;
		}

		// Fits the routes only when the center is still the default, so no other center was saved
		// or a new client reset it, and at least one route is selected; padding is 200 px.
		if(googleCenterLatString.equals(defaultLatString) && googleCenterLonString.equals(defaultLonString) && minLat < Double.POSITIVE_INFINITY) {
			LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLon),new LatLng(maxLat, maxLon));
			getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 200));
		}

		for (GeoLocatedStop geoLocatedStop : myGeoLocatedStops) {
			stopNameList.add(geoLocatedStop.getName());
		}
		stopNames = stopNameList.toArray(new String[stopNameList.size()]);
		
		ViewGroup vg;
		vg = (ViewGroup) findViewById(R.id.loadingHolderFragment);
		if(vg !=null){
			vg.removeAllViews();
		}
		
		// An existing vehicle loader still holds the previous selectedRoutes, so it is destroyed
		// before initLoader builds one for the new set.
		VehiclePositionAsyncLoader vpl = 
			(VehiclePositionAsyncLoader) getLoaderManager().getLoader(VEHICLE_POSITION_DATA_LOADER);
		if(vpl != null) {
			getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
		}		
		getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, OnTimeActivity.this);
	}
	
	/**
	 * Merges a vehicle result into myVehicles by vehicle id: known vehicles get new text and, when
	 * position or course changed, an animated move; unknown ones get new markers; vehicles missing
	 * from the result keep their data but have their shown marker hidden. An empty array therefore
	 * hides every vehicle.
	 */
	public synchronized void setVehicles(VehicleOnRoute[] inVehicles) {

		List<MapDisplayVehicle> addedVehicles = new ArrayList<MapDisplayVehicle>();
		// One flag per existing vehicle in list order, set when the result includes that vehicle.
		List<Boolean> updatedVehicles = new ArrayList<Boolean>(this.myVehicles.size());
		for (int i = 0; i < this.myVehicles.size(); i++) {
			updatedVehicles.add(Boolean.FALSE);
		}
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
		if (viewGroup != null) {
			viewGroup.removeAllViews();
		}
		for (int i = 0; i < inVehicles.length; i++) {
			boolean foundVehicle = false;
			// j tracks the index of mdv in myVehicles, so updatedVehicles.set(j) flags the right
			// entry.
			int j = 0;
			Iterator<MapDisplayVehicle> iterator = this.myVehicles.iterator();
			while (iterator.hasNext() && !foundVehicle) {
				MapDisplayVehicle mdv = iterator.next();
				if (mdv.getVehicleId().equals(inVehicles[i].getVehicleId())) {
					foundVehicle = true;
					// Already have this vehicle, update it
					updatedVehicles.set(j, true);
					mdv.setRouteName(inVehicles[i].getRouteName());
					mdv.setNextStopName(inVehicles[i].getNextStopName());
					mdv.setNextStopTime(inVehicles[i].getNextStopTime());
					String snippet = null;
					// A snippet is set only when a next stop name exists; otherwise null clears
					// any old one.
					if(mdv.getNextStopName()!=null && !mdv.getNextStopName().equals("")) {
						snippet = "Next Stop:" + mdv.getNextStopName() + " - " +  mdv.getNextStopTime();
					}
					mdv.getUpMarker().setSnippet(snippet);
					mdv.getDownMarker().setSnippet(snippet);
					
					// Only if movement (lat, lon, course) has changed reposition the image
					if (inVehicles[i].getLat() != mdv.getLat()
							|| inVehicles[i].getLon() != mdv.getLon()
							|| inVehicles[i].getCourse() != mdv.getCourse()) {
						// Moving and rotating the marker is handed to MarkerAnimation with
						// spherical position and linear course interpolators.
						MarkerAnimation.animateMarkerToHC(mdv, new LatLng(
								inVehicles[i].getLat(), inVehicles[i].getLon()), 
								new LatLngInterpolator.Spherical(),
								inVehicles[i].getCourse(),
								new RotationInterpolator.CourseLinear());
					}
					// Stored values are updated after the comparison above, so the next result is
					// compared against these.
					mdv.setCourse(inVehicles[i].getCourse());
					mdv.setDisplaySignText(inVehicles[i]
							.getDisplaySignText());
					mdv.setLat(inVehicles[i].getLat());
					mdv.setLon(inVehicles[i].getLon());
					if (!inVehicles[i].getRouteId().equals(mdv.getRouteId())) {
						mdv.setRouteId(inVehicles[i].getRouteId());
					}
					mdv.setSpeed(inVehicles[i].getSpeed());
					mdv.setLocTime(System.currentTimeMillis());
				}
				j++;
			}
			if (!foundVehicle) {
				// New vehicle, create it with its course markers
				MapDisplayVehicle mdv = new MapDisplayVehicle();
				mdv.setVehicleId(inVehicles[i].getVehicleId());
				mdv.setAssetName(inVehicles[i].getName());
				mdv.setCourse(inVehicles[i].getCourse());
				mdv.setDisplaySignText(inVehicles[i].getDisplaySignText());
				mdv.setLat(inVehicles[i].getLat());
				mdv.setLon(inVehicles[i].getLon());
				mdv.setLocTime(System.currentTimeMillis());
				mdv.setRouteId(inVehicles[i].getRouteId());
				mdv.setRouteName(inVehicles[i].getRouteName());
				mdv.setNextStopName(inVehicles[i].getNextStopName());
				mdv.setNextStopTime(inVehicles[i].getNextStopTime());
				
				setMarkersOnMapDisplayVehicle(mdv);
				
				mdv.setSpeed(inVehicles[i].getSpeed());
				
				addedVehicles.add(mdv);
			}
		}
		
		// Show markers of vehicles that were updated, hide the others
		int i = 0;
		Iterator<Boolean> iterator = updatedVehicles.iterator();
		while (iterator.hasNext()) {
			// Flags and vehicles share order, and new vehicles are appended only after this loop,
			// so index i matches. Example: vehicles [A, B, C] and a result with only C give flags
			// [false, false, true], hiding A and B.
			MapDisplayVehicle mdv = this.myVehicles.get(i++);
			Marker marker = mdv.getUpMarker();
			// Only the marker for the current heading is adjusted: a course above 180 uses the
			// down marker, otherwise the up one.
			if(mdv.getCourse() > 180) {
				marker = mdv.getDownMarker();
			}
			boolean vehicleValid = iterator.next();
			if (vehicleValid != marker.isVisible()) {
				marker.setVisible(vehicleValid);
			}
		}
		
		this.myVehicles.addAll(addedVehicles);
	}
	
	/**
	 * Creates the vehicle's two flat markers at its position, each with the route's tinted arrow
	 * when the route is loaded and the plain templates otherwise. Only one starts visible: course
	 * 200 shows the down marker rotated 20, course 90 shows the up marker rotated 90.
	 */
	private void setMarkersOnMapDisplayVehicle(MapDisplayVehicle mdv){
		Bitmap upImage = DIRECTION_UP;
		Bitmap downImage = DIRECTION_DOWN;
		SimpleRoute myRoute = null;
		if(this.mySimpleRoutes != null) {	
			for(int i=0;i<this.mySimpleRoutes.length && myRoute==null;i++){
				// Ids are compared by their text, so the two id values need not be the same type
				// to match.
				if(this.mySimpleRoutes[i].getRouteId().toString().equals(mdv.getRouteId().toString())) {
					myRoute = this.mySimpleRoutes[i];
				}
			}
		}		
		if(myRoute!=null) {
			upImage = myRoute.getDirectionUp();
			downImage = myRoute.getDirectionDown();
		}
		MarkerOptions mo = new MarkerOptions();
		mo.icon(BitmapDescriptorFactory.fromBitmap(downImage));
		mo.rotation(mdv.getCourse() - 180);
		// A centered anchor makes the arrow rotate around the vehicle's position.
		mo.anchor(0.5f, 0.5f);
		mo.position(new LatLng(mdv.getLat(), mdv.getLon()));
		mo.visible(mdv.getCourse() > 180);
		mo.flat(true);
		mo.title(mdv.getAssetName());
		
		if(mdv.getNextStopName()!=null && !mdv.getNextStopName().equals("")) {
			mo.snippet("Next Stop:" + mdv.getNextStopName() + " - " +  mdv.getNextStopTime());

		}
		mdv.setDownMarker(getMap().addMarker(mo));
		
		MarkerOptions mo1 = new MarkerOptions();
		mo1.icon(BitmapDescriptorFactory.fromBitmap(upImage));
		mo1.rotation(mdv.getCourse());
		mo1.anchor(0.5f, 0.5f);
		mo1.position(new LatLng(mdv.getLat(), mdv.getLon()));
		mo1.visible(mdv.getCourse() <= 180);
		mo1.flat(true);
		mo1.title(mdv.getAssetName());

		if(mdv.getNextStopName()!=null && !mdv.getNextStopName().equals("")) {
			mo1.snippet("Next Stop:" + mdv.getNextStopName() + " - " +  mdv.getNextStopTime());
		}
		mdv.setUpMarker(getMap().addMarker(mo1));
		
	}

	/**
	 * Marks the route active on every stop that serves it and adds stops not already shown to
	 * myGeoLocatedStops with visible markers, re-sorting by GeoLocatedStop's natural order when
	 * any were added. Sorting changes stop offsets, so stopNames must be rebuilt afterwards, as
	 * both callers do.
	 */
	public void addStopsForRoute(int routeOffset) {
		synchronized (stops) {
			Integer routeId = mySimpleRoutes[routeOffset].getRouteId();
			Iterator<GeoLocatedStop> it2 = stops.values().iterator();
			
			boolean addedStop = false;
			while (it2.hasNext()) {
				GeoLocatedStop geoLocatedStop = it2.next();
				if (geoLocatedStop.getRoutes().contains(routeId)) {
					geoLocatedStop.getActiveRoutes().add(routeId);
					if (!myGeoLocatedStops.contains(geoLocatedStop)) {
						myGeoLocatedStops.add(geoLocatedStop);

						geoLocatedStop.getMarker().setVisible(true);
						addedStop = true;
					}
				}
			}
			if (addedStop) {
				Collections.sort(myGeoLocatedStops);
			}
		}
	}
	
	/**
	 * Drops the route from each shown stop's active routes; a stop left with none hides its marker
	 * and leaves the list through the iterator, which avoids a concurrent modification error.
	 */
	private void removeStopsForRoute(int routeOffset) {
		Integer routeId = mySimpleRoutes[routeOffset].getRouteId();
		Iterator<GeoLocatedStop> it2 = myGeoLocatedStops.iterator();
		while (it2.hasNext()) {
			GeoLocatedStop geoLocatedStop = it2.next();
			if (geoLocatedStop.getActiveRoutes().contains(routeId)) {
				geoLocatedStop.getActiveRoutes().remove(routeId);
				if(geoLocatedStop.getActiveRoutes().size() == 0) {
					geoLocatedStop.getMarker().setVisible(false);
					it2.remove();
				}
			}
		}

	}
	
	/**
	 * Returns a new ARGB_8888 bitmap tinting each template pixel: each channel is burned with the
	 * route color's channel and mixed with the original by the color's alpha over 255, while the
	 * pixel's own alpha is kept, so transparent areas stay transparent.
	 */
	private Bitmap alterBitmap(Bitmap originalBitmap, int color) {

		int height = originalBitmap.getHeight();
		int width = originalBitmap.getWidth();
		int targetRed = Color.red(color);
		int targetGreen = Color.green(color);
		int targetBlue = Color.blue(color);
		// Alpha 255 gives opacity 1.0 and the pure burn; alpha 128 gives about 0.5.
		float alpha = (float)(Color.alpha(color)/255.0);


		int[] rgbInval = new int[width * height];
		int[] rgbOutval = new int[width * height];

		originalBitmap.getPixels(rgbInval, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				
				// get one pixel color
				int n = y  * width + x;
				int redIn = Color.red(rgbInval[n]);
				int greenIn = Color.green(rgbInval[n]);
				int blueIn = Color.blue(rgbInval[n]);
				//Calculations
				int redOut = channelBlendAlphaF(redIn, targetRed, alpha);
				int greenOut = channelBlendAlphaF(greenIn, targetGreen, alpha);
				int blueOut = channelBlendAlphaF(blueIn, targetBlue, alpha);
				rgbOutval[n] = Color.argb(Color.alpha(rgbInval[n]), redOut, greenOut, blueOut);
			}

		}

		Bitmap alteredBitmap = Bitmap.createBitmap(rgbOutval, width, height,
				Bitmap.Config.ARGB_8888);
		
		return alteredBitmap;
	}


	/**
	 * Shows the Play services dialog for a status code; its outcome returns to onActivityResult
	 * under REQUEST_CODE_RECOVER_PLAY_SERVICES.
	 */
	void showErrorDialog(int code) {
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
	            code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
	    dialog.show();
	}

	/**
	 * True when Play services are usable; a recoverable status shows the fix dialog, and any other
	 * ends the activity with a toast.
	 */
	private boolean checkPlayServices() {
	    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if(status != ConnectionResult.SUCCESS) {
	        if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
	            showErrorDialog(status);
	        } else {
	            Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * When Play services are present, drops vehicles whose newest update is over five minutes old
	 * and restarts the timer chain that onPause stopped.
	 */
	@Override
    public void onResume() {
		
        if (checkPlayServices()) {
    		long mostCurrentVehicleTime = Long.MIN_VALUE; 
    		if(this.myVehicles != null) {  
    			Iterator<MapDisplayVehicle> vit = this.myVehicles.iterator();
    			while(vit.hasNext()) {
    				MapDisplayVehicle mdv = vit.next();
    				if(mdv.getLocTime()!=null && mdv.getLocTime()>mostCurrentVehicleTime) {
    					mostCurrentVehicleTime = mdv.getLocTime();
    				}
    			}
    			// Example: a newest update 6 min ago gives 360000 > 300000, and every vehicle is
    			// removed; an empty list leaves MIN_VALUE and nothing happens.
    			if(mostCurrentVehicleTime>Long.MIN_VALUE && 
    					(System.currentTimeMillis()-mostCurrentVehicleTime)>300000l) {
    				removeVehicles();
    			}
    		}
    		if(this.myTimer == null) {
    			this.myTimer = new Timer();
    			// lastTimerRun survives the pause, so a refresh made within the last 15 s makes
    			// the new chain wait out the rest.
    			checkTimer();
    		}
        }
        super.onResume();
	}	
		

	/**
	 * Cancels any scheduled refresh and nulls the timer, so a task already queued on the UI thread
	 * finds it null and does nothing.
	 */
	@Override
	public void onStop() {
		if (myTimer != null) {
			this.myTimer.cancel();
		}
		if (myTimer != null) {
			this.myTimer.purge();

		}
		this.myTimer = null;
		super.onStop();
	}
	
	/**
	 * Saves the camera so a map built later, here or after a restart, opens where the user left
	 * it; skipped when preferences were never opened or no map exists. Refreshing then stops until
	 * onResume makes a new timer.
	 */
	@Override
	public void onPause() {
		Editor edit;
		if (this.mPrefs != null && getMap() != null) {
			edit = this.mPrefs.edit();

			// Save current map position preferences
			edit.putInt(getResources().getString(R.string.prefs_google_map_type),
					getMap().getMapType());
			edit.putString(getResources().getString(R.string.prefs_google_center_lat),
					Double.toString(getMap().getCameraPosition().target.latitude));
			edit.putString(getResources().getString(R.string.prefs_google_center_lon),
					Double.toString(getMap().getCameraPosition().target.longitude));
			edit.putFloat(getResources().getString(R.string.prefs_google_zoom_level),
					getMap().getCameraPosition().zoom);
			edit.putFloat(getResources().getString(R.string.prefs_google_tilt), getMap()
					.getCameraPosition().tilt);
			
			edit.commit();			
		}

		if (myTimer != null) {
			this.myTimer.cancel();

		}
		if (myTimer != null) {
			this.myTimer.purge();

		}
		this.myTimer = null;
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The arrays stored here are read back in onCreate.
		super.onSaveInstanceState(outState);

		outState.putBoolean("saved", true);
		outState.putIntArray("selectedRoutes", this.selectedRoutes);
		outState.putBooleanArray("routeSelections", this.routeSelections);
		outState.putStringArray("routeNames", this.routeNames);
		outState.putStringArray("stopNames", this.stopNames);
	}

	/**
	 * Looks for the tapped marker first among shown stops, where the count of stops passed becomes
	 * the stop offset, and then among vehicles by either of their markers. Returning true for a
	 * match keeps the map from its default marker handling; unmatched markers fall back to it.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {

		GeoLocatedStop myGls = null;
		MapDisplayVehicle myMdv = null;
		
		int offset = 0;
		Iterator<GeoLocatedStop> it = this.myGeoLocatedStops.iterator();
		while(it.hasNext() && myGls==null) {
			GeoLocatedStop gls = it.next();
			if(gls.getMarker().equals(marker)) {
				myGls = gls;
			}
			else {
				offset++;
			}
		}
		if(myGls != null) {
			onStopClicked(offset, myGls);
		}
		else {
			offset = 0;
			Iterator<MapDisplayVehicle> it2 = this.myVehicles.iterator();
			while(it2.hasNext() && myMdv==null) {
				MapDisplayVehicle mdv = it2.next();
				if(mdv.getUpMarker().equals(marker) || mdv.getDownMarker().equals(marker)) {
					myMdv = mdv;
				}
				else {
					offset++;
				}
			}
			if(myMdv != null) {
				onVehicleClicked(offset, myMdv);
			}
		}
		return myGls != null || myMdv !=null;
		
	}
}
