package dorlaren.android.sanctuarypark.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.sanctuarypark.data.ScheduleData;
import dorlaren.android.sanctuarypark.remote.HTTPForbiddenAccessException;
import dorlaren.android.sanctuarypark.shared.VehicleOnRoute;

/**
 * Loads the VehicleOnRoute array for the selected routes on a worker thread, keeping the last
 * result for redelivery on restart. The vehicle timer forces a new load every poll.
 */
public class VehiclePositionAsyncLoader extends ExceptionHandlingAsyncLoader {
    private VehicleOnRoute[] mVehicles;
    private Throwable error = null;
    private long startTime;
    private int[] selectedRoutes;
    private String tdsUser;
    private Long companyLocationId;
    
	public VehiclePositionAsyncLoader(Context context, int[] selectedRoutes, String tdsUser, Long companyLocationId) {
		super(context);
		this.selectedRoutes = selectedRoutes;
		this.tdsUser = tdsUser;
		this.companyLocationId = companyLocationId;
	}
	
	/****************************************************/
    /** (1) A task that performs the asynchronous load **/
    /****************************************************/            

	@Override
	public VehicleOnRoute[] loadInBackground(){
		// The start time is taken before the remote call, so it marks when the load began.
		startTime = new Date().getTime();
		VehicleOnRoute[] vehicles = null;
		try {
			// Any exception is kept in error and the result stays null. A successful load clears
			// an earlier error.
			vehicles = ScheduleData.getVehicleRoutes(selectedRoutes, tdsUser, companyLocationId);
			error = null;
		} catch (Exception e){
			error = e;
		}
		return vehicles;
	}
	
	 /********************************************************/
    /** (2) Deliver the results to the registered listener **/
    /********************************************************/            
	
	@Override
	public void deliverResult(Object vehicles) {
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
			onReleaseResources(vehicles);
			return;
		}
		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		VehicleOnRoute[] oldVehicles = mVehicles;
		// A failed load stores null here, so the next onStartLoading forces a new load.
		mVehicles = (VehicleOnRoute[]) vehicles;
		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(vehicles);
		}
		// Invalidate the old data as we don't need it any more.
		if (oldVehicles != null && oldVehicles != vehicles) {
			// Released only when a different array replaced it, so redelivering the cached array
			// never releases it.
			onReleaseResources(oldVehicles);
		}
	}	

	/*********************************************************/
    /** (3) Implement the Loaders state-dependent behavior **/
    /*********************************************************/            

	@Override
	protected void onStartLoading() {
		if (mVehicles != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(mVehicles);
		}
		// Cached data is delivered first, then a reload runs if the content changed or nothing is
		// cached.
		if (takeContentChanged() || mVehicles == null) {
			// When the observer detects a manually triggered onContentChanged(),
			// &it calls forceLoad.
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() {
		// The Loader is being stopped, so we should attempt to cancel the
		// current load (if there is one).
		cancelLoad();
		// Note that we leave the observer as is. Loaders in a stopped state
		// should still monitor the data source for changes so that the Loader
		// will know to force a new load if it is ever started again.
	}
	
	@Override
	protected void onReset() {
		// Ensure the loader has been stopped.
		onStopLoading();

		// At this point we can release the resources associated with 'mVehicles'.
		if (mVehicles != null) {
			onReleaseResources(mVehicles);
			mVehicles = null;
		}
	}
	
	@Override
	public void onCanceled(Object vehicles) {
		// Attempt to cancel the current asynchronous load.
		super.onCanceled(vehicles);
		// The load has been canceled, so we should release the resources
		// associated with the canceled data.
		onReleaseResources(vehicles);
	}
	
	protected void onReleaseResources(Object vehicles) {
		// For a simple array, there is nothing to do. For something like a Cursor, we
		// would close it in this method. All resources associated with the Loader
		// should be released here.
	}
	
	/***********************/
    /** (5) Other methods **/
    /***********************/            
    
    public boolean hasFatalException(){
    	// Only a JSONException counts as fatal; any other stored error returns false.
    	return error != null && error instanceof JSONException;
    }
    public boolean hasAuthorizationException(){
    	// Only an HTTPForbiddenAccessException counts as an authorization failure.
    	return error != null && error instanceof HTTPForbiddenAccessException;
    }
    
    public Throwable getError(){
    	return error;
    }
    
    public void setError(Throwable error){
    	this.error = error;
    }

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

}
