/*
 * Supplies a friend's avatar to the smart image loader, loading the friend's vCard over the
 * friend's account connection the first time and rounding its corners. The result is stored on the
 * Friend, so later calls return it without touching the network.
 */
package com.calbetor.dodo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.image.SmartImage;

import org.jivesoftware.smackx.packet.VCard;

/**
 * A friend's avatar, loaded once from the friend's vCard and then kept on the friend.
 */
public class SmackContactImage implements SmartImage {
	private Friend friend;

	public SmackContactImage(Context context, Friend friend) {
		this.friend = friend;
	}

	@Override
	public Bitmap getBitmap(Context context) {
		// A bitmap already on the friend is returned at once; only a missing one causes a vCard
		// request.
		if (friend.getAvatar() != null) {
			return friend.getAvatar();
		}
		try {
			VCard vCard = new VCard();
			vCard.load(friend.getAccount().getConnection(), friend.getEmail());
			byte[] bytes = vCard.getAvatar();
			Bitmap avatar = Util.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
			friend.setAvatar(avatar);
			return avatar;
		} catch (Exception e) {
			return null;
		}
	}
}
