// Stand-in for PhotoPicker (not served): opens PhotoPickerActivity, which returns up to count picture paths.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;

public class PhotoPicker {
    public static final int REQUEST_CODE = 233;
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    static final String EXTRA_MAX_COUNT = "MAX_COUNT";

    public static PhotoPicker builder() {
        return new PhotoPicker();
    }

    public void checkPermission(Activity activity, int count) {
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, count);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
