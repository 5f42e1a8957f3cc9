/*
 * Shows a live camera preview and feeds selected preview frames to the Scan plate recognizer, then
 * marks the found region on screen and hands a bitmap plus the read number to a listener. setInit
 * copies recognition weight files from assets to external storage; onViewCameraStart builds the
 * surface and overlay views; surfaceCreated installs the frame callback, and surfaceChanged
 * configures the camera and starts the preview. While searchFlag is on, a frame is cloned into
 * static CommonVar fields and reqOCR is posted; the ScanIft callback onEvent then posts doEvent,
 * which reads the result from CommonVar. The cameraParameters in-progress flag lets only one frame
 * be in flight at a time. A separate pinch tracker turns two-finger moves into grow or shrink
 * callbacks.
 */
package com.evrerex.license.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrerex.license.conf.CameraParameters;
import com.evrerex.license.conf.CommonVar;
import com.evrerex.license.view.listener.CarNumberOnDataListener;
import com.evrerex.license.view.listener.OnTouchViewListener;
import com.evrerex.licenseplate.scan.Scan;
import com.evrerex.licenseplate.scan.ScanIft;
import com.evrerex.util.CustomLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements ScanIft so the recognizer can call back through onEvent; the camera lives in
 * cameraParameters, which release replaces with null.
 */
