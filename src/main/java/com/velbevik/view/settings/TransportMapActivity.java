/*
 * Shows a map image from the maps directory, named by the file_name_key intent extra, in a
 * pinch-zoom view. It first reads only the image's dimensions, then decodes it with a power-of-two
 * sample size so that large maps fit in memory. A missing file or an OutOfMemoryError closes the
 * activity.
 */
package com.velbevik.view.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.files.FilePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class TransportMapActivity extends BaseMtripActivity {

	private ImageViewTouch imageView;
	/**
	 * The decode target is never below three times this value, 240.
	 */
	private final int size = 80;

	@Override
	protected final void onCreateContent(Bundle paramBundle) {
		super.onCreateContent(paramBundle);
		setContentView(R.layout.guide_more_subway_activity);
		Analytics.trackScreen("Subway map");
		trackPage("Others/Map", true, false);
		TextView localTextView = (TextView) findViewById(R.id.titleDescription);
		// The app name is compared without regard to case to choose between the bus map and metro
		// map labels.
		if (getString(R.string.app_name).equalsIgnoreCase("Trondheim"))
			localTextView.setText(R.string.Bus_Map);
		else
			localTextView.setText(R.string.Metro_Map);
		try {
			Context localContext = getApplicationContext();
			String fileName = getIntent().getStringExtra("file_name_key");
			String filePath = FilePaths.getInstance(localContext).getMapsDir()
					+ "/" + fileName;
			File localFile = new File(filePath);
			if (!localFile.exists()) {
				finish();
				return;
			}
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
			// memory is allocated.
			BitmapFactory.decodeFile(filePath, bounds);
			int targetSize = Math.max(size * 3,
					AppSettings.getInstance(localContext).screenWidth / 2);
			int sampleSize = 1;
			// sample size: the power of two that brings the larger side down to targetSize
			if (bounds.outHeight > targetSize || bounds.outWidth > targetSize)
				sampleSize = (int) Math.pow(2, (int) Math
						.ceil(Math.log((double) targetSize
								/ Math.max(bounds.outHeight,
										bounds.outWidth))
								/ Math.log(0.5D)));
			BitmapFactory.Options options = new BitmapFactory.Options();
			// On API level 19 the sample size is capped at 2, so maps decode at a higher
			// resolution there.
			if (Build.VERSION.SDK_INT == 19)
				sampleSize = Math.min(sampleSize, 2);
			options.inSampleSize = sampleSize;
			options.inTempStorage = new byte[16384];
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			options.inDither = true;
			// RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

			// A failed decode leaves the activity open with no image set.
			if (bitmap == null)
				return;
			imageView = (ImageViewTouch) findViewById(R.id.image);
			imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
			imageView.setImageBitmap(bitmap);
			return;
		} catch (OutOfMemoryError e) {
			finish();
		}
	}

	@Override
	public final void onBack() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		imageView = null;
	}
}
