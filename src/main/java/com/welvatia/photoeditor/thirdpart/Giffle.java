/*
 * Native methods, bound to the gifflen library loaded at class initialization, that write pixel
 * frames to an output file.
 */
package com.welvatia.photoeditor.thirdpart;

public class Giffle
{
	static
	{
        System.loadLibrary("gifflen");
	}
	
	public native int AddFrame(int[] pixels);
	
	public native int Init(String outfile, int width, int height, int delay, int framePerSecond, int loops);
	
	public native void Close();
}
