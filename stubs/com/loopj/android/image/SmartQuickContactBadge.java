/*
 * Stand-in for the SmartQuickContactBadge of the smart-image-view library, which no package
 * registry serves: a QuickContactBadge that loads a SmartImage off the UI thread and shows it,
 * keeping its current image when the SmartImage has none.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartQuickContactBadge extends QuickContactBadge {
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(2);

	public SmartQuickContactBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(final SmartImage image) {
		threadPool.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = image.getBitmap(getContext());
				if (bitmap != null) {
					post(new Runnable() {
						public void run() {
							setImageBitmap(bitmap);
						}
					});
				}
			}
		});
	}
}
