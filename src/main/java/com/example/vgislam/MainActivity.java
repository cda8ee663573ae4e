/*
 * An Android activity that hosts the Unity player, opens a USB depth sensor through OpenNI and
 * feeds its depth frames to a native SLAM library. onResume asks for USB permission. The
 * permission callback then builds the OpenNI context and depth generator and starts a thread that
 * keeps the context updated. onPause stops that thread and disposes everything. Public methods are
 * called from outside the activity. StartSLAM filters one depth frame and passes it to native
 * code, while CamPos, GlobalPTS and SourcePTS copy native results into Java arrays and StopSLAM
 * writes the mesh file.
 */
package com.example.vgislam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.HashMap;

import org.openni.Context;
import org.openni.DepthGenerator;
import org.openni.DepthMap;
import org.openni.GeneralException;
import org.openni.MirrorCapability;
import org.openni.NodeType;
import org.openni.OutArg;
import org.openni.ScriptNode;
import org.openni.StatusException;
import org.openni.android.OpenNIHelper;
import org.openni.android.OpenNIView;

/**
 * Implementing the listener lets OpenNIHelper report the outcome of requestDevicePermission
 * through onDevicePermissionGranted or onDevicePermissionDenied.
 */
public class MainActivity extends UnityPlayerActivity implements OpenNIHelper.DevicePermissionListener
{
	//======Open NI Variables===============
		private static final String TAG = "NewLargeScale";
		private UsbDeviceConnection mDeviceConnection;
		private Context mOpenNIContext;
	    private OutArg<ScriptNode> mScriptNode;
	    private OpenNIView mDepthView;
	    private OpenNIView mImageView;
		/** Set to true as long as the main thread is supposed to run. */
		private volatile boolean mShouldRun = true;
		/**
		 * True from the permission request until either callback runs; onResume and onPause both
		 * return early while it is set.
		 */
		private boolean mDevicePermissionPending = false;
	    private OpenNIHelper mOpenNIHelper;
	    public static final String SAMPLE_XML_FILE = "SamplesConfig.xml";
	    /** Set to true if we have an image node. */
	    private boolean mHaveImageNode;
	    private Thread mMainLoopThread;
	    
	    private DepthGenerator mDepthGenerator;

	    private DepthMap mDepthMap;
		/**
		 * The scan grid is 160 by 120, so srcScans holds 19200 depth values and SourcePTS reads
		 * 19200 points.
		 */
		private int width = 160; 
		private int height = 120;
		private boolean bSetRes = false;
	    
	    //======SLAM Variables==================
		private int SCAN_MIN_X = -40;
		private int SCAN_MAX_X = 40;
	    private int SCAN_MIN_Y = -40;
	    private int SCAN_MAX_Y = 40;
	    private int SCAN_MIN_Z = 500;
	    private int SCAN_MAX_Z = 1300;
	    /**
	     * Widens the Z window on both sides: depths from 400 up to but not including 1400 are
	     * kept.
	     */
	    private int EDGE_SIZE = 100;

		private short[] rawDepth = new short[width * height];
		private boolean slamStatus = false;
		private boolean bFirstScan = true;
		private boolean bStart=false;

		 /**
		  * Sets bFirstScan so the next successful scan in StartSLAM is sent to native code as a
		  * first scan, then resets the native model.
		  */
		 public void InitializeSLAM ()
		 {
		    bFirstScan = true;
		    initmodel();
		 }
		
			@Override
		    protected void onCreate(Bundle savedInstanceState) {
		    // Loaded before anything else so the native methods below can be resolved when called.
		    System.loadLibrary("VGISLAM"); //NativeLibrary
		    
		    //output folder, make sure before anything else
		    File stFolder= new File(outPath);
		    // mkdir creates only the last directory level; its result is not checked.
		    if(!stFolder.exists())
		    	stFolder.mkdir(); 

		    mOpenNIHelper = new OpenNIHelper(this);
		    super.onCreate(savedInstanceState);
		  }
		  
		  @Override
		  protected void onDestroy() {
			    super.onDestroy();
			    mOpenNIHelper.shutdown();
		    }
		  
		  @Override
		    protected void onResume() 
		    {
		        Log.d(TAG, "onResume");
		        super.onResume();
		        
		        

		        // Stops a second permission request from being issued while one is still
		        // outstanding.
		        if (mDevicePermissionPending) 
		        {
		            return;
		        }
		        
		 		//openNI part;
				HashMap<String, UsbDevice> deviceList = mOpenNIHelper.getDeviceList();
		        if (deviceList.isEmpty()) 
		        {
		            showNoDeviceAlert();
				} 
		        else 
		        {
					// We are going to use the first device, but explicitly ask for permissions anyway.
		            mDevicePermissionPending = true;
		            // Takes whichever device the HashMap yields first; HashMap iteration order is
		            // unspecified, so with several devices the choice is arbitrary.
		            mOpenNIHelper.requestDevicePermission(deviceList.values().toArray(new UsbDevice[] {})[0], this);
		        }
		    }

