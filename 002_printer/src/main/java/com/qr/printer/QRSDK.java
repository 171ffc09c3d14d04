package com.qr.printer;

/**
 * in package com.qr.printer
 */
public class QRSDK {
    static {
        // Runs once on first use of the class; if the library is missing, UnsatisfiedLinkError
        // leaves every native method unusable.
        System.loadLibrary("QR386SDK");
    }

    /**
     * init printer device must be called first
     * 
     * @return instanceid
     */
    public static native int PrinterInit();

    /**
     * @return valid is true
     */
    public static native boolean CheckPrinter(String cmdStr);

    /**
     *
     * @param nIndex
     *            if nIndex < 0 return pid&vid list<p>
     *                     nIndex > 0 return pid&vid
     * @return buffer[0] printer count
     *          -1 return failed
     *
     *
     */
    public static native int[] CheckValidPrinter(int nIndex);
}
