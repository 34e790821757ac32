/*
 * Existence checks and directory creation, made mutually exclusive by synchronizing every method
 * on the class.
 */
package ru.obrelix.myguide;

import java.io.File;

public class Utils {
	protected synchronized static boolean exists(File dirs){
		return dirs.exists();
	}
	protected synchronized static boolean mkDirs(File dirs){
		return dirs.mkdirs();
	}
	protected synchronized static boolean existsCreate(File dirs){
		return dirs.exists() || dirs.mkdirs();
	}
}
