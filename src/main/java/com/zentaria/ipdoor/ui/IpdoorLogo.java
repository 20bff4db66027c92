/*
 * Writes a pair of logo bitmaps as PNG files into the app's private "img" directory. The bitmaps
 * are stored as SerializedBitmap so that the whole object can be serialized. saveToDest needs a
 * Context only to find the files directory.
 */
package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.zentaria.ipdoor.utils.SerializedBitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The pairing is fixed: bitmap1 is saved under logoName1 and bitmap2 under logoName2. destDevice
 * takes DEST_TARGA or DEST_MONITOR and is not used by saveToDest.
 */
public class IpdoorLogo implements Serializable {
	private static final long serialVersionUID = 1L;
	int destDevice;
	SerializedBitmap bitmap1,bitmap2;
	String logoName1,logoName2;
	public static final int DEST_TARGA=0,DEST_MONITOR=1;
	
	public IpdoorLogo(int destDevice,Bitmap b1,String name1,Bitmap b2,String name2){
		this.destDevice=destDevice;
		this.bitmap1=new SerializedBitmap(b1);
		this.logoName1=name1;
		this.bitmap2=new SerializedBitmap(b2);
		this.logoName2=name2;
	}
	
	/**
	 * Any exception, including a rejected name, is printed and swallowed. If the first write
	 * fails, the second file is not written.
	 */
	public void saveToDest(Context cntx){
		FileOutputStream out = null;

		try {
			Bitmap bitmap;
			File imgDir=new File(cntx.getFilesDir(),"img");
			if(!imgDir.exists())
				imgDir.mkdir();
			File fileName=resolveInDir(imgDir,this.logoName1);
			out = new FileOutputStream(fileName);
			bitmap = this.bitmap1.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			// The first stream is closed here because out is reassigned next. The finally block
			// only closes the second stream.
			out.close();
		    fileName=resolveInDir(imgDir,this.logoName2);
			out = new FileOutputStream(fileName);
			bitmap = this.bitmap2.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{
				if (out != null){
					out.close();
				}
			} catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths so that a name cannot leave dir. For example, "../x.png" resolves
	 * to the parent of img, fails the prefix check and throws.
	 */
	private static File resolveInDir(File dir,String name) throws IOException{
		File file=new File(dir.getPath()+"/"+name);
		String base=dir.getCanonicalPath()+File.separator;
		if(!file.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid logo name: "+name);
		return file;
	}
	
}
