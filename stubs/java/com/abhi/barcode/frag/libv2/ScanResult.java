// Stand-in for the barcode scanner fragment library's ScanResult (package
// com.abhi.barcode.frag.libv2; no registry serves it): written from QrLoginActivity, which reads
// getRawResult().getText(). Wraps the zxing Result of one scan.
package com.abhi.barcode.frag.libv2;

import com.google.zxing.Result;

public final class ScanResult {

    private final Result rawResult;

    public ScanResult(Result rawResult) {
        this.rawResult = rawResult;
    }

    public Result getRawResult() {
        return rawResult;
    }
}
