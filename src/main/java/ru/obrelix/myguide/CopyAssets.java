/*
 * Copies a tree of bundled assets into a data folder under external storage, rebuilding the folder
 * structure, and can mark that folder with a .nomedia file. The constructor captures the storage
 * root and the asset manager from a Context. copyDirectory walks the asset listing recursively,
 * creating each target folder before copyFile writes files into it.
 */
package ru.obrelix.myguide;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyAssets{
	
	private File m_externalStorage;
	private AssetManager assetManager;
	
	/**
	 * Every target path is built as storage root + this + "/" + asset path.
	 */
	static final String dataPath				= "/myguide";
	
	public CopyAssets( Context ctx ){
		m_externalStorage	= Environment.getExternalStorageDirectory();
	    assetManager		= ctx.getAssets();
	}

	/**
	 * Returns true only when the state equals MEDIA_MOUNTED; any other state, read-only included,
	 * gives false.
	 */
	public boolean isExternalStorageAvailable() {
		String extstate = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extstate)) {
		   // Все ок
			if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(extstate) ) {
				// Мы можем только читать медиданные...
				return false;
			}
			// Мы можем читать и писать медиданные
			return true;
		}
		// Что-то не так с медиданными, мы не можем ни читать, ни писать...
		return false;
	}
	
	public void copyDirectory(String targetDir)
	{
	    String list[] = null;
	    // If the target folder cannot be created, nothing under it is copied and no error is
	    // reported.
	    if (createDataDir(m_externalStorage + dataPath + "/" + targetDir))
	    	try {
	    		list = assetManager.list(targetDir);
			
	    		for(int i = 0; i < list.length; i++)
	    		{
	    			String file = list[i];
	    			// Файлы
	    			boolean isFile = file.contains(".");
	    			if (isFile)	
	    				copyFile(targetDir, file);
	    			// Директории
	    			else
	    			{// копируем вложенную дирректорию
	    				String save = targetDir + "/" + file;
	    				copyDirectory(save);
	    			}
	    		}
	    	} catch (IOException e) {
	    		// A listing failure ends the loop for this folder; entries already copied stay in
	    		// place.
	    		Log.e("MyGuide", "copyDirectory() " + e.toString());
	    	}
	}
 
 	public void copyFile(String targetDir, String filename)
 	{
 		Log.i("MyGuide", "copyFile " + targetDir+"/"+filename+"\n");
 		InputStream in = null;
 		FileOutputStream out = null;
 		String save_filename = targetDir+"/"+filename;
 		String newFile = m_externalStorage + dataPath + "/" + targetDir+"/"+filename;

 		try {

 			in = assetManager.open(save_filename, AssetManager.ACCESS_BUFFER);

 			File outFile = new File(newFile);
 			outFile.createNewFile();

 			out = new FileOutputStream(outFile);
 			byte[] buf = new byte[4*1024];
 			int bytesReaded;
 			// Copies in 4 KB chunks until read returns -1 at the end of the asset.
 			while((bytesReaded = in.read(buf)) > 0){
 				out.write(buf, 0, bytesReaded);
 			}           

 			in.close();
 			out.close();
 		} catch (IOException e) {
 			// Errors are logged and swallowed, so callers cannot tell that a copy failed; the
 			// finally block closes whichever streams were opened.
 			Log.e("MyGuide", "copyFile() " + e.toString());
 		}
 		finally{
 			if (in != null) {
 				try{
 					in.close();
 				}
 				catch(IOException e){
 				}
 			}
 			if (out != null) {
 				try{
 					out.close();
 				}
 				catch(IOException e){
 				}
 			}
 		}
 	}
 	
 	private boolean createDataDir(String targetDir) {
        File dir = new File(targetDir);
        // True if the folder already exists or it and any missing parents were created.
        return dir.exists() || dir.mkdirs();
	}
	
  public void create_nomedia_file()
  {
	  // Placed at the data folder root; createNewFile leaves an existing file untouched.
	  String nomedia_file	= m_externalStorage + dataPath + "/.nomedia";
	  
      File file = new File(nomedia_file);
      try {
	      file.createNewFile();
      } catch (IOException e) {
    	  Log.e("MyGuide", "create_nomedia_file() " + e.toString());
      }
	  
  }
}
