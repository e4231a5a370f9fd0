/*
 * Holds one listed recording: file name, formatted duration and size, full path and thumbnail
 * bitmap.
 */
package org.milelia.videocall;

import android.graphics.Bitmap;

public class DataHolder{
	Bitmap vIcon;
	String vName;
	String vLength;
	String vSize;
	String vPath;
	
	DataHolder(String name,String length,String size,String path, Bitmap icon){
		vName = name;
		vLength = length;
		vSize = size;
		vPath = path;
		vIcon = icon;
	}
}
