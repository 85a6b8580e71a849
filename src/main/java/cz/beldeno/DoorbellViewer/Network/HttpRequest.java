package cz.beldeno.DoorbellViewer.Network;

import android.os.AsyncTask;

public class HttpRequest  extends AsyncTask<String, Void, Boolean>
{
	
	@Override
	protected Boolean doInBackground(String... params)
	{
	    HTTPConnector post = new HTTPConnector();
	    try
	    {
	        post.read(params[0],params[1],params[2]);
	        post.shutDown();
	        return true;
	    } 
	    catch (Exception e)
	    {
	    e.printStackTrace();
	    }
  	    return false;
	}
}
