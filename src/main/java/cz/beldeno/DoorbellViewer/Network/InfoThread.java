/*
 * Keeps a connection open to a doorbell's events.txt feed, reads it line by line and turns the
 * lines into InfoListener callbacks. startThread starts the loop, and stopThread ends it by
 * clearing the shared runner field, interrupting the thread and shutting down the connector, which
 * ends a blocked read. parseValue checks each line for device info. Each line is also compared
 * with the previous one: when the previous line names an output or call event, the current line is
 * decoded as that event's payload. When the stream ends or fails, the thread waits five seconds
 * and reconnects, but a ClientProtocolException stops it.
 */
package cz.beldeno.DoorbellViewer.Network;

import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Common.InfoListener;
import cz.beldeno.DoorbellViewer.Common.InfoListener.CallState;
import cz.beldeno.DoorbellViewer.Common.InfoListener.OutputType;
import cz.beldeno.DoorbellViewer.Common.InfoListener.SipMode;
import cz.beldeno.DoorbellViewer.Common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.client.ClientProtocolException;

public class InfoThread extends Thread
{
	public static final String eventSuffix ="/events.txt";
	
	private InfoListener listener;
	private BufferedReader br = null;
 	
	private Doorbell mDoorbell = null;
	/**
	 * run loops only while this equals the current thread, so setting it to null is the stop
	 * signal. It is volatile so that the reading thread sees the change made by the stopping
	 * thread.
	 */
	private volatile InfoThread runner;
	
    private HTTPConnector  connector;

	enum MessageType 
	{
		releay, sensor
	}
	
	public InfoThread(InfoListener infoListener, Doorbell doorbellData)
	{
		super();
		mDoorbell = doorbellData;
		listener = infoListener;
	}
	
    public synchronized void startThread() 
    {
		// A second call while the thread is running does nothing, because runner is already set.
		if (runner == null) 
		{
			runner = this;
			start();
		} 
    }

    public synchronized void stopThread() 
    {
		if (runner != null) 
		{
			Thread moribund = runner;
			runner = null;
			
			// Interrupting ends a five-second sleep early. Shutting down the connector makes a
			// pending readLine fail, and run then sees runner as null and does not report an
			// error.
			moribund.interrupt();
			
			if(connector != null)
				connector.shutDown();
			
			connector = null;
			br = null;
		}
    }
	
	public void run()
    {
		while (Thread.currentThread() == runner) 
		{
			connector = new HTTPConnector();
			String url = "http://"+mDoorbell.mjpegUrl +":"+mDoorbell.port + eventSuffix;
			// This is reset for each connection, so a payload line is never paired with a line
			// read on an earlier connection.
			String lastValue = "";
			
			try 
			{	   
    		    br = new BufferedReader(new InputStreamReader(connector.readInfo(url, mDoorbell.username, mDoorbell.password)));
    		    String read;
    			while ((read = br.readLine()) != null)
    			{
    				if(read.contains("401 Unauthorized"))
    				{
    					// The 401 line is still passed to the parsers below after the error is
    					// reported.
    					listener.onError(null);
    				}
    				
	  				parseValue(read);
	  				notifyOutputStateChanged(read, lastValue);
	  				notifyCallStateChanged(read, lastValue);
	  				
	  				lastValue = read;
    	        }
    			
    			if(br != null)
    			br.close();
    			
    			br = null;
    			// the device closed the stream, e.g. after "401 Unauthorized": wait before reconnecting
				try 
				{
					sleep(5000);
				} 
				catch (InterruptedException e) 
				{
				}
    		}
    		catch (ClientProtocolException e) 
    		{
    			Logger.logEvent("InfoThread has failed on:" + e.getLocalizedMessage());
    			// This clears runner, so the outer loop exits after the finally block instead of
    			// reconnecting.
    			stopThread();
    			listener.onError(e);
            } 
    		catch (Exception e) 
    		{
    			br = null;
    			
				try 
				{
					// This pause keeps a failing device from being polled in a tight loop before
					// the outer while reconnects.
					sleep(5000);
				} 
				catch (InterruptedException e1) 
				{
				}
				// a stop shuts the connector down, which is no error
				if (Thread.currentThread() == runner)
					listener.onError(e);
    		} 
			finally 
			{
    		    try 
    		    {
	    		    // The reader is closed here when an exception skipped the close in the try
	    		    // block.
	    		    if (br != null) 
	    		    {
    		        	br.close();
    		        }
			    } 
    		    catch (IOException e) 
    		    {
				}
    		    br = null;
    		}
		}
    }
	
