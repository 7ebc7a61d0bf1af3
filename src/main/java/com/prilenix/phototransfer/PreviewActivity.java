/*
 * Shows one image file full screen. start() packs a path and a title into an Intent. onCreate
 * closes at once when the path is blank or the file is missing; otherwise it decodes the file into
 * a PinchImageView. A tap on the image or the title closes the screen.
 */
package com.prilenix.phototransfer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import java.io.File;

public class PreviewActivity extends Activity {

    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_IMAGE_TITLE = "image_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview);

        PinchImageView previewImage = findViewById(R.id.previewImage);
        TextView previewTitle = findViewById(R.id.previewTitleText);

        String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        String imageTitle = getIntent().getStringExtra(EXTRA_IMAGE_TITLE);

        previewTitle.setText(imageTitle == null ? "" : imageTitle);

        if (imagePath == null || imagePath.trim().isEmpty()) {
            finish();
            return;
        }

        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            finish();
            return;
        }

        // The whole file is decoded at full resolution; if decoding returns null, the view stays
        // empty but the screen stays open.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap != null) {
            previewImage.setImageBitmap(bitmap);
        }

        // PinchImageView turns only confirmed single taps into clicks, so a double tap resets the
        // zoom without closing the preview.
        previewImage.setOnClickListener(v -> finish());
        previewTitle.setOnClickListener(v -> finish());
    }

    public static void start(Activity activity, String imagePath, String imageTitle) {
        Intent intent = new Intent(activity, PreviewActivity.class);
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
        intent.putExtra(EXTRA_IMAGE_TITLE, imageTitle);
        activity.startActivity(intent);
    }
}
