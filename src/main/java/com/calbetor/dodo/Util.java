/*
 * Shared helpers: a corner-rounding copy of a bitmap and a pair of string encrypt and decrypt
 * methods used for stored passwords. The two cipher methods are inverses: decrypt(encrypt(s))
 * returns s, both using the one key in KEY, the provider's default AES transformation, UTF-8 text
 * and unwrapped Base64.
 */
package com.calbetor.dodo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util {

	/**
	 * Both methods build their key from this field, so text encrypted here can only be decrypted
	 * with the same value.
	 */
	private static final byte[] KEY = "d0d0-m3ss3ng3r-k".getBytes();

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The corner radius is one eighth of the width; a 64-pixel-wide bitmap gets 8-pixel
		// corners.
		float roundPx = bitmap.getWidth() / 8f;
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle was already drawn, so the
		// second draw copies the image inside the mask and leaves the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		// NO_WRAP keeps the result on one line, so it can go into a single database column.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}
}
