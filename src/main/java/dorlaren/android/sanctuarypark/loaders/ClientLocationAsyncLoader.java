package dorlaren.android.sanctuarypark.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.sanctuarypark.data.ScheduleData;
import dorlaren.android.sanctuarypark.remote.HTTPForbiddenAccessException;
import dorlaren.android.sanctuarypark.shared.ClientLocation;

/**
 * Loads one ClientLocation for the given client name, company and user on a worker thread. It
 * keeps the last result so it can hand it back on restart.
 */
public class ClientLocationAsyncLoader extends ExceptionHandlingAsyncLoader {
	private ClientLocation mClientLocation;
    private Throwable error = null;
    private long startTime;
    private String clientName;
    private Long companyLocationId;
    private String tdsUser;
    
	public ClientLocationAsyncLoader(Context context, String clientName, Long companyLocationId, String tdsUser) {
		super(context);
		this.clientName = clientName;
		this.companyLocationId = companyLocationId;
		this.tdsUser = tdsUser;
	}
	
	/****************************************************/
    /** (1) A task that performs the asynchronous load **/
    /****************************************************/            

	@Override
	public ClientLocation loadInBackground(){
		// The start time is taken before the remote call, so it marks when the load began.
		startTime = new Date().getTime();
		ClientLocation clientLocation = null;
		try {
			// Any exception is kept in error and the result stays null. A successful load clears
			// the error from a previous attempt.
			clientLocation = ScheduleData.validateClient(clientName, companyLocationId, tdsUser);
			error = null;
		} catch (Exception e){
			error = e;
		}
		return clientLocation;
	}
	
	 /********************************************************/
    /** (2) Deliver the results to the registered listener **/
    /********************************************************/            
	
	@Override
	public void deliverResult(Object clientLocation) {
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
			onReleaseResources(clientLocation);
			return;
		}
		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		ClientLocation oldClientLocation = mClientLocation;
		// A failed load stores null here, so the next onStartLoading forces a new load instead of
		// reusing it.
		mClientLocation = (ClientLocation) clientLocation;
		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(clientLocation);
		}
		// Invalidate the old data as we don't need it any more.
		if (oldClientLocation != null && oldClientLocation != clientLocation) {
			// Released only when a different object replaced it, so redelivering the cached object
			// never releases it.
			onReleaseResources(oldClientLocation);
		}
	}	

	/*********************************************************/
    /** (3) Implement the Loaders state-dependent behavior **/
    /*********************************************************/            

	@Override
	protected void onStartLoading() {
		if (mClientLocation != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(mClientLocation);
		}
		// Cached data is delivered first, then a reload runs if the content changed or nothing is
		// cached.
		if (takeContentChanged() || mClientLocation == null) {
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

		// At this point we can release the resources associated with 'mClientLocation'.
		if (mClientLocation != null) {
			onReleaseResources(mClientLocation);
			mClientLocation = null;
		}
	}
	
	@Override
	public void onCanceled(Object clientLocation) {
		// Attempt to cancel the current asynchronous load.
		super.onCanceled(clientLocation);
		// The load has been canceled, so we should release the resources
		// associated with the canceled data.
		onReleaseResources(clientLocation);
	}
	
	protected void onReleaseResources(Object clientLocation) {
		// For this data there is nothing to do. For something like a Cursor, we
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

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

}