public class CarNumberPlateSearchView extends FrameLayout implements 
	ScanIft { 

	final int MIN_FRAME_WIDTH = 200;
	final int MIN_FRAME_HEIGHT = 800;
	
	final int MAX_FRAME_WIDTH = 400;
	final int MAX_FRAME_HEIGHT = 300;
	
	final int MIN_PREVIEW_PIXELS = 640 * 600; 
	final int MAX_PREVIEW_PIXELS = 1024 * 768; 
	
	/**
	 * On-screen size used to scale the recognized rectangle from preview-frame pixels to view
	 * pixels in setCheckedView.
	 */
	private int viewWidth, viewHeight;
    private CarNumberPlateSurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder;            
	private CameraParameters cameraParameters;
	
	/**
	 * Set true by onViewCameraStart and cleared by both setInit overloads and by release, so
	 * teardown happens once per start.
	 */
	private boolean exitFlag;
	/**
	 * While false, every preview frame is ignored and nothing is sent for recognition.
	 */
	private boolean searchFlag;
	private CarNumberOnDataListener carNumberDataListener;
	
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Pinch state; only ZOOM makes ACTION_MOVE call the listener.
	 */
	private int mode = NONE;
	
	// Remember some things for zooming
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing captured at second-finger down; every later move compares against this value,
	 * not the previous move, so the direction is relative to where the pinch began.
	 */
	private float oldDist = 1f;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that first loads the class;
	 * reqOCR, doEvent and the hide timer all run there.
	 */
	private static Handler mHandler = new Handler();
    private ImageView focus;
    
    private LinearLayout checkedLayer;
    private ImageView checkedView;
    /**
     * Drawable for the highlight box; 0 means setCheckedView draws nothing.
     */
    private int resCheckView;
    /**
     * Extra pixels added to the highlight size, with half taken off each margin so the box grows
     * evenly around the plate.
     */
    private int checkedViewPadding;
    /**
     * True once a hide of the highlight has been scheduled; it stops later failed frames from
     * rescheduling the 2.5 s timer until a new hit clears it.
     */
    private boolean checkViewVisibleFlag;
	public CarNumberPlateSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CarNumberPlateSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CarNumberPlateSearchView(Context context) {
		super(context);
	}
        
	/**
	 *  Initializes the view size, copies the recognition data files and opens the scanner.
	 */	
	public void setInit(int iwidth, int iheight) { 
		viewWidth = iwidth;
        viewHeight = iheight;
        checkedViewPadding = 20;
        
        CustomLog.L("CarNumberPlateSearchActivity", "CarNumberPlateView------ setInit ------");
        
        // A fresh CameraParameters is made on every init.
        cameraParameters = new CameraParameters();  
        ((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        try {
			// All copies share one try, so an IOException on one file skips the files after it;
			// each target is overwritten in the external storage root.
			Copy2ScanFile("asc_g.wgt");
	        Copy2ScanFile("asc_w.wgt");
	        Copy2ScanFile("asc_y.wgt");
	        Copy2ScanFile("kor_g1.wgt");
	        Copy2ScanFile("kor_g2.wgt");
	        Copy2ScanFile("kor_w1.wgt");
	        Copy2ScanFile("kor_w2.wgt");
	        Copy2ScanFile("kor_y1.wgt"); 
        } catch (IOException e) {
			e.printStackTrace();
		}
        
		// This overload opens the scanner right away; the no-argument overload leaves that to
		// onViewCameraStart.
		Scan.PACERECLPOpens();
		
		exitFlag = false;
		resCheckView = 0;
	}
	
	/**
	 *  Initializes the view from the screen size and copies the recognition data files.
	 */	
	public void setInit() { 
		
		// Resetting the success index keeps a stale result from being reported by the first
		// doEvent; search stays off until setSearchFlag(true).
		CommonVar.successResultIndex = 0;
		searchFlag = false;
		checkViewVisibleFlag = false;
		// Element 0 is taken as width and element 1 as height.
		double[] widthAndHeight = CommonVar.getScreenSize(getContext());
		
		viewWidth = (int)widthAndHeight[0];
        viewHeight = (int)widthAndHeight[1];
        checkedViewPadding = 20;
        
        CustomLog.L("CarNumberPlateSearchActivity", "CarNumberPlateView------ setInit ------");
        
        cameraParameters = new CameraParameters();  
        ((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        try {
			Copy2ScanFile("asc_g.wgt");
	        Copy2ScanFile("asc_w.wgt");
	        Copy2ScanFile("asc_y.wgt");
	        Copy2ScanFile("kor_g1.wgt");
	        Copy2ScanFile("kor_g2.wgt");
	        Copy2ScanFile("kor_w1.wgt");
	        Copy2ScanFile("kor_w2.wgt");
	        Copy2ScanFile("kor_y1.wgt"); 
        } catch (IOException e) {
			e.printStackTrace();
		}
		
		exitFlag = false;
		
		resCheckView = 0;
	}
	
	/**
	 * Rebuilds the children in a fixed z-order: preview surface at the bottom, then the focus
	 * overlay, then the highlight layer.
	 */
	public void onViewCameraStart() {
		Scan.PACERECLPOpens();
		
		if(this.getChildCount() > 0) {
			// The surface and overlays are reused across restarts, so they are detached first;
			// adding a view that still has a parent throws IllegalStateException.
			this.removeAllViews();
		}
		
        if (cameraParameters==null) 
        	cameraParameters = new CameraParameters();
     
        
        // The surface is made only once, so the holder callback is registered only once.
        if(surfaceView == null) {
    		CustomLog.L("CarNumberPlateSearchActivity", "CarNumberPlateView------ setInit null ------");
        	surfaceView = new CarNumberPlateSurfaceView(getContext(), cameraParameters);   
			surfaceView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			surfaceHolder = surfaceView.getHolder();  
			surfaceHolder.addCallback( callback );  
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	
        } else {
    		CustomLog.L("CarNumberPlateSearchActivity", "CarNumberPlateView------ setInit null not ------");
        }
		addView(surfaceView); 
		
		 if(focus != null) {
			 addView(focus);
		 }
		 if(checkedLayer != null) {
			 addView(checkedLayer);
		 }
		 
		 // Arms release for this start and clears in-progress so the next matching frame is taken.
		 exitFlag = true;
		 cameraParameters.setInProgress(false);
	}
	
	/**
	 * Adds the overlay at once and keeps it in focus so onViewCameraStart re-adds it; any error is
	 * swallowed and leaves no overlay.
	 */
	public void setFocusView(int resDrawable) {
		try {
			focus = new ImageView(getContext());
			focus.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			focus.setBackgroundResource(resDrawable);
			addView(focus);
		} catch(Exception e) {
			
		}
	}
	
	Camera.AutoFocusCallback mAutoFocus = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
		}
	};
	
	/**
	 * Needs CommonVar.rect as left, top, right, bottom in preview-frame pixels. Example: preview
	 * 1280x720 and view 1920x1080 give rw = rh = 1.5; rect [100,200,300,260] yields size
	 * 200*1.5+20 = 320 by 60*1.5+20 = 110 and margins 150-10 = 140, 300-10 = 290.
	 */
	private void setCheckedView() {
		try {
 			if(CommonVar.rect == null || CommonVar.req <= 0)
				return;
			if(resCheckView == 0)
				return;
			
			float rw = (float)viewWidth / (float)CommonVar.gBitmapIntWidth;
			float rh = (float)viewHeight / (float)CommonVar.gBitmapIntHeight;
			
			// Cancels any pending hide so the new hit stays visible.
			mHandler.removeCallbacks(doViewCheckedGone);
			checkViewVisibleFlag = false;
			// The first hit builds the layer and adds it; later hits only reshow, move and resize
			// the same view.
			if(checkedLayer == null) {
				checkedLayer=new LinearLayout(getContext());
		        checkedLayer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));   
			        
			    checkedView = new ImageView(getContext()) ;
			    
			    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			    (int)((float)(CommonVar.rect[2] - CommonVar.rect[0]) * rw) + checkedViewPadding, 
			    (int)((float)(CommonVar.rect[3] - CommonVar.rect[1]) * rh) + checkedViewPadding);

				layoutParams.setMargins(
				(int)((float)CommonVar.rect[0] * rw) - (checkedViewPadding/2), 
				(int)((float)CommonVar.rect[1] * rh) - (checkedViewPadding/2), 0, 0);
				 
				checkedView.setLayoutParams(layoutParams);
				checkedView.setBackgroundResource(resCheckView);
				
				checkedLayer.addView(checkedView);
				
				addView(checkedLayer);
			} else {
				checkedLayer.setVisibility(LinearLayout.VISIBLE);
				
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				    (int)((float)(CommonVar.rect[2] - CommonVar.rect[0]) * rw) + checkedViewPadding, 
				    (int)((float)(CommonVar.rect[3] - CommonVar.rect[1]) * rh) + checkedViewPadding);
					layoutParams.setMargins(
					(int)((float)CommonVar.rect[0] * rw) - (checkedViewPadding/2), 
					(int)((float)CommonVar.rect[1] * rh) - (checkedViewPadding/2), 0, 0);
								 
				checkedView.setLayoutParams(layoutParams);
			}
 		} catch (Exception e) {
 			CustomLog.E(e);
 		}
		
	}
	
    protected SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			CustomLog.L("CarNumberPlateSearchActivity", "setPreviewCallback 11");
			
			if(cameraParameters == null) cameraParameters = new CameraParameters();
			try {
				// Stores the picture size, not the preview size, into the resolution fields.
				cameraParameters.setM_resWidth(cameraParameters.getCamera().getParameters().getPictureSize().width);
				cameraParameters.setM_resHeight(cameraParameters.getCamera().getParameters().getPictureSize().height);
			    cameraParameters.getCamera().setPreviewDisplay( holder );
			    // Runs for every frame; the in-progress flag is set before posting so later frames
			    // are skipped until doEvent clears it.
			    cameraParameters.getCamera().setPreviewCallback(new Camera.PreviewCallback() {
			    	public void onPreviewFrame(byte[] data, Camera camera) {
			            CustomLog.L("CarNumberPlateSearchActivity", "onPreviewFrame 11 start");
			            
			    		if(searchFlag) {
		    				CustomLog.L("CarNumberPlateSearchActivity", "onPreviewFrame 22 search cameraParameters.ismInProgress() " + cameraParameters.isInProgress());
		    				if (!cameraParameters.isInProgress()) {
		                        CustomLog.L("CarNumberPlateSearchActivity",  "onPreviewFrame 33 InProgress start");
		                        cameraParameters.setInProgress(true); 
		                    	Camera.Parameters parameters = camera.getParameters();
		                    	int width = parameters.getPreviewSize().width ;
		                    	int height = parameters.getPreviewSize().height ;
		                    	
		                    	// Frame size is kept because doEvent builds the YuvImage from it
		                    	// and setCheckedView scales by it.
		                    	CommonVar.gBitmapIntWidth = width;
		                    	CommonVar.gBitmapIntHeight = height;	
		                    	
		                    	// The frame is cloned so CommonVar holds its own bytes while
		                    	// recognition and doEvent read them later.
		                    	CommonVar.gBitmapByte = data.clone();
		                    	CommonVar.paramPreviewFormat = parameters.getPreviewFormat();
		                    	// Recognition is posted to the handler instead of running inside
		                    	// the frame callback.
		                    	mHandler.post(reqOCR);	                            
		                        CustomLog.L("CarNumberPlateSearchActivity",  "onPreviewFrame 33 InProgress end");
		                    }
			    		}
		                CustomLog.L("CarNumberPlateSearchActivity", "onPreviewFrame 11 end");
			    	}
			    });
			}
			catch(Exception e) {
				CustomLog.E(e);
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int surfaceWidth, int surfaceHeight) {
			if(cameraParameters == null) cameraParameters = new CameraParameters();
			Camera.Parameters p = cameraParameters.getCamera().getParameters();
			
			WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			int width = 0, height = 0;
			Display display = manager.getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight();
			// The longer side becomes width so matching is done in landscape terms; a 1080x1920
			// display becomes 1920x1080.
			if(width < height) { 
				int temp = width;
				width = height;
				height = temp;
			}
			Point screenResolution = new Point(width, height);
			
			Point cameraResolution = findBestPreviewSizeValue(p, screenResolution);
			p.setPreviewSize(cameraResolution.x, cameraResolution.y);
			// A mode that the camera doesn't list would make it reject the whole set.
			List<String> flashModes = p.getSupportedFlashModes();
			if(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
				p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO); 
			
			try { 
				cameraParameters.getCamera().setParameters(p);
	        }  catch (Exception e) { 
	        	CustomLog.E(e);  
	        }
			
			// Each setter rereads the parameters and applies the value only if the camera lists
			// it.
			setFocusMode("continuous-video");
			setSceneMode("sports");
			setWhiteBalance("auto");
			
			cameraParameters.getCamera().startPreview();  
		}
        
		public void surfaceDestroyed(SurfaceHolder holder) {
			CustomLog.L("CarNumberPlateSearchActivity", "surfaceDestroyed...");
		}
	};
		
	/**
	 * First pass looks for an exact match to the screen with either orientation. Second pass
	 * minimizes |sx*h - sy*w|, comparing aspect ratios without division: for a 1920x1080 screen,
	 * 1280x720 scores 0 and is returned, 800x600 scores 1152000-864000 = 288000. Sizes under 76800
	 * pixels (320x240) are skipped; ties keep the earlier size; with no usable size the current
	 * preview size is returned.
	 */
	private Point findBestPreviewSizeValue(Camera.Parameters parameters,
			Point screenResolution) {

		List<Camera.Size> supportedPreviewSizes = parameters
				.getSupportedPreviewSizes();

		Iterator<Camera.Size> it = supportedPreviewSizes.iterator();
		while (it.hasNext()) {
			Camera.Size supportedPreviewSize = it.next();
			int realWidth = supportedPreviewSize.width;
			int realHeight = supportedPreviewSize.height;
			if (realWidth * realHeight < 76800) { // skip sizes that are too small
				continue;
			}
			boolean isCandidatePortrait = realWidth < realHeight;
			int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
			int maybeFlippedHeight = isCandidatePortrait ? realWidth
					: realHeight;
			if (maybeFlippedWidth == screenResolution.x
					&& maybeFlippedHeight == screenResolution.y) {
				return new Point(realWidth, realHeight);
			}
		}

		// No exact match: pick the size closest to the screen's aspect ratio
		Point bestSize = null;
		int diff = Integer.MAX_VALUE;
		it = supportedPreviewSizes.iterator();
		while (it.hasNext()) {
			Camera.Size supportedPreviewSize = it.next();
			int realWidth = supportedPreviewSize.width;
			int realHeight = supportedPreviewSize.height;
			if (realWidth * realHeight < 76800) { // skip sizes that are too small
				continue;
			}
			boolean isCandidatePortrait = realWidth < realHeight;
			int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
			int maybeFlippedHeight = isCandidatePortrait ? realWidth
					: realHeight;
			int newDiff = Math.abs(screenResolution.x * maybeFlippedHeight
					- screenResolution.y * maybeFlippedWidth);
			if (newDiff == 0) {
				return new Point(realWidth, realHeight);
			}
			if (newDiff < diff) {
				bestSize = new Point(realWidth, realHeight);
				diff = newDiff;
			}
		}

		if (bestSize == null) {
			Camera.Size defaultSize = parameters.getPreviewSize();
			bestSize = new Point(defaultSize.width, defaultSize.height);
		}

		return bestSize;
	}
	
	/**
	 * Hides rather than removes, so setCheckedView can reshow the same layer.
	 */
	private Runnable doViewCheckedGone = new Runnable() {
		@Override
		public void run() {
			if(checkedLayer != null)
				checkedLayer.setVisibility(LinearLayout.GONE);
		}
	};
	
	/**
	 * Runs recognition on the handler looper; the result comes back through onEvent.
	 */
	private Runnable reqOCR = new Runnable() {
		public void run() {  
			try {
				CustomLog.L("Runnable", "reqOCR...------------------------ start");
				Scan.scanFront(getContext(), CarNumberPlateSearchView.this);
			} catch (Exception ee) {
				CustomLog.E(ee);
			}
		}
	};
	
	/**
	 * Streams the asset in 8 KB chunks to the same file name in the external storage root;
	 * try-with-resources closes all three streams, and errors go to the caller.
	 */
	private void Copy2ScanFile(String strFileName) throws IOException {
		int length = 0;
		byte[] buffer = new byte[8192];
		
		try (InputStream is = getContext().getAssets().open(strFileName);
        BufferedInputStream bis = new BufferedInputStream(is);
        FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/" + strFileName)) {
        while((length = bis.read(buffer)) >= 0) {
        	fos.write(buffer, 0, length);
        	}
        fos.flush();
		}
	}
	 
	/**
	 * A successResultIndex of 0 means the frame had no result. Failure clears in-progress for the
	 * next frame and schedules the highlight to hide once. Success resets the index, shows the
	 * highlight, clears in-progress, re-encodes the stored frame as a quality-100 JPEG, decodes it
	 * to a Bitmap and sends keys BITMAP and NUMBER (licenseNumberStr[0]) to the listener.
	 */
	private Runnable doEvent = new Runnable() { 
		@Override
		public void run() {
			CustomLog.L("CarNumberPlateSearchActivity", "doEvent 0001 start");
			
			if (CommonVar.successResultIndex == 0){
	        	CustomLog.L("CarNumberPlateSearchActivity doEvent", "OCR fail onEvent... CommonVar.req " + CommonVar.req);
	            cameraParameters.setInProgress(false);
	            if(!checkViewVisibleFlag) {
	            	checkViewVisibleFlag = true;
	            	mHandler.postDelayed(doViewCheckedGone, 2500);
	            }
	            
	        } else {
	            try {
	            	// Reset first, so a later doEvent with no new result takes the failure branch
	            	// instead of reporting again.
	            	CommonVar.successResultIndex = 0;
	            	setCheckedView();
	            	cameraParameters.setInProgress(false);
    	            CustomLog.L("doEvent", "OCR success onEvent... "+CommonVar.licenseNumberStr);
    	            
    	            HashMap<String, Object> map = new HashMap<String, Object>();
        		 	// YuvImage accepts only NV21 or YUY2 and throws otherwise; that exception is
        		 	// logged and the listener is not called.
        		 	YuvImage image = new YuvImage(CommonVar.gBitmapByte,
        		 			CommonVar.paramPreviewFormat, CommonVar.gBitmapIntWidth,
        		 			CommonVar.gBitmapIntHeight, null);
        		 	ByteArrayOutputStream out = new ByteArrayOutputStream();
        		 	Rect area = new Rect(0, 0, CommonVar.gBitmapIntWidth, CommonVar.gBitmapIntHeight);
        		 	image.compressToJpeg(area, 100, out);
        		 	Bitmap gBitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        		 	
    	            map.put("BITMAP", gBitmap);
    	            map.put("NUMBER", CommonVar.licenseNumberStr[0]);
    	            
    				CustomLog.L("setMapListView data ", map.toString());
    				
    				if(carNumberDataListener != null)
    					carNumberDataListener.onDataListener(map);
	            } catch (Exception e) { 
	            	CustomLog.E(e);
	            }
	        }
			
			CustomLog.L("CarNumberPlateSearchActivity", "doEvent 0001 end");
		}
	};
	
	/**
	 * Zoom must lie between 0 and getCameraMaxZoomValue(); an out-of-range value makes
	 * setParameters throw.
	 */
	public void setZoom(int zoom) {
		Camera.Parameters parameters = cameraParameters.getCamera().getParameters();
		parameters.setZoom(zoom);
		cameraParameters.getCamera().setParameters(parameters);
	}
	
	/**
	 * Runs at most once per onViewCameraStart because exitFlag is cleared first. Afterwards
	 * cameraParameters is null, so the camera getters and setters must not be called until the
	 * camera is started again.
	 */
	public void onViewCameraRelease() {
		CustomLog.L("CarNumberPlateSearchActivity",  "Close Button Click --------- 0 " + "exitFlag " + exitFlag);
		if(exitFlag) {
	    	exitFlag = false;
	        try { 
	        	// Pending recognition and result runnables are removed before the camera goes
	        	// away, and in-progress is set so no new frame is queued.
	        	Scan.PACERECLPClear(); 
	        	mHandler.removeCallbacks(reqOCR);
	        	mHandler.removeCallbacks(doEvent);
	        	cameraParameters.setInProgress(true);
				CustomLog.L("CarNumberPlateSearchActivity", "Close Button Click --------- 1");
				if(cameraParameters != null){
					CustomLog.L("CarNumberPlateSearchActivity", "Close Button Click --------- 5");
					if(cameraParameters.getCamera() != null) {
						CustomLog.L("CarNumberPlateSearchActivity", "Close Button Click --------- 6");
		                	    // The frame callback is detached before stopPreview so no frame
		                	    // arrives during teardown; release comes last.
		                	    cameraParameters.getCamera().stopSmoothZoom();
		                	    cameraParameters.getCamera().setPreviewCallback( null );
		                	    cameraParameters.getCamera().stopPreview();
		                	    cameraParameters.getCamera().cancelAutoFocus();
		                	    cameraParameters.getCamera().release();
		                	    cameraParameters.setCamera(null);
					}
					cameraParameters = null;
				} 
				CustomLog.L("CarNumberPlateSearchActivity", "Close Button Click --------- 3");
			} catch (Exception e) {  
				CustomLog.E(e);
			}
		}
	}
	
	/**
	 * msg is only logged; the result itself is read from CommonVar inside doEvent, which is posted
	 * to the handler looper.
	 */
	@Override
	public void onEvent(String msg) {
		CustomLog.L("onEvent", "msg "+ msg);
		mHandler.post(doEvent);
	}

	public void setCarNumberDataListener(CarNumberOnDataListener carNumberDataListener) {
		this.carNumberDataListener = carNumberDataListener;
	}
	
	public boolean isSearchFlag() {
		return searchFlag;
	}

	/**
	 * Turning search on clears in-progress so the next frame is captured even if one was left
	 * marked busy.
	 */
	public void setSearchFlag(boolean searchFlag) {
		this.searchFlag = searchFlag;
		if(this.searchFlag) {
			cameraParameters.setInProgress(false);
		}
	}
	
	public int getCameraMaxZoomValue() {
		return cameraParameters.getCamera().getParameters().getMaxZoom(); 
	}
	
	/**
	 * Consumes every event. With two fingers that landed more than 10 px apart, each move compares
	 * spacing with oldDist: 100 to 130 calls grow, 100 to 90 or to an equal 100 calls shrink.
	 */
	public void setMultiTouchEventListener(View view, final OnTouchViewListener listener) {
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					CustomLog.L("setMultiTouchEventListener", "mode=DRAG");
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					CustomLog.L("setMultiTouchEventListener", "oldDist=" + oldDist);
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
						CustomLog.L("setMultiTouchEventListener", "mode=ZOOM");
					}
					break;
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the pinch; a new second-finger down is needed to resume
				// it.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					CustomLog.L("setMultiTouchEventListener", "mode=NONE");
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == ZOOM) { // two fingers moving
						float newDist = spacing(event);
						double zoomDist = newDist- oldDist;
						CustomLog.L("setMultiTouchEventListener", "zoomDist " + zoomDist);
						if ((zoomDist) > 0) {
							CustomLog.L("setMultiTouchEventListener", "onMultiTouchGrow "+ zoomDist);
							listener.onMultiTouchGrow();
						} else {
							CustomLog.L("setMultiTouchEventListener", "onMultiTouchShrink " + zoomDist);
							listener.onMultiTouchShrink();
						}
					}
					break;
				}
				return true;
			}
		});
	}
	
