package com.zentaria.ipdoor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A bitmap that travels inside a serialized object, as PNG bytes.
 */
public class SerializedBitmap implements Serializable {
	private static final long serialVersionUID = 1L;
	private transient Bitmap bitmap;

	public SerializedBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] bytes = png.toByteArray();
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
