// A small working stand-in of Google Play's APK expansion zip library, which Maven Central does not
// serve, written from MovieTexture's calls and Android's documented rules for expansion files. The
// plug-in jar leaves it out; the game brings the real library.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

	/**
	 * Opens main.<mainVersion>.<package>.obb and patch.<patchVersion>.<package>.obb in
	 * <external storage>/Android/obb/<package>/, skipping one that is not there.
	 */
	public static ZipResourceFile getAPKExpansionZipFile( Context context , int mainVersion , int patchVersion ) throws IOException
	{
		String packageName = context.getPackageName();
		File obbDir = new File( Environment.getExternalStorageDirectory() , "Android/obb/" + packageName );
		// Unlike the Play library, which returns null when no expansion file is found, this stub
		// always returns a ZipResourceFile, possibly empty.
		ZipResourceFile zipFile = new ZipResourceFile();
		// The patch file is added last, so that its entries stand over the main file's.
		zipFile.addPatchFile( new File( obbDir , "main." + mainVersion + "." + packageName + ".obb" ) );
		zipFile.addPatchFile( new File( obbDir , "patch." + patchVersion + "." + packageName + ".obb" ) );
		return zipFile;
	}
}