/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Euclidean distance of the first two pointers, e.g. offsets 3 and 4 give 5; a single
		// pointer gives 0, which never passes the 10 px threshold.
		if (event.getPointerCount() > 1) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		} else {
			return 0f;
		}
	}


	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		// With fewer than two pointers the point keeps its previous value.
		if (event.getPointerCount() > 1) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	}

	public void setResCheckView(int resCheckView) {
		this.resCheckView = resCheckView;
	}
	
	/**
	 * Applies the format only when the camera lists it; failures are printed and the format stays
	 * as it was.
	 */
	protected void setPreviewFormat(int format) {
		try {
			Camera.Parameters parameters = cameraParameters.getCamera().getParameters();
			List<Integer> supportedPreviewFormatList = parameters.getSupportedPreviewFormats();
	        if(supportedPreviewFormatList == null) return;
	        Iterator<Integer> supportedPreviewFormats = supportedPreviewFormatList.iterator();
	        while(supportedPreviewFormats.hasNext()){
	            int supportedPreviewFormat = supportedPreviewFormats.next();
	            if(supportedPreviewFormat == format) {
	                parameters.setPreviewFormat(format);
	                cameraParameters.getCamera().setParameters(parameters);
	            }
	        }
	    }
		catch(Exception e) {
			e.printStackTrace();
		}
    }
	
	protected void setPreviewSize(int width, int height) {
		Camera.Parameters parameters = cameraParameters.getCamera().getParameters();
		List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		if(supportedPreviewSizes == null) return;
		Camera.Size size = supportedPreviewSizes.get(0);
		for(Iterator<Camera.Size> iterator = supportedPreviewSizes.iterator(); iterator.hasNext(); ) {
			Camera.Size size2 = iterator.next();
			if(size2.width > size.width) 
				size = size2;
			}
	}
	
	/**
	 * Does nothing when the camera reports no scene modes or does not list this one.
	 */
	public void setSceneMode(String sceneMode) {
		Camera.Parameters parameters = cameraParameters.getCamera().getParameters();
		List<String> supportedSceneModes = parameters.getSupportedSceneModes();
		if(supportedSceneModes == null) return;
		
		for(Iterator<String> iterator = supportedSceneModes.iterator(); iterator.hasNext(); ) {
			if(iterator.next().equals(sceneMode)) {
				parameters.setSceneMode(sceneMode);
				cameraParameters.getCamera().setParameters(parameters);
			}
		}
	}
	
	protected void setWhiteBalance(String whiteBalance) {
		Camera.Parameters parameters = cameraParameters.getCamera().getParameters();
		List<String> supportedWhiteBalances = parameters.getSupportedWhiteBalance();
		if(supportedWhiteBalances == null) return;
		
		for(Iterator<String> iterator = supportedWhiteBalances.iterator(); iterator.hasNext(); ) {
			if(iterator.next().equals(whiteBalance)) {
				parameters.setWhiteBalance(whiteBalance);
				cameraParameters.getCamera().setParameters(parameters);
			}
		}
	}
	
	/**
	 * Same pattern as the scene and white-balance setters; surfaceChanged asks for
	 * continuous-video.
	 */
	protected void setFocusMode(String focusMode) {
		Camera.Parameters parameters = cameraParameters.getCamera().getParameters();
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		if(supportedFocusModes == null) return;
		 
		for(Iterator<String> iterator = supportedFocusModes.iterator(); iterator.hasNext(); ) {
			if(iterator.next().equals(focusMode)) {
				parameters.setFocusMode(focusMode);
				cameraParameters.getCamera().setParameters(parameters);
			}
		}
	}
	
	public String getSaveImageDirectory() {
		return CommonVar.SaveImageDir;
	}

	/**
	 * Stored in static CommonVar, so every instance and SaveBitmapToFile share one directory.
	 */
	public void setSaveImageDirectory(String saveImageDirectory) {
		CommonVar.SaveImageDir = saveImageDirectory;
	}
	
	/**
	 * True only for torch; the auto mode set in surfaceChanged reads as false.
	 */
	public boolean getCameraFlashMode() {
		return cameraParameters.getCamera().getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH);
	}
	
	/**
	 * If setParameters fails the error is logged and the flash mode stays as it was.
	 */
	public void setCameraFlashMode(boolean flashMode) {
		Camera.Parameters p = cameraParameters.getCamera().getParameters();
		if(flashMode)
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		else 
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		
		try { 
			cameraParameters.getCamera().setParameters(p);
        }  catch (Exception e) { 
        	CustomLog.E(e);  
        }
	}
	
	/**
	 * The path is plain concatenation, so SaveImageDir needs a trailing separator: "dir/" and "a"
	 * give dir/a.jpg. mkdir makes only the last folder level, an existing file is overwritten,
	 * errors are logged, and the stream is closed in finally.
	 */
	public void SaveBitmapToFile(Bitmap gridImage, String strFileName) {
		File fileCacheItem = new File(CommonVar.SaveImageDir + strFileName + ".jpg");
		OutputStream out = null;
		
		try {
			File folder = new File(CommonVar.SaveImageDir);
			if(!folder.exists()){
				folder.mkdir();
			}
			
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);
				gridImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}catch (Exception e) {
			CustomLog.L("File Save Exception", e.toString());
		} finally {
			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
				CustomLog.L("File Save finally Exception", e.toString());
			}
		}
	}
}
