/*
 * Stand-in for the SmartImage interface of the smart-image-view library, which no package
 * registry serves: only the member that Dodo implements.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
	Bitmap getBitmap(Context context);
}