	    private void showNoDeviceAlert() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("No OpenNI-compliant device found.");
	        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                finish();
	            }
	        });
	        builder.show();
	    }

	    public void onDevicePermissionGranted(UsbDevice device) {
	        Log.d(TAG, "Permission granted for device " + device);
	        mDevicePermissionPending = false;
	        mDeviceConnection = mOpenNIHelper.openDevice(device);
	        mScriptNode = new OutArg<ScriptNode>();
	        try {
	            // If context or generator creation fails, the method returns without starting the
	            // update thread, so mDepthGenerator may stay null and StartSLAM returns false.
	            mOpenNIContext = Context.createFromXmlFile(getXmlFilePath(), mScriptNode);

	            mDepthGenerator = DepthGenerator.create(mOpenNIContext);
	            mDepthGenerator.startGenerating();

	        } catch (GeneralException e) {
	            Log.e(TAG, "Failed to create context");
	            return;
	        }
	        try {
	            mHaveImageNode = (mOpenNIContext.findExistingNode(NodeType.IMAGE) != null);
	        } catch (GeneralException e) {
	            mHaveImageNode = false;
	        }
	        try {
				new MirrorCapability(mDepthGenerator).setMirror(false);

			} catch (StatusException emirr) {
				emirr.printStackTrace();
			}
	        // Reset here because a previous onPause set it to false.
	        mShouldRun = true;
	        mMainLoopThread = new Thread() {
	            @Override
	            public void run() {
	                while (mShouldRun) {
	                    try {
	                        // Blocks until any node has new data, then updates all nodes, so the
	                        // depth map read in StartSLAM stays current.
	                        mOpenNIContext.waitAnyUpdateAll();
	                    } catch (StatusException e) {
	                        Log.e(TAG, "Failed updating context.");
	                    }
	                }
	            }
	        };
	        mMainLoopThread.setName("OpenNI MainLoop Thread");
	        mMainLoopThread.start();
	    }

	    public void onDevicePermissionDenied(UsbDevice device) {
	        Log.e(TAG, "Permission denied for device " + device);
	        mDevicePermissionPending = false;
	    }

	    @Override
	    protected void onPause() {
	        Log.d(TAG, "onPause");
	        super.onPause();
	        // Shuts down our main thread:
	        if (mDevicePermissionPending) {
	            return;
	        }
	        mShouldRun = false;
	        // Join is retried after an interruption, so the thread has ended before any resources
	        // are disposed.
	        while (mMainLoopThread != null) {
	            try {
	                mMainLoopThread.join();
	                mMainLoopThread = null;
	            } catch (InterruptedException e) {
	                // ignore, and try again.
	            }
	        }
	        // Re-set the views:
	        if (mDepthView != null) {
	            mDepthView.setOpenNIContext(null);
	        }
	        if (mImageView != null) {
	            mImageView.setOpenNIContext(null);
	        }

	        // After stopping the read thread, shut down all resources:
	        if (mScriptNode != null && mScriptNode.value != null) {
	            mScriptNode.value.dispose();
	            mScriptNode = null;
	        }

	        if (mOpenNIContext != null) {
	            mOpenNIContext.dispose();
	            mOpenNIContext = null;
	        }
	        if (mDeviceConnection != null) {
	            mDeviceConnection.close();
	            mDeviceConnection = null;
	        }
            if (mDepthGenerator != null)
            {
                mDepthGenerator.dispose();
                mDepthGenerator = null;
            }

	        rawDepth = null;
	    }
		
		/**
		 * Returns three floats filled by the native cameraposition call, starting from zeros.
		 */
		public float[] CamPos (){
		float tranData[] = new float [3];
		for (int i = 0 ;i < 3; i++)
		{
			tranData[i] =0.0f;
		}			
		cameraposition (tranData);
		
		
		return tranData;
		}

		public String MeshFilePath (){
			return outFile;
		}
		public boolean StartSLAM () {
			 // A fresh buffer is used on each call; pixels outside the depth window stay 0.
			 short[] srcScans = new short[width * height];
			 int numOfEffectivePts = 0;
			 if (mDepthGenerator == null)
				 return false;
			 try {
					mDepthMap = mDepthGenerator.getDepthMap();
				} catch (GeneralException em) {
					em.printStackTrace();
					return false;
				}
				  // keep only depths within the scan range plus an edge margin
				  for (int ny=0;ny<height;ny++){
				    	for (int nx=0;nx<width;nx++){
				    		srcScans[width*ny+nx] =0 ;
				    				short rawD = mDepthMap.readPixel(nx, ny);
				    				// With the current bounds, a reading of 400 is kept and one of
				    				// 1400 is dropped, as is any value below 400.
				    				if (rawD >=(SCAN_MIN_Z-EDGE_SIZE) && rawD < (SCAN_MAX_Z+EDGE_SIZE)){
				    					srcScans[width*ny+nx] = rawD; 
				    					numOfEffectivePts ++;
				    					}
				    				}
				    	}

			slamStatus = false;
				  
            // Frames with 200 or fewer kept pixels out of 19200 skip the native call, return false
            // and leave bFirstScan unchanged.
            if (numOfEffectivePts > 200){
            	slamStatus = slamrtmesh(srcScans, bFirstScan);
            	if (bFirstScan)
            		bFirstScan = false;
            }
            srcScans = null;
            
			return slamStatus;
			}
	   
		public void StopSLAM () {
			 // The native code writes the mesh to outFile, which is the path MeshFilePath returns.
			 meshobj (outFile);	 
		} 
		
		
		public float[] GlobalPTS (){
			 // The buffer holds 1,000,000 points of three floats each, 3,000,000 floats in total,
			 // which readglpts fills.
			 float glpts[] = new float [1000000*3];
			 readglpts(glpts);
			 int nGL = 0;
			 for (int n = 0; n <1000000; n ++){
				 // A point counts only if all three coordinates are non-zero. For example,
				 // (1,2,3), (0,5,6) and (7,8,9) give nGL = 2 and a returned array of 6 floats.
				 if (glpts[3*n] != 0.0f && glpts[3*n+1] != 0.0f && glpts[3*n+2] != 0.0f )
					 nGL ++;
				 }
			 // A second pass copies the counted points in order into an array sized exactly to
			 // them.
			 float retpts[] = new float[nGL*3];
			 nGL = 0;
			 for (int n = 0; n <1000000; n ++){
				 if (glpts[3*n] != 0.0f && glpts[3*n+1] != 0.0f && glpts[3*n+2] != 0.0f ){
					 retpts[3*nGL]= glpts[3*n];
					 retpts[3*nGL+1]= glpts[3*n+1];
					 retpts[3*nGL+2]= glpts[3*n+2];
					 nGL ++;
					 }
				 }
			glpts = null;
			return retpts;
			}
		
		public float[] SourcePTS () {
				 // Same two-pass compaction as GlobalPTS, but over one point per scan pixel.
				 float srcpts[] = new float [width*height*3];
				 readsrcpts(srcpts);
				 int nSrc = 0;
				 for (int n = 0; n <(width*height); n ++){
					 if (srcpts[3*n] != 0.0f && srcpts[3*n+1] != 0.0f && srcpts[3*n+2] != 0.0f )
						 nSrc ++;
					 }
				 float retpts[] = new float[nSrc*3];
				 nSrc = 0;
				 for (int n = 0; n <(width*height); n ++){
					 if (srcpts[3*n] != 0.0f && srcpts[3*n+1] != 0.0f && srcpts[3*n+2] != 0.0f ){
						 retpts[3*nSrc]= srcpts[3*n];
						 retpts[3*nSrc+1]= srcpts[3*n+1];
						 retpts[3*nSrc+2]= srcpts[3*n+2];
						 nSrc ++;
						 }
					 }
			srcpts = null;		 
			return retpts;
			}

			public native boolean slamrtmesh ( short[] depth, boolean firstScan);	
	        public native void meshobj (String outfile);
	        public native boolean slamrtpts ( float[] pts, boolean firstScan);
	        public native void initmodel ();	        
	        public native void readglpts(float[] glpts);
	        public native void readsrcpts (float[] srcpts);
	        public native void cameraposition (float CamPos[]);
		    
		    /**
		     * Field initializers run when the activity is constructed, so outPath and outFile are
		     * set before onCreate creates the folder.
		     */
		    private String outPath = Environment.getExternalStorageDirectory().getPath() + "/VGIOUT";
		    private String outFile = Environment.getExternalStorageDirectory().getPath() + "/VGIOUT/GlobalMesh.obj"; 	    	 
		    private int nTriangles = 0;
		    //====OpenNI functions======================================

		    

		    public String getXmlFilePath() {
		        // A config file at the root of external storage takes precedence; otherwise the
		        // path in the app's files directory is returned without checking that the file
		        // exists.
		        File externalConfigFile = new File(Environment.getExternalStorageDirectory(), SAMPLE_XML_FILE);
		        if (externalConfigFile.exists()) {
		            return externalConfigFile.getPath();
		        } else {
		            return getFilesDir() + "/" + SAMPLE_XML_FILE;
		        }
		    }    
	    
	    
}
