// Stand-in for the barcode scanner fragment library's BarcodeFragment (package
// com.abhi.barcode.frag.libv2; no registry serves it): written from QrLoginActivity, whose layout
// declares it as a <fragment> and which calls setScanResultHandler, setDecodeFor and restart.
// The camera is a device, so this fragment hosts none: its view is an empty FrameLayout, and a
// scan arrives when something calls handleDecode. Like a scanner, it stops after handing over a
// scan and scans again only after restart().
package com.abhi.barcode.frag.libv2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.EnumSet;

public class BarcodeFragment extends Fragment {

    private IScanResultHandler scanResultHandler;
    private EnumSet<BarcodeFormat> decodeFor;
    private boolean scanning = true;

    public BarcodeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void setScanResultHandler(IScanResultHandler handler) {
        scanResultHandler = handler;
    }

    /** Only codes of these formats are handed over; until this is called, every format is. */
    public void setDecodeFor(EnumSet<BarcodeFormat> formats) {
        decodeFor = formats == null ? null : EnumSet.copyOf(formats);
    }

    /** Scans again after a scan was handed over. */
    public void restart() {
        scanning = true;
    }

    /**
     * The way a scan arrives, in place of the camera: a decoded code is handed to the handler as a
     * ScanResult, and scanning stops until restart(). Nothing is handed over, and false is
     * returned, when the fragment is not resumed (the camera runs only then), when it is not
     * scanning, when no handler is set, or when the code's format is not one decodeFor names.
     * Call it on the main thread.
     */
    public boolean handleDecode(Result rawResult) {
        if (rawResult == null || !isResumed() || !scanning || scanResultHandler == null) {
            return false;
        }
        if (decodeFor != null && !decodeFor.contains(rawResult.getBarcodeFormat())) {
            return false;
        }
        scanning = false;
        scanResultHandler.scanResult(new ScanResult(rawResult));
        return true;
    }
}
