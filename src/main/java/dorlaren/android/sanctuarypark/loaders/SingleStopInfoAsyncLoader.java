package dorlaren.android.sanctuarypark.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.sanctuarypark.data.ScheduleData;
import dorlaren.android.sanctuarypark.remote.HTTPForbiddenAccessException;
import dorlaren.android.sanctuarypark.shared.FormattedStopSchedule;

/**
 * Loads the schedules of one stop on one route on a worker thread, keeping the last result for
 * redelivery on restart. The direction and the three offsets travel with the load so the host can
 * find the entry the schedule belongs to.
 */
public class SingleStopInfoAsyncLoader extends ExceptionHandlingAsyncLoader {
    private FormattedStopSchedule[] mStopSchedules;
    private Throwable error = null;
    private long startTime;
    private Integer routeId;
    private Long stopId;
    private String direction;
    private int stopOffset;
    private int routeOffset;
    private int glnsOffset;
    private String tdsUser;
    private Long companyLocationId;
    
	public SingleStopInfoAsyncLoader(Context context, Integer routeId, Long stopId, String direction, int stopOffset,
			int routeOffset, int glnsOffset, String tdsUser, Long companyLocationId) {
		super(context);
		this.routeId = routeId;
		this.stopId = stopId;
		this.direction = direction;
		this.stopOffset = stopOffset;
		this.routeOffset = routeOffset;
		this.glnsOffset = glnsOffset;
		this.tdsUser = tdsUser;
		this.companyLocationId = companyLocationId;
	}
	
	/****************************************************/
    /** (1) A task that performs the asynchronous load **/
    /****************************************************/            

	@Override
	public FormattedStopSchedule[] loadInBackground(){
		// The start time is taken before the remote call, so it marks when the load began.
		startTime = new Date().getTime();
		FormattedStopSchedule[] stopSchedules = null;
		try {
			// Any exception is kept in error and the result stays null. A successful load clears
			// an earlier error.
			stopSchedules = ScheduleData.getFormattedStopInfoForSingleStop(routeId, stopId, tdsUser, companyLocationId);
			error = null;
		} catch (Exception e){
			error = e;
		}
		return stopSchedules;
	}
	
	 /********************************************************/
    /** (2) Deliver the results to the registered listener **/
    /********************************************************/            
	
	@Override
	public void deliverResult(Object stopSchedules) {
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
			onReleaseResources(stopSchedules);
			return;
		}
		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		FormattedStopSchedule[] oldStopSchedules = mStopSchedules;
		// A failed load stores null here, so the next onStartLoading forces a new load.
		mStopSchedules = (FormattedStopSchedule[]) stopSchedules;
		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(stopSchedules);
		}
		// Invalidate the old data as we don't need it any more.
		if (oldStopSchedules != null && oldStopSchedules != stopSchedules) {
			// Released only when a different array replaced it, so redelivering the cached array
			// never releases it.
			onReleaseResources(oldStopSchedules);
		}
	}	

	/*********************************************************/
    /** (3) Implement the Loaders state-dependent behavior **/
    /*********************************************************/            

	@Override
	protected void onStartLoading() {
		if (mStopSchedules != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(mStopSchedules);
		}
		// Cached data is delivered first, then a reload runs if the content changed or nothing is
		// cached.
		if (takeContentChanged() || mStopSchedules == null) {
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

		// At this point we can release the resources associated with 'mStopSchedules'.
		if (mStopSchedules != null) {
			onReleaseResources(mStopSchedules);
			mStopSchedules = null;
		}
	}
	
	@Override
	public void onCanceled(Object stopSchedules) {
		// Attempt to cancel the current asynchronous load.
		super.onCanceled(stopSchedules);
		// The load has been canceled, so we should release the resources
		// associated with the canceled data.
		onReleaseResources(stopSchedules);
	}
	
	protected void onReleaseResources(Object stopSchedules) {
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

	public Integer getRouteId() {
		return routeId;
	}

	public Long getStopId() {
		return stopId;
	}

	public String getDirection() {
		return direction;
	}

	public int getStopOffset() {
		return stopOffset;
	}

	public int getRouteOffset() {
		return routeOffset;
	}

	public int getGlnsOffset() {
		return glnsOffset;
	}

}
