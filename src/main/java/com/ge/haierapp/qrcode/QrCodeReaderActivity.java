/*
 * Scans a code with the camera and returns the model number it holds. onCreate sets up a ZXing
 * decoder with the heads-up overlay hidden. onStart either starts the scanner, if camera
 * permission is granted, or requests it under code 115; onRequestPermissionsResult then resumes
 * scanning or cancels. onStop stops the scanner. The first decoded text is reduced by
 * modelNumberFrom and returned under the "modelNumber" extra with RESULT_OK. Any exception during
 * parsing finishes with RESULT_CANCELED.
 */
package com.ge.haierapp.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.ge.haierapp.R;

import eu.livotov.labs.android.camview.ScannerLiveView;
import eu.livotov.labs.android.camview.scanner.decoder.zxing.ZXDecoder;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

public class QrCodeReaderActivity extends AppCompatActivity implements ScannerLiveView.ScannerViewEventListener {

    private ScannerLiveView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_reader);
        scannerView = (ScannerLiveView) findViewById(R.id.scanner_view);

        ZXDecoder decoder = new ZXDecoder();
        decoder.setScanAreaPercent(1.0);
        scannerView.setHudImageResource(0);
        scannerView.setHudVisible(false);
        scannerView.setDecoder(decoder);
        scannerView.setScannerViewEventListener(this);
    }

    @Override
    protected void onStart() {

        // Checked on every start, so a permission revoked while the activity was stopped is asked
        // for again.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            selectCamera();
        } else {
            requestCameraPermission();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        scannerView.stopScanner();
        super.onStop();
    }

    private void selectCamera() {
        Collection<eu.livotov.labs.android.camview.camera.CameraDescriptor> cams = scannerView.getAvailableCameras();
        // With no camera, only a toast is shown and the activity stays open with nothing scanning.
        if (cams == null || cams.isEmpty()) {
            // 没有可用的相机
            Toast.makeText(this, "No camera", Toast.LENGTH_SHORT).show();
        } else if (cams.size() == 1) {
            // 直接选择
            scannerView.startScanner(cams.iterator().next());
        } else {
            // 用户手动选择
            scannerView.startScanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Must match the code passed in requestCameraPermission. An empty grantResults, as
            // when the request is interrupted, is treated as a denial.
            case 115: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限被授予，继续操作
                    selectCamera();
                } else {
                    // 权限被拒绝，禁用相机
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                return;
            }
        }
    }

    private void requestCameraPermission() {
        // The request is made also after an earlier denial.
        // 请求权限
        android.support.v4.app.ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                115);
    }

    @Override
    public void onScannerError(Throwable error) {

    }

    @Override
    public void onScannerStarted(ScannerLiveView livingView) {

    }

    @Override
    public void onScannerStopped(ScannerLiveView livingView) {

    }

    @Override
    public void onCodeScanned(String data) {
        try {
            String modelNumber = modelNumberFrom(data);
            //返回String，由输入框进行解析
            Intent intent = new Intent();
            intent.putExtra("modelNumber", modelNumber);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception ex) {
            //解析异常时取消并返回
            ex.printStackTrace();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The model number that a code's text holds. Also used for the code on a photo of the label
     * (CommissioningCheckModelNumberActivity).
     */
    public static String modelNumberFrom(String data) {
        String modelNumber = data.trim();
        //解析url获取modelNumber
        Uri qrCodeUri = Uri.parse(modelNumber);
        // Opaque URIs such as "mailto:x" make getQueryParameterNames throw, which leads to the
        // cancel path of onCodeScanned.
        Set<String> params = qrCodeUri.getQueryParameterNames();
        if (params.contains("K")) {
            modelNumber = qrCodeUri.getQueryParameter("K");
        } else if (params.contains("M")) {
            modelNumber = qrCodeUri.getQueryParameter("M");
        } else if (!Pattern.matches("[0-9,a-z,A-Z]+", modelNumber)) {
            //不含K或M参数，且不是纯字符串，返回空modelNumber
            modelNumber = "";
        }
        return modelNumber;
    }
}
