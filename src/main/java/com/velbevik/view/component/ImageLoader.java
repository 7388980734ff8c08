package com.velbevik.view.component;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

public final class ImageLoader {

    // Shows the image file of that name in the folder, or none when there is no such file.
    public static void load(String name, String folder, ImageView view, BitmapFactory.Options options) {
        File file = new File(folder, name);
        view.setImageBitmap(file.isFile() ? BitmapFactory.decodeFile(file.getPath(), options) : null);
    }
}
