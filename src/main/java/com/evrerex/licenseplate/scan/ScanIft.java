/*
 * Callback that OCRFront calls at the end of each completed attempt, passing the last native
 * return code as a string.
 */
package com.evrerex.licenseplate.scan;

public interface ScanIft {
    public void onEvent(String ret);
}