	/**
	 * Only lines that directly follow an event line are decoded. For example, a payload of
	 * CALL="A" is cut to A between its first and last quote and reported as accepted. A line
	 * without InfoListener.call is reported as noCall.
	 */
	private void notifyCallStateChanged(String value, String lastValue) 
	{
		// the line following EVENT="CALL" carries the call state as CALL="<state>"
		if(lastValue.contains(InfoListener.callState) && value != null)
		{
			CallState callState = CallState.noCall;
			if (value.contains(InfoListener.call))
			{
				callState = getCallState(value.substring(value.indexOf("\"")+1, value.lastIndexOf("\"")));
			}
			
			listener.onCallStateReceived(callState, null);
		}
	}

	private CallState getCallState(String state) 
	{
		return state.equals("") ? CallState.noCall : (state.equals("I") ? CallState.incoming : (state.equals("A") ? CallState.accepted : CallState.outgoing));
	}

	private void notifyOutputStateChanged(String value, String lastValue)
	{
		// The payload is the quoted part when the line contains InfoListener.message, and
		// otherwise the whole line. For example, 1S1 gives the first output, relay type, state on.
		// 2x0 gives the second output, sensor type, state off.
		if(lastValue.contains(InfoListener.ouputState) && value != null)
		{
			if (value.contains(InfoListener.message))
			{
				value = value.substring(value.indexOf("\"")+1, value.lastIndexOf("\""));
			}
			
	        // Only an S in the second position means relay. Any other character is treated as a
	        // sensor.
	        MessageType messageType = value.charAt(1) == 'S' ? MessageType.releay : MessageType.sensor;
	        OutputType outputType;
	        switch(value.charAt(0))
	        {
	            case '1':
	            	outputType = OutputType.first;
	                break;
	            case '2':
	            	outputType = OutputType.second;
	                break;
	            default:
	                // If the first character is neither 1 nor 2, the line is ignored without a
	                // callback. A payload shorter than three characters throws, and run handles
	                // that like a lost connection.
	                return;
	        }
	        boolean state = value.charAt(2) != '0';
	        switch(messageType)
	        {
	            case releay:
	            	listener.onOutputStateChanged(outputType, state);
	                break;
	            case sensor:
	            	listener.onSensorStateChanged(outputType, state);
	                break;
	        }
        }
	}

	/**
	 * Keys are checked in this order and only the first match is acted on, so a line containing
	 * more than one key is handled by the earliest check.
	 */
	private void parseValue(String read) 
	{
		if(read.contains(InfoListener.netHostname))
		{
			listener.onNetHostnameReceived(splitValue(read));
		}
		else if(read.contains(InfoListener.sipAccountName))
		{
			listener.onSipAccountNameReceived(splitValue(read));
			
		}
		else if(read.contains(InfoListener.sipMode))
		{
			// Only P means peer-to-peer. Any other value, including an empty one, is treated as
			// server mode.
			SipMode mode = splitValue(read).equals("P") ? SipMode.peerToPeer : SipMode.sipServer;
			listener.onSipModeReceived(mode);
		}
		else if(read.contains(InfoListener.swVersion))
		{
			listener.onSwVersionReceived(splitValue(read));
		}
		else if(read.contains(InfoListener.version))
		{
			listener.onVersionReceived(splitValue(read));
		} 
		else if(read.contains(InfoListener.vidCamera))
		{
			boolean hasCamera = splitValue(read).equals("1");
			listener.onVidCameraReceived(hasCamera);
		}
	}
	
	/**
	 * Returns the text between the first and last double quote, so NAME="front" gives front. A
	 * line with fewer than two quotes makes substring throw.
	 */
	private String splitValue(String read)
	{	
		return read.substring(read.indexOf("\"")+1, read.lastIndexOf("\""));
	}

}
