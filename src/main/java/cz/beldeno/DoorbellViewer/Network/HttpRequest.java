/*
 * Runs one HTTP request on a background thread by passing the first three string parameters to
 * HTTPConnector.read, and yields true only if that call and the shutdown finish without throwing.
 */
package cz.beldeno.DoorbellViewer.Network;

import android.os.AsyncTask;

public class HttpRequest  extends AsyncTask<String, Void, Boolean>
{
	
	@Override
	protected Boolean doInBackground(String... params)
	{
	    HTTPConnector connector = new HTTPConnector();
	    try
	    {
	        connector.read(params[0],params[1],params[2]);
	        connector.shutDown();
	        return true;
	    } 
	    catch (Exception e)
	    {
	    // Any exception, including one from fewer than three parameters, is only printed, and the
	    // task yields false.
	    e.printStackTrace();
	    }
  	    return false;
	}
}
