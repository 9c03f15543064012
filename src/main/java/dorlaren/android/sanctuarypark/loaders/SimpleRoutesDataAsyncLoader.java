package dorlaren.android.sanctuarypark.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.sanctuarypark.data.ScheduleData;
import dorlaren.android.sanctuarypark.remote.HTTPForbiddenAccessException;
import dorlaren.android.sanctuarypark.shared.SimpleRoute;

/**
 * Loads the SimpleRoute array for a user, company location and client on a worker thread, keeping
 * the last result for redelivery on restart.
 */
public class SimpleRoutesDataAsyncLoader extends ExceptionHandlingAsyncLoader {
    private SimpleRoute[] mSimpleRoutes;
    private Throwable error = null;
    private long startTime;
    private String tdsUser;
    private Long companyLocationId;
    private Long clientId;
    
	public SimpleRoutesDataAsyncLoader(Context context, String tdsUser, Long companyLocationId, Long clientId) {
		super(context);
		this.tdsUser = tdsUser;
		this.companyLocationId = companyLocationId;
		this.clientId = clientId;
	}
	
	/****************************************************/
    /** (1) A task that performs the asynchronous load **/
    /****************************************************/            

	@Override
	public SimpleRoute[] loadInBackground(){
		// The start time is taken before the remote call, so it marks when the load began.
		startTime = new Date().getTime();
		SimpleRoute[] simpleRoutes = null;
		try {
			// Any exception is kept in error and the result stays null. A successful load clears
			// an earlier error.
			simpleRoutes = ScheduleData.getSimpleRoutes(tdsUser, companyLocationId, clientId);
			error = null;
		} catch (Exception e){
			error = e;
		}
		return simpleRoutes;
	}
	
	 /********************************************************/
    /** (2) Deliver the results to the registered listener **/
    /********************************************************/            
	
	@Override
	public void deliverResult(Object simpleRoutes) {
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
			onReleaseResources(simpleRoutes);
			return;
		}
		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		SimpleRoute[] oldSimpleRoutes = mSimpleRoutes;
		// A failed load stores null here, so the next onStartLoading forces a new load.
		mSimpleRoutes = (SimpleRoute[]) simpleRoutes;
		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(simpleRoutes);
		}
		// Invalidate the old data as we don't need it any more.
		if (oldSimpleRoutes != null && oldSimpleRoutes != simpleRoutes) {
			// Released only when a different array replaced it, so redelivering the cached array
			// never releases it.
			onReleaseResources(oldSimpleRoutes);
		}
	}	

	/*********************************************************/
    /** (3) Implement the Loaders state-dependent behavior **/
    /*********************************************************/            

	@Override
	protected void onStartLoading() {
		if (mSimpleRoutes != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(mSimpleRoutes);
		}
		// Cached data is delivered first, then a reload runs if the content changed or nothing is
		// cached.
		if (takeContentChanged() || mSimpleRoutes == null) {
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

		// At this point we can release the resources associated with 'mSimpleRoutes'.
		if (mSimpleRoutes != null) {
			onReleaseResources(mSimpleRoutes);
			mSimpleRoutes = null;
		}
	}
	
	@Override
	public void onCanceled(Object simpleRoutes) {
		// Attempt to cancel the current asynchronous load.
		super.onCanceled(simpleRoutes);
		// The load has been canceled, so we should release the resources
		// associated with the canceled data.
		onReleaseResources(simpleRoutes);
	}
	
	protected void onReleaseResources(Object simpleRoutes) {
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
