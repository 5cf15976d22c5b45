/*
 * Builds Dodo through its lifecycle, delivers the service starts it recorded, and runs pending
 * main-looper work. It then prints the title, the text of every visible TextView in its window,
 * and each activity it started. It asserts nothing.
 */
package com.calbetor.dodo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts Dodo as the system would and prints its first screen; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		Activity dodo = Robolectric.buildActivity(Dodo.class).setup().get();
		// Runs after setup so that the starts recorded during creation get delivered. The idle
		// that follows runs whatever they posted to the main looper before anything is printed.
		Xmpp.deliverStarts();
		ShadowLooper.idleMainLooper();
		System.out.println("activity: " + dodo.getClass().getSimpleName() + ", title: " + dodo.getTitle());
		print(dodo.getWindow().getDecorView());
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			System.out.println("started activity: " + next.getComponent().getShortClassName());
		}
	}

	void print(View view) {
		// Returning here also skips every child, since an invisible parent hides its whole
		// subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
