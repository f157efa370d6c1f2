/*
 * Reuses the password screen's layout as a model-number form. It retitles the views, hides the
 * image, and adds scan and photo buttons beside Check. Every input path ends in the same text
 * field. Check sends the trimmed text to the cloud, and a valid answer saves the number and
 * forwards this activity's own intent, retargeted to the destination screen. The cloud check and
 * the photo decoding each keep their Rx subscription in a field, so onDestroy can cancel them
 * before their callbacks touch a dead activity's views.
 */
package com.ge.haierapp.commissioning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.ModelInformation;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.ocr.OCRCameraActivity;
import com.ge.haierapp.qrcode.QrCodeReaderActivity;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.MessageDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Asks for the model number of an appliance the dashboard is about to open, when the appliance
 * reported none or the cloud did not accept the one it reported. The number is typed, read from
 * the label's QR code with QrCodeReaderActivity, or read from a photo of the label taken with
 * OCRCameraActivity (the label's code is read from the picture, under the same rules as the
 * scanner's). Check asks the cloud (GET /v1/model/{model}); an accepted number is saved for the
 * appliance and the appliance screen opens with the dashboard's extras.
 *
 * Extras (as the dashboard sends them): SelectedJid, SelectedPresence, SelectedTheme,
 * SelectedColor, SelectedModelNumber (the number to start from), SourceActivity,
 * DestinationActivity (class name of the appliance screen).
 */
public class CommissioningCheckModelNumberActivity extends AppCompatActivity {

    /**
     * Request codes that tell the two results apart in onActivityResult; they only need to differ
     * from each other.
     */
    static final int REQUEST_QR_CODE = 116;
    static final int REQUEST_PHOTO = 117;
    /**
     * Result code of OCRCameraActivity when no camera could be opened.
     */
    static final int RESULT_NO_CAMERA = 2;
    /**
     * One fixed name in the cache directory, so each photo overwrites the last and the camera and
     * the decoder use the same path.
     */
    private static final String PHOTO_FILE = "model_label.jpg";

    private EditText modelInput;
    private Button checkButton;
    private Subscription checkSubscription;
    private Subscription photoSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The password layout's views are reused under new texts; their ids still carry the
        // password names.
        setContentView(R.layout.activity_commissioning_with_password);

        ((TextView) findViewById(R.id.commissioning_text_title)).setText(R.string.commissioning_model_check_title);
        findViewById(R.id.commissioning_circle_image).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.commissioning_text_content)).setText(R.string.popup_model_verify_content);
        ((TextView) findViewById(R.id.commissioning_text_ap_password)).setText(R.string.commissioning_model_number_Title);

        modelInput = (EditText) findViewById(R.id.commissioning_ap_password_input);
        // Letters are uppercased as they are typed, so "ab12" appears as "AB12".
        modelInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        checkButton = (Button) findViewById(R.id.commissioning_button_next);
        checkButton.setText(R.string.buyAcmCheckButton);
        modelInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // At least two characters, as on the water heater's model step
                checkButton.setEnabled(s.toString().trim().length() >= 2);
            }
        });
        String startNumber = getIntent().getStringExtra("SelectedModelNumber");
        modelInput.setText(startNumber == null ? "" : startNumber);
        // Sets the starting state from the prefilled number: "A" leaves Check disabled and "AB"
        // enables it.
        checkButton.setEnabled(modelInput.getText().toString().trim().length() >= 2);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so " AB12 " is checked as "AB12".
                checkModelNumber(modelInput.getText().toString().trim());
            }
        });

        // The new buttons are added after the existing children of Check's parent, and their
        // LinearLayout params expect that parent to be a LinearLayout.
        ViewGroup buttons = (ViewGroup) checkButton.getParent();
        Button scanButton = new Button(this);
        scanButton.setText(R.string.commissioning_model_scan_qr_code);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CommissioningCheckModelNumberActivity.this, QrCodeReaderActivity.class),
                        REQUEST_QR_CODE);
            }
        });
        buttons.addView(scanButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Button photoButton = new Button(this);
        photoButton.setText(R.string.commissioning_model_take_label_photo);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommissioningCheckModelNumberActivity.this, OCRCameraActivity.class);
                // EXTRA_OUTPUT has the camera write the full picture to this file, which readPhoto
                // reads back on RESULT_OK.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile()));
                startActivityForResult(intent, REQUEST_PHOTO);
            }
        });
        buttons.addView(photoButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onDestroy() {
        if (checkSubscription != null) {
            checkSubscription.unsubscribe();
        }
        if (photoSubscription != null) {
            photoSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scanner returns its result in data; the photo result carries nothing and is
        // read from the file.
        if (requestCode == REQUEST_QR_CODE && resultCode == Activity.RESULT_OK && data != null) {
            showModelNumber(data.getStringExtra("modelNumber"));
        } else if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK) {
            readPhoto();
        } else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_NO_CAMERA) {
            Toast.makeText(this, "No camera", Toast.LENGTH_SHORT).show();
        }
    }

    private File photoFile() {
        return new File(getCacheDir(), PHOTO_FILE);
    }

    /**
     * Puts a captured number into the field; an empty capture (a code that held no model number)
     * leaves the field as it is.
     */
    private void showModelNumber(String modelNumber) {
        // An empty result, whether from a code without a model number or a failed photo decode,
        // shows the toast and keeps what was typed.
        if (modelNumber != null && !modelNumber.isEmpty()) {
            modelInput.setText(modelNumber);
            modelInput.setSelection(modelInput.getText().length());
        } else {
            Toast.makeText(this, R.string.popup_modelNumberOops, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the code on the photo off the main thread, then shows the model number it holds.
     */
    private void readPhoto() {
        final File photo = photoFile();
        // Decoding a full photo is slow and memory-heavy, so it runs on the io scheduler and only
        // the result returns to the main thread.
        photoSubscription = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                return modelNumberOnPhoto(photo);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String modelNumber) {
                        showModelNumber(modelNumber);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure is shown the same way as a photo with no readable code.
                        showModelNumber("");
                    }
                });
    }

    /**
     * The model number that the code on the picture holds (QrCodeReaderActivity's rules); "" when
     * the file is no picture or shows no readable code.
     */
    static String modelNumberOnPhoto(File photo) {
        // Static and free of activity state, so it can run on any thread; every failure is folded
        // into "".
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(photo)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | OutOfMemoryError e) {
            return "";
        }
        if (bitmap == null) {
            return "";
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels;
        try {
            // One int per pixel: a 4000 x 3000 photo needs 12,000,000 ints, about 48 MB.
            pixels = new int[width * height];
        } catch (OutOfMemoryError e) {
            bitmap.recycle();
            return "";
        }
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Recycled once the pixels are copied, so the bitmap's memory is freed before the decoder
        // allocates its own.
        bitmap.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER has ZXing spend more time searching, which suits a single still picture
        // better than camera frames.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // MultiFormatReader tries every format it supports, not only QR codes.
            String text = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
            // Uses the scanner's own parsing, so a photo and a live scan of the same label give
            // the same number.
            return QrCodeReaderActivity.modelNumberFrom(text);
        } catch (NotFoundException e) {
            return "";
        } catch (Exception | OutOfMemoryError e) {
            return "";
        }
    }

    private void checkModelNumber(final String modelNumber) {
        // Disabled so a second tap can't start a parallel check; onNext or onError enables it
        // again.
        checkButton.setEnabled(false);
        if (checkSubscription != null) {
            // Drops any earlier check so that only the latest answer can open a dialog or the
            // appliance screen.
            checkSubscription.unsubscribe();
        }
        checkSubscription = ApplianceService.fetchModelInformation(modelNumber, new Subscriber<ModelInformation>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Enabled first, so the user can retry after any of the three outcomes below.
                checkButton.setEnabled(true);
                int code = HttpManager.getInstance().getStatusCode(e);
                if (code == 1000) {
                    startActivity(new Intent(CommissioningCheckModelNumberActivity.this, InvalidCertificateActivity.class));
                } else if (code == 401) {
                    startActivity(new Intent(CommissioningCheckModelNumberActivity.this, WelcomeActivity.class));
                } else {
                    new MessageDialog(CommissioningCheckModelNumberActivity.this,
                            R.string.popup_modelNumberOops,
                            R.string.popup_error_no_cache,
                            R.string.popup_button_OK,
                            null).show();
                }
            }

            @Override
            public void onNext(ModelInformation modelInformation) {
                checkButton.setEnabled(true);
                // An invalid number keeps the user on the form with a dialog that repeats the
                // screen's instruction.
                if (modelInformation.valid) {
                    saveAndOpen(modelNumber);
                } else {
                    new MessageDialog(CommissioningCheckModelNumberActivity.this,
                            R.string.popup_modelNumberOops,
                            R.string.popup_model_verify_content,
                            R.string.popup_button_OK,
                            null).show();
                }
            }
        });
    }

    /**
     * Keeps the accepted number for the appliance (the dashboard reads it as its serial number)
     * and opens the appliance screen with the extras the dashboard gave.
     */
    private void saveAndOpen(String modelNumber) {
        String jid = getIntent().getStringExtra("SelectedJid");
        // Without a jid nothing is saved, but the appliance screen still opens.
        if (jid != null) {
            ApplianceService.saveApplianceModel(jid, modelNumber);
            ApplianceManager.getInstance().setSerialNumberFor(jid, modelNumber, true);
        }
        String destination = getIntent().getStringExtra("DestinationActivity");
        if (destination != null) {
            try {
                // Copying this activity's intent passes on every dashboard extra; only the target
                // class and SelectedModelNumber are replaced by the destination and the checked
                // number.
                Intent intent = new Intent(getIntent());
                intent.setClass(this, Class.forName(destination));
                intent.putExtra("SelectedModelNumber", modelNumber);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                // no such screen: back to where the user came from
            }
        }
        // Runs on every path, including a missing or unknown destination, so this form never stays
        // on the back stack.
        finish();
    }
}
