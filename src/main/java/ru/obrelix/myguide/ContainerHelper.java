/*
 * Loads an image stored inside a container file. A native lookup gives the entry's byte offset and
 * length, and the bitmap is decoded from a file stream moved forward to that offset.
 */
package ru.obrelix.myguide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ContainerHelper {

	// Читает картинку из контейнера; путь имеет вид "<файл контейнера>:<имя>"
	public static Bitmap getImage( String path ) {
        ByteBuffer bb_path	= StringHelper.getByteBuffer(path);
        
        // The returned array is read as offset at index 0 and length at index 1; a length of zero
        // or less skips the read and returns null.
        int[] filepos		= renderJNI.getFilePositionInContainer(bb_path);
        int offset			= filepos[0];
        int length			= filepos[1];
        Bitmap bitmap		= null;
        
        if( length > 0 )
        {
        	// Only the last colon splits the path, so the container file path may itself contain
        	// colons.
        	String filepath = path.substring(0, path.lastIndexOf(":"));
      
        	InputStream is = null;
        	try {
				is = new FileInputStream( filepath );
				
				// Decoding starts at the entry's offset; the length only decides whether to read
				// and does not bound the stream.
				is.skip(offset);
				
				bitmap			= BitmapFactory.decodeStream( is );
			} catch (IOException e) {
				// An I/O failure is printed and null is returned.
				e.printStackTrace();
			}
        	finally
        	{
        		if( is != null )
					try {
						is.close();
					} catch (IOException e) {
					}
        	}
        }
        
        return bitmap;
    }
}
