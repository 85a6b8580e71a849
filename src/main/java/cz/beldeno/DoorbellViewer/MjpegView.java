/*
 * Shows a live MJPEG stream from a doorbell on a SurfaceView, drawing each frame with the doorbell
 * name above it. setSource builds a host:port/path address and starts playback, which stops any
 * earlier MjpegViewThread and starts a new one. The worker connects through HTTPConnector, decodes
 * each frame, places it by the chosen SIZE_ mode and posts it, painting a no-image message on
 * failure. Surface callbacks supply the size and readiness flag that the worker reads, and
 * stopping closes an open stream so its onClose listener ends the loop.
 */
package cz.beldeno.DoorbellViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Network.HTTPConnector;
import cz.beldeno.DoorbellViewer.Network.MjpegInputStream;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	public final static int SIZE_BEST_FIT = 4;
	public final static int SIZE_FULLSCREEN = 8;
	public final static int SIZE_STANDARD = 1;

	public final static String URL_PREFIX = "http://";
	public final static String VIDEO_ADDRESS = "/video.mjpg";
	public final static String EVENT_ADDRESS = "/events.txt";

	private MjpegViewThread thread;
	private int dispWidth;
	private int dispHeight;
	private int displayMode;
	/**
	 * Written by surface callbacks on the UI thread and read by the worker on each pass; frames
	 * are drawn only while it is true.
	 */
	private volatile boolean surfaceDone = false;
	public Doorbell showedDoorbell;
	private String ipAddress = "";

	
	public MjpegView(Context context, AttributeSet attrs) 
	{
		super(context, attrs); 
		init();		
	}
	public MjpegView(Context context) 
	{ 
		super(context); 
		init();
	}
	private void init()
	{		
		dispWidth = getWidth();
		dispHeight = getHeight();
	}
	public void startPlayback(int mode) {		
		stopPlayback();
		displayMode = mode;
		// Callbacks are registered only while a dimension is still zero; surfaceChanged then
		// passes the real size to the thread.
		if(dispHeight == 0 || dispWidth == 0)
		{
			getHolder().addCallback(this);
		}
		thread = new MjpegViewThread(getHolder());
		thread.startThread();
	}
	public void stopPlayback() { 
		if (thread != null) 
		{
			thread.stopThread();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		thread.setSurfaceSize(w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) { 
		surfaceDone = false;
		stopPlayback(); 
	}

	public void surfaceCreated(SurfaceHolder holder) { 
		surfaceDone = true; 
	}

	public void setSource(Doorbell doorbell, int mode){
		showedDoorbell = doorbell;
		if (doorbell.mjpegUrl != null)
		{
			// Inserts the port after the text before the first slash, so "host/cam" with port 8080
			// becomes "host:8080/cam"; with no slash the result is "host:8080", which then gets
			// VIDEO_ADDRESS appended.
			ipAddress = showedDoorbell.mjpegUrl.replaceFirst("^[^/]*", "$0:" + showedDoorbell.port);
			if (!ipAddress.contains("/")) {
				ipAddress += VIDEO_ADDRESS;
			}
		}
		startPlayback(mode);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	private String getString(int stringRes) {
		return getContext().getString(stringRes);		
	}
	public class MjpegViewThread extends Thread implements MjpegInputStream.OnClosedListener{
		private SurfaceHolder mSurfaceHolder;
		private boolean end;
		private MjpegInputStream mIn;
		private Bitmap bm;
		private volatile MjpegViewThread runner;
		private HTTPConnector connector;   
		public MjpegViewThread(SurfaceHolder surfaceHolder)
		{ 
			super();
			mSurfaceHolder = surfaceHolder;
			connector = new HTTPConnector();
		}
		/**
		 * Returns null when displayMode matches none of the three SIZE_ constants. Example for
		 * SIZE_BEST_FIT with a 640x480 frame on a 1920x1080 surface: the aspect is 1.333, so
		 * height becomes 1440, which exceeds 1080. Height is then fitted to 1080 and width to
		 * 1440, centered at Rect(240, 0, 1680, 1080).
		 */
		private Rect destRect(int bmw,int bmh) {
			Rect toRet = null;
			if(displayMode == MjpegView.SIZE_STANDARD) {
				int tempx;
				int tempy;
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				toRet = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			else if (displayMode == MjpegView.SIZE_BEST_FIT) {
				float bmasp = (float) bmw / bmh;
				bmw = dispWidth;
				bmh = (int) (dispWidth / bmasp);
				if (bmh > dispHeight) {
					bmh = dispHeight;
					bmw = (int) (dispHeight * bmasp);				
				}
				int tempx;
				int tempy;
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				toRet = new Rect(tempx,tempy,bmw + tempx,bmh + tempy);
			}
			else if (displayMode == MjpegView.SIZE_FULLSCREEN) { 
				toRet = new Rect(0, 0, dispWidth, dispHeight); 
			}
			return toRet;
		}
		public void setSurfaceSize(int width, int height) {
			synchronized(mSurfaceHolder) {
				dispWidth = width;
				dispHeight = height;
			}
		}
	    public synchronized void startThread()
		{			
		    // runner guards against a second start, since Thread.start throws if it is called
		    // twice on the same thread.
		    end = false;
		    if(runner == null) {
		    	runner = this;
		    	start();			
		    }
		}
	    public synchronized void stopThread() {
	    	
	    	// With a stream open, closing it lets onClose see end and clear runner; without one,
	    	// clearing runner ends the run loop at its next check.
	    	end = true;
	    	if (runner != null) {
	    		if (mIn != null) {
	    			mIn.close();		    		
	    		} else {
	    			runner = null;
	    		}
	    	}
		}
	    public void run() {
			int width;
			int height;
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			Rect destRect;
	    	Canvas c = null;
	    	Paint p = new Paint();
	    	// Text sizes are scaled by screen density: at density 2 the label is 28 pixels high
	    	// and drawn 40 pixels from the top.
	    	float scale = MjpegView.this.getContext().getResources().getDisplayMetrics().density;
			p.setTextAlign(Paint.Align.CENTER);
			p.setColor(Color.WHITE);
			p.setTextSize(14f * scale);
			p.setAntiAlias(true);
			boolean error = false;
		    while (Thread.currentThread() == runner) {
		    	if(MjpegView.this.surfaceDone) try {
	    			// connects before taking the canvas and the holder lock, which the UI thread needs;
	    			// a failed connect leaves mIn null, which fails the frame below
	    			if (mIn == null) try {
	    				mIn = new MjpegInputStream(connector.read(URL_PREFIX + ipAddress, showedDoorbell.username, 
	    						showedDoorbell.password), this);
	    			} catch (Exception e) {
	    			}
	    			c = mSurfaceHolder.lockCanvas();
	    			// Holding the holder lock while decoding keeps setSurfaceSize from changing
	    			// the dimensions mid-frame.
	    			synchronized (mSurfaceHolder) {
	    				try {
	    					bm = BitmapFactory.decodeStream(mIn.readMjpegFrame());
	    					if (bm != null) {
	    						width = bm.getWidth();
	    						height = bm.getHeight();
	    					} else {
	    						// A null decode result takes the same no-image path as a failed
	    						// read or a missing stream.
	    						throw new Exception();
	    					}
	    					if (!end) {
	    						destRect = destRect(width,height);
	    						c.drawColor(Color.BLACK);
	    						c.drawBitmap(bm, null, destRect, p);
								c.drawText(showedDoorbell.name, c.getWidth() / 2, 20f * scale, p);
	    					}
	    					error = false;
	    				} catch (Exception e) {
	    					if (c == null) {
	    						// If no canvas could be locked, the thread exits without calling
	    						// handleError.
	    						return;
	    					}
	    					c.drawColor(Color.BLACK);
	    					c.drawText(getString(R.string.noImage), c.getWidth() / 2, c.getHeight() / 2, p);
	    					error = true;
	    				}
	    			}
	    		} finally { 
	    			if (c != null) {
	    				try {
	    					mSurfaceHolder.unlockCanvasAndPost(c);
	    				} catch(Exception e) {
	    					
	    				}
	    			}
	    			// Each decoded bitmap is recycled once its frame is posted, freeing its pixel
	    			// memory before the next decode.
	    			if (bm != null) {
	    				bm.recycle();
	    			}
	    		}
		    	if (error) {
		    		handleError();
		    	}
		    }    
		}
	    // Closing the stream triggers onClose(), which reconnects; without a stream, wait before retrying
	    private void handleError()
	    {
	    	try {
	    		if (mIn != null) {
	    			mIn.close();
	    		} else {
	    			sleep(2000);
	    		}		    							
			} catch (NullPointerException e) {
				if (end) {
	    			Thread moribund = runner;
					runner = null;
					if (moribund != null) {
						moribund.interrupt();
					}
				}
			} catch (InterruptedException  d) {
				
			}
	    }
		/**
		 * While not ending, waits 200 ms and creates a fresh HTTPConnector, and clearing mIn makes
		 * the next pass reconnect. When ending, it clears runner and interrupts the thread so run
		 * stops.
		 */
		@Override
		public void onClose() {
			connector.shutDown();
			if (!end) {
				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				connector = new HTTPConnector();
			} else {
				Thread moribund = runner;
				runner = null;
				moribund.interrupt();
			}
			mIn = null;
		}		
	
	}
	
}
