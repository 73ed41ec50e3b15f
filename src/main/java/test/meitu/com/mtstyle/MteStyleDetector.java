/*
 * Wraps a native style-transfer object kept behind a long handle. A constructor creates the object
 * and, when given a model file, initializes it. loadNativeLibraries or checkSupported then records
 * whether the device is supported. styleRun, setRunStopFlag and isMemFreeOk forward to native code
 * only when their flags are true, and otherwise return false. A caller must construct with a model
 * file and check support before styleRun does any work; finalize releases the handle.
 */
package test.meitu.com.mtstyle;

import android.graphics.Bitmap;
import android.util.Log;

public class MteStyleDetector extends NativeLibLoader {

    /**
     * Stays zero until nativeCreate returns, and every native call receives it as it is.
     */
    private long nativeHandle = 0;

    /**
     * Only the two-argument constructor sets this, so an instance built with the no-argument
     * constructor keeps it false.
     */
    private boolean initialized = false;
    /**
     * Only checkSupported sets this, so styleRun returns false until support has been checked and
     * found true.
     */
    private boolean supported = false;

    /**
     * Sets initialized from the result of nativeInit, so it stays false when creation or init
     * fails; any Throwable is only logged.
     */
    public MteStyleDetector(String model_file, boolean needDeCrypt)  {

        try {
            nativeHandle = nativeCreate();
            initialized = nativeInit(nativeHandle, model_file, needDeCrypt);
        }catch (Throwable t){
            Log.i("MteStyleDetector", "error:public MteStyleDetector(String model_file, boolean needDeCrypt)");
        }

	}

    public MteStyleDetector()  {
        // If nativeCreate throws UnsatisfiedLinkError, the libraries are loaded again and the call
        // is tried once more; initialized is not set on this path.
        runWithLibraryRetry(new Runnable() {
            @Override
            public void run() {
               nativeHandle = nativeCreate();
            }
        });
    }


	native private static boolean nativeInit(long handle, String model_file, boolean needDeCrypt);
	native private static boolean nativeInit(long handle, String model_file, String tmpBuffer);
	native private static boolean nativeSetParam(long handle, long param,long reserved);
	native private static boolean nativeStyleRun(long handle, Bitmap srcBitmap, Bitmap dstBitmap, long personMode, long filterMode,long personFrontBackSwitch, double ratio);
	native private static boolean nativeIsSupport(long handle);
	native private static boolean nativeRunStopFlag(long handle);
	native private static boolean nativeMemFreeOk(long handle);
	native private static boolean nativeSetRunStopFlag(long handle, boolean runStop);
    native private static long nativeCalMaxMemSize(long templateType,long jackDirectionType,long length);

	// create cpp obj
	native private static long nativeCreate();
	// release cpp obj
	native private static void finalizer(long handle);


	@Override
	protected void finalize() throws Throwable {
		finalizer(nativeHandle);
		super.finalize();
	}

	/**
	 * Makes sure the style library is loaded and asks it whether this device is supported; the
	 * answer is kept for styleRun.
	 */
	public boolean loadNativeLibraries() {
		return ensureNativeLibraries() && checkSupported();
	}

	// queries native support and remembers the result for styleRun
	public boolean checkSupported() {

		supported = nativeIsSupport(nativeHandle);
		return supported;

	}



	public boolean setParam(long param,long reserved) {

		// Unlike the run and flag methods, this call is forwarded without checking initialized.
		return nativeSetParam(nativeHandle, param, reserved);
	}

	public boolean styleRun(Bitmap srcBitmap, Bitmap dstBitmap, long personMode, long filterMode, long personFrontBackSwitch, double ratio) {
		// Both flags must be true; otherwise false is returned without passing the bitmaps to
		// native code.
		if (supported && initialized)
			return nativeStyleRun(nativeHandle, srcBitmap, dstBitmap, personMode, filterMode, personFrontBackSwitch, ratio);
		else
			return false;
	}
	
	public boolean setRunStopFlag(boolean runStop){
		
		if(initialized){
			return nativeSetRunStopFlag(nativeHandle, runStop);
		}else{
			return false;
		}
	}
	
	public boolean isMemFreeOk(){
		
		if(initialized){
			return nativeMemFreeOk(nativeHandle);
		}else{
			return false;
		}		
	}
}
