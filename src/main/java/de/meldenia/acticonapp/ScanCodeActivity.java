package de.meldenia.acticonapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans a QR or bar code with the camera. The decoded text is handed to the calling screen in
 * Globals.__Datum (empty when the scan is cancelled); the caller's onResume parses it.
 */
public class ScanCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.__Datum = "";
        // Die Einstellungen werten den Scan in onResume aus, wenn parseQR gesetzt ist.
        if (Globals.activeMenu.equals("pref")) {
            Globals.parseQR = true;
        }
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Globals.__Datum = rawResult.getText();
        finish();
    }
}
