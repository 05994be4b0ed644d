// Stand-in for the barcode scanner fragment library's IScanResultHandler (package
// com.abhi.barcode.frag.libv2; no registry serves it): written from QrLoginActivity, which
// implements it to receive scans from BarcodeFragment.
package com.abhi.barcode.frag.libv2;

public interface IScanResultHandler {
    void scanResult(ScanResult result);
}
