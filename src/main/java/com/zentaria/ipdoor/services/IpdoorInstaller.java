package com.zentaria.ipdoor.services;

import com.zentaria.ipdoor.ui.IpdoorConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.linphone.core.Log;

/**
 * Unpacks an update archive into a directory and then deletes the archive.
 */
public class IpdoorInstaller {
	
	/**
	 * The "../" paths only work after the cd, so the archive must sit in the parent of
	 * targetDirectory and the command order must be kept.
	 */
	public static void install(String zipFile, String targetDirectory) 
    {	
		List<String> commands = new ArrayList<String>();
		commands.add("cd " + targetDirectory);
		commands.add("busybox unzip -o ../" + zipFile);
		commands.add("busybox chmod 666 *");
		commands.add("busybox rm ../" + zipFile);
		commands.add("busybox chmod 777 " + targetDirectory);
		
		List<String> resps = IpdoorConfig.execSystemProc(commands);
		
		for(String s : resps)
			Log.i("Ipdoor", s);
    }
	
	/**
	 * Unpacks basePath/target.zip into basePath/target, overwriting files with the same name.
	 * Parent directories are not created. Any IOException ends the loop and leaves the archive
	 * undeleted.
	 */
	public static void install1(String target, String basePath) 
    {	
		String zipFile = target + ".zip";
		try 
		{ 
			final int BUFFER = 1024;

			String filename; 
			// The trailing separator keeps a sibling such as "target2" from passing the prefix
			// check below.
			String targetPath = new File(basePath + "/" + target).getCanonicalPath() + File.separator;
			ZipInputStream zinstream =
			new ZipInputStream(new FileInputStream(basePath + "/" + zipFile)); 
			try
			{
			ZipEntry zentry = zinstream.getNextEntry(); 
			byte data[] = new byte[BUFFER]; 
			while (zentry != null) { 
			// get the name of the file to create
			filename = zentry.getName(); 
			
			// skip entries that would land outside the target directory
			File outFile = new File(basePath + "/" + target + "/" + filename);
			if(!outFile.getCanonicalPath().startsWith(targetPath))
			{
				zinstream.closeEntry();
				zentry = zinstream.getNextEntry();
				continue;
			}
			
			// create the new file 
			FileOutputStream outstream = new FileOutputStream(outFile); 
			try
			{
			// get the data out of the zip file and place
			// it in the new file we just created.
			int count;
			while ( (count = zinstream.read(data,0,BUFFER)) != -1)
			{
				outstream.write(data,0,count); 
			}
			}
			finally
			{
			outstream.close();
			}
			
			File configFile = new File(basePath + "/" + target + "/" + filename);
			// Passing false for ownerOnly makes the file readable by all users.
			configFile.setReadable(true, false);
			
			// Get the next one in the stream 
			zinstream.closeEntry();
			zentry = zinstream.getNextEntry();
			}
	
			// we are done with all the files
			}
			finally
			{
			// close the zip file
			zinstream.close();
			}
			File zipF = new File(basePath + "/" + zipFile);
			zipF.delete();
		}
		catch(FileNotFoundException e) 
		{ 
			e.printStackTrace();
		}
		catch (IOException e) 
		{ 
			e.printStackTrace();
		} 
    }
	
	public static void setWorldReadable(String file)
    {
		String c = "busybox chmod 777 " + file;
		IpdoorConfig.execSystemProc(c);
    }
}
