/*
 * Shows two logo slots, lets the user replace either one with a PNG picked from the gallery or
 * delete both, and sends the current pair to the selected device. Chosen images are downscaled by
 * decodeUri, shown, and written as PNG files under the external storage root, so refresh can
 * reload them on every resume. When no file exists, refresh falls back to bundled drawables. The
 * save button wraps bitmap1 and bitmap2 in an IpdoorLogo, and ExportLogoTask writes it over a
 * socket on a background thread, then closes the screen.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.services.IpdoorServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class LogoActivity extends android.app.Activity {
	public static final String LOGO_TARGA1 		= "img/logo1.png",
			                   LOGO_TARGA2 		= "img/logo2.png";
	public static final String LOGO_MONITOR 	= "ipdoor/logo3.png";
	/**
	 * Paths relative to the external storage root; refresh, the delete button and onActivityResult
	 * all resolve these two against Environment.getExternalStorageDirectory().
	 */
	public static final String LOGO_TARGA1_LOCAL = "ipdoor/logo1.png",
                               LOGO_TARGA2_LOCAL = "ipdoor/logo2.png";

	
	/**
	 * Lets the anonymous listeners and the inner task reach the activity, where a bare this would
	 * mean the listener itself.
	 */
	private Activity my = this;
	private Button saveBtn, exitBtn, logo1Btn, logo2Btn, deleteBtn;
	private ImageView logo1, logo2;
	/**
	 * Hold the images that the save button sends; refresh fills them from the saved files or the
	 * bundled fallbacks, and a successful pick overwrites one of them.
	 */
	private Bitmap bitmap1, bitmap2;
	private IpdoorLogo logoConf;

	/**
	 * Request codes that tell onActivityResult which slot the picked image belongs to.
	 */
	private static final int PICK_IMAGE_1 = 1;
	private static final int PICK_IMAGE_2 = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo_activity);
        
		logo1 = (ImageView) findViewById(R.id.logo1);
		logo2 = (ImageView) findViewById(R.id.logo2);

		saveBtn = (Button) findViewById(R.id.dev_cfg_save_b);
		saveBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The IpdoorLogo is built at click time, so it carries whatever bitmaps refresh or
				// the latest pick left in the fields.
				logoConf = new IpdoorLogo(0, bitmap1, "logo1.png", bitmap2, "logo2.png");
				// The target address comes from whichever device is currently selected in
				// Static.listDevices.
				ExportLogoTask task = new ExportLogoTask(my, logoConf, Static.listDevices.getSelectedDevice().getAddress());
				// Runs on the thread-pool executor, so the export does not wait behind other
				// AsyncTasks queued on the serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		exitBtn = (Button) findViewById(R.id.dev_cfg_exit_b);
		exitBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				my.finish();
			}
		});
		deleteBtn = (Button) findViewById(R.id.dev_cfg_delete_b);
		deleteBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				File logoFile;
				// After both files are removed, refresh finds neither one and reloads the bundled
				// fallback images into the views and bitmaps.
				File root = Environment.getExternalStorageDirectory();
				logoFile = new File(root, LOGO_TARGA1_LOCAL);
				if(logoFile.exists()) logoFile.delete();
				logoFile = new File(root, LOGO_TARGA2_LOCAL);
				if(logoFile.exists()) logoFile.delete();
				refresh();
			}
		});
        logo1Btn = (Button) findViewById(R.id.change_logo1);
        logo1Btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Opens the gallery limited to PNG images; the result arrives in onActivityResult
                // under PICK_IMAGE_1.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/png");
                startActivityForResult(intent, PICK_IMAGE_1);
            }
        });
        logo2Btn = (Button) findViewById(R.id.change_logo2);
        logo2Btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/png");
                startActivityForResult(intent, PICK_IMAGE_2);
            }
        });
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		// Back never closes this screen; when the hide-system-bar preference is nonzero it only
		// switches the system bars to low-profile mode.
		if (IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, IpdoorPreferences.PREFERENCE_HIDE_SYSTEM_BAR) != 0)
			getWindow().getDecorView().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Creates the ipdoor folder that both LOCAL paths live in, so the later FileOutputStream
		// for a picked logo has a parent directory to write into.
		File f = new File(Environment.getExternalStorageDirectory(), "ipdoor");
		if (!f.exists())
			f.mkdir();
		refresh();
	}

    /**
     * Loads each slot independently: a saved file is used both for the view and for the bitmap
     * sent on save, otherwise a bundled drawable is used.
     */
    public void refresh(){
		File logoFile;
		File root = Environment.getExternalStorageDirectory();
        logoFile = new File(root, LOGO_TARGA1_LOCAL);
        if(logoFile.exists()){
            Drawable d = Drawable.createFromPath(logoFile.getAbsolutePath());
            logo1.setImageDrawable(d);
            bitmap1 = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
        }
        else{
           	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    // The fallback bitmap is decoded at half width and height (inSampleSize 2), while the
		    // view shows the full drawable.
		    bmOptions.inSampleSize =2;
            logo1.setImageDrawable(getResources().getDrawable(R.drawable.robo));
            bitmap1 = BitmapFactory.decodeResource(my.getResources(), R.drawable.robo, bmOptions);
        }
        logoFile = new File(root, LOGO_TARGA2_LOCAL);
        if(logoFile.exists()){
            Drawable d = Drawable.createFromPath(logoFile.getAbsolutePath());
            logo2.setImageDrawable(d);
            bitmap2 = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
        }
        else{
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    bmOptions.inSampleSize =2;
            logo2.setImageDrawable(getResources().getDrawable(R.drawable.robo_1));
            bitmap2 = BitmapFactory.decodeResource(my.getResources(), R.drawable.robo_1, bmOptions);
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A successful pick for either slot is decoded, shown, kept as that slot's bitmap and
            // saved to its LOCAL file; any other result, including a cancelled pick, falls to the
            // final else and shows the error toast.
            if (requestCode == PICK_IMAGE_1 && resultCode == Activity.RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { android.provider.MediaStore.Images.Media.DATA };
                // Get the cursor
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // Move to first row
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imgDecodableString = cursor.getString(columnIndex);
                cursor.close();
                try {
					// A FileNotFoundException from opening the picked Uri is caught below and
					// shown as the logo error toast.
					Bitmap bitmap = decodeUri(selectedImage);
					logo1.setImageBitmap(bitmap);
					this.bitmap1 = bitmap;
					File logoFile;
					File root = Environment.getExternalStorageDirectory();
					logoFile = new File(root, LOGO_TARGA1_LOCAL);
					// The old file is deleted before writing, so the slot's file holds only the
					// newly compressed PNG.
					if(logoFile.exists())
						logoFile.delete();
					FileOutputStream out = null;
					
					try {
					    out = new FileOutputStream(logoFile);
					    // compress returns false when encoding fails, which is reported with the
					    // same toast as an exception.
					    if (!bitmap1.compress(Bitmap.CompressFormat.PNG, 100, out))
					        Toast.makeText(my, my.getString(R.string.image_logo_error), Toast.LENGTH_LONG).show();
					    // PNG is a lossless format, the compression factor (100) is ignored
					} catch (Exception e) {
					    e.printStackTrace();
					    Toast.makeText(my, my.getString(R.string.image_logo_error), Toast.LENGTH_LONG).show();
					} finally {
					    try {
					        if (out != null) {
					            out.close();
					        }
					    } catch (IOException e) {
					        e.printStackTrace();
					    }
					}
				} 
				catch (FileNotFoundException e1) { e1.printStackTrace(); Toast.makeText(my, my.getString(R.string.image_logo_error), Toast.LENGTH_LONG).show(); }
            }
            else if (requestCode == PICK_IMAGE_2 && resultCode == Activity.RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { android.provider.MediaStore.Images.Media.DATA };
                // Get the cursor
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // Move to first row
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imgDecodableString = cursor.getString(columnIndex);
                cursor.close();
                try {
					Bitmap bitmap = decodeUri(selectedImage);
					logo2.setImageBitmap(bitmap);
					this.bitmap2 = bitmap;
					File logoFile;
					File root = Environment.getExternalStorageDirectory();
					logoFile = new File(root, LOGO_TARGA2_LOCAL);
					if(logoFile.exists())
						logoFile.delete();
					FileOutputStream out = null;
					
					try {
					    out = new FileOutputStream(logoFile);
					    if (!bitmap2.compress(Bitmap.CompressFormat.PNG, 100, out))
					        Toast.makeText(my, my.getString(R.string.image_logo_error), Toast.LENGTH_LONG).show();
					    // PNG is a lossless format, the compression factor (100) is ignored
					} catch (Exception e) {
					    e.printStackTrace();
					    Toast.makeText(my, my.getString(R.string.image_logo_error), Toast.LENGTH_LONG).show();
					} finally {
					    try {
					        if (out != null) {
					            out.close();
					        }
					    } catch (IOException e) {
					        e.printStackTrace();
					    }
					}
				} 
				catch (FileNotFoundException e1) { e1.printStackTrace(); Toast.makeText(my, my.getString(R.string.image_logo_error), Toast.LENGTH_LONG).show(); }
			}
            else
                Toast.makeText(my, my.getString(R.string.image_logo_error), Toast.LENGTH_LONG).show();
	}

	/**
	 * Closes a stream if there is one, logging rather than rethrowing a close failure so it cannot
	 * hide the result of a finally block.
	 */
	private static void closeQuietly(InputStream is) {
		if (is == null) return;
		try { is.close(); } catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Reads the image bounds first, then decodes again with a power-of-two sample size. For
	 * 1000x800 the loop halves to 500x400, 250x200 and 125x100, giving scale 8 and a bitmap near
	 * 125x100. If the bounds cannot be read, outWidth is -1, the first check breaks, and scale
	 * stays 1.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
	
		// Decode dimensions
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream is = getContentResolver().openInputStream(selectedImage);
		try { BitmapFactory.decodeStream(is, null, o); }
		finally { closeQuietly(is); }
	
		// The new size we want to scale to
		final int REQUIRED_SIZE = 100;
	
		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// Stops before either side would drop below REQUIRED_SIZE, so the shorter side of the
		// result stays at least 100 when the source is that large.
		while (true) {
		    if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
		        break;
		    width_tmp /= 2;
		    height_tmp /= 2;
		    scale *= 2;
		}
	
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		is = getContentResolver().openInputStream(selectedImage);
		try { return BitmapFactory.decodeStream(is, null, o2); }
		finally { closeQuietly(is); }
	}
	
	/**
	 * Sends one IpdoorLogo to one address while the progress dialog set up by init is shown.
	 */
	private class ExportLogoTask extends DialogAsyncTask {
		IpdoorLogo logoConf;
		String address;
		
		ExportLogoTask(Activity my, IpdoorLogo logoConf, String address){
			activity = my;
			this.logoConf = logoConf;
			this.address = address;
			init(my.getString(R.string.sending), my.getString(R.string.wait), 0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Any failure only shows a toast on the UI thread; onPostExecute still runs
			// afterwards.
			try { send(address); }
			catch(Exception e) { 
				my.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(my, R.string.send_logo_error, Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;		
		}
		@Override
		protected void onPostExecute(Void param) {
			// Dismisses the dialog and closes the activity whether or not the send succeeded.
			terminate();
			my.finish();
		}
		
		/**
		 * Sends the secured command line, waits for one reply line, then serializes logoConf over
		 * the same socket and waits for a second reply before closing. The socket is closed in
		 * finally even when a read or write fails.
		 */
		public void send(String address) throws IOException{
			Socket socket = IpdoorServer.buildSocket(address);
			try {
			BufferedReader in  = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			// The PrintWriter was built with auto-flush, so println sends the command before the
			// reply is read.
			out.println(IpdoorServer.secure("SI\r"));
			/* attendo risposta */		in.readLine();
			// The object stream is created only after the first reply, so its header and the
			// serialized logo follow the command acknowledgement.
			ObjectOutputStream oOut = new ObjectOutputStream(socket.getOutputStream());
			oOut.writeObject(logoConf);
			// Invio i dati
			oOut.flush();
			/* attendo risposta */		in.readLine();
			in.close(); out.close();
			oOut.close();
			} finally {
				socket.close();
			}
		}
	}
}
