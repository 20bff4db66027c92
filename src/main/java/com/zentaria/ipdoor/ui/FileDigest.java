/*
 * Computes the MD5 digest of the file at path resName by reading it in 1024-byte chunks; it
 * returns null if MD5 is unavailable, the file cannot be opened, or a read fails before end of
 * file.
 */
package com.zentaria.ipdoor.ui;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileDigest {

	static byte[] get(Context ctx, String resName) {
		MessageDigest md;
		File info;
		FileInputStream f;
		byte[] bytes = new byte[1024];
		byte[] digest = null;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			return digest;
		}

		info = new File(resName);
		try {
			f = new FileInputStream(info);
		} catch (FileNotFoundException e) {
			return digest;
		}

		// Read the file
		try {
			while (true) {
				int len = f.read(bytes);
				// read returns -1 at end of file, and the digest is finished only there.
				if (len <= 0) {
					digest = md.digest();
					break;
				}
				md.update(bytes, 0, len);
			}
		} catch (IOException e) {
		}

		finally {
			try {
				f.close();
			} catch (IOException e) {
			}
		}
		return digest;
	}
}
