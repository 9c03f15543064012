/*
 * Base for loaders whose results are typed as Object: it keeps one stored error, and its checks
 * sort that error into fatal (JSONException) or authorization (HTTPForbiddenAccessException)
 * failures.
 */
package dorlaren.android.sanctuarypark.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import org.json.JSONException;

import dorlaren.android.sanctuarypark.remote.HTTPForbiddenAccessException;

public abstract class ExceptionHandlingAsyncLoader extends AsyncTaskLoader<Object> {

    private Throwable error = null;
	
	public ExceptionHandlingAsyncLoader(Context context) {
		super(context);
	}
	
    /**
     * Returns false while no error is stored; other exception types count as neither kind.
     */
    public boolean hasFatalException(){
    	return error != null && error instanceof JSONException;
    }
    public boolean hasAuthorizationException(){
    	return error != null && error instanceof HTTPForbiddenAccessException;
    }
    
    public Throwable getError(){
    	return error;
    }
    
    public void setError(Throwable error){
    	this.error = error;
    }

}
