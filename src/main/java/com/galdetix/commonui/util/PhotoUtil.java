/*
 * Decodes images with sampling so they fit a target size, and stores and reads one background JPEG
 * in a fixed subfolder of the external Pictures directory. createImageFile, getFullPhotoPath and
 * saveAndCompressImage all name the same file, so each save replaces what getBitmapFromFile later
 * reads.
 */
package com.galdetix.commonui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUtil 
{
	public static Bitmap ShrinkBitmap( String file, int width, int height )
	{
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		// With bounds-only decoding, decodeFile allocates no pixels and only fills outWidth and
		// outHeight, which the ratios below depend on.
		bmpFactoryOptions.inJustDecodeBounds = true;
		// read only the image bounds
		Bitmap bitmap = BitmapFactory.decodeFile( file, bmpFactoryOptions );
	
		// Example: a 4000x3000 image with a target of 800x600 gives heightRatio ceil(5.0)=5 and
		// widthRatio ceil(5.0)=5, so inSampleSize is 5.
		int heightRatio = (int) Math.ceil( bmpFactoryOptions.outHeight / (float) height );
		int widthRatio = (int) Math.ceil( bmpFactoryOptions.outWidth / (float) width );

		// If neither ratio exceeds 1, inSampleSize keeps its default and the image is decoded at
		// full size; small images are never scaled up.
		if( ( heightRatio > 1 ) || ( widthRatio > 1 ) )
		{
			if( heightRatio > widthRatio )
			{
				bmpFactoryOptions.inSampleSize = heightRatio;
			}
			else
			{
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}

		// decode to bmp
		bmpFactoryOptions.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile( file, bmpFactoryOptions );
		return bitmap;
	}

	public static File createImageFile() throws IOException 
	{
		File directory = new File( Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + File.separator + "AcmeHome" );
		directory.mkdirs();
		File image = new File( Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + File.separator + "AcmeHome" + File.separator + "AcmeHomeBackground.jpg" );
		// createNewFile leaves an existing file untouched, so repeated calls return the same file,
		// and the stream opened later overwrites it.
		image.createNewFile();
		return image;
	}
	
	public static Bitmap getBitmapFromFile( File storedImageFile )
	{
		Bitmap bitMap = null;

		// Returns null when the file is absent.
		if( storedImageFile.exists() )
		{
        	bitMap = BitmapFactory.decodeFile( storedImageFile.getAbsolutePath() );
		}

		return bitMap;
	}

	public static String getFullPhotoPath()
	{
		return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES			
				+ File.separator + "AcmeHome"
				+ File.separator + "AcmeHomeBackground.jpg";
	}

	public static String getPhotoPath()
	{
		return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES			
				+ File.separator + "AcmeHome";
	}
	
	public static void saveAndCompressImage( Bitmap bitmap )
	{
		try
		{
			File imageFile = createImageFile();
			FileOutputStream fOut = new FileOutputStream( imageFile );

			// Encodes at JPEG quality 90. Any exception is printed and swallowed, so the caller
			// gets no failure signal.
			bitmap.compress( Bitmap.CompressFormat.JPEG, 90, fOut );
			fOut.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
}
