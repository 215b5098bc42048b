// A small working stand-in of Google Play's APK expansion zip library, which Maven Central does not
// serve, written from MovieTexture's calls and Android's documented rules for expansion files. The
// plug-in jar leaves it out; the game brings the real library.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile {

	private static class Entry {
		final File file;
		final long offset;
		final long length;

		Entry( File file , long offset , long length )
		{
			this.file = file;
			this.offset = offset;
			this.length = length;
		}
	}

	private final Map<String, Entry> _entries = new HashMap<String, Entry>();

	/**
	 * Adds the entries of a zip, over those of the same name already added. A file that is not
	 * there is skipped.
	 */
	void addPatchFile( File zip ) throws IOException
	{
		if( !zip.exists() )
		{
			return;
		}
		try ( ZipFile zipFile = ZipFile.builder().setFile( zip ).get() ) {
			for( ZipArchiveEntry entry : Collections.list( zipFile.getEntries() ) )
			{
				// Entries are stored uncompressed, so their bytes lie in the file as they are.
				this._entries.put( entry.getName() , new Entry( zip , entry.getDataOffset() , entry.getCompressedSize() ) );
			}
		}
	}

	/**
	 * Gives the entry's bytes in place: the zip opened read-only, the offset of the entry's data and
	 * its length.
	 */
	public AssetFileDescriptor getAssetFileDescriptor( String assetPath ) throws FileNotFoundException
	{
		Entry entry = this._entries.get( assetPath );
		if( entry == null )
		{
			// A missing entry throws here, unlike the Play library, which returns null.
			throw new FileNotFoundException( assetPath + " is in no expansion file" );
		}
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open( entry.file , ParcelFileDescriptor.MODE_READ_ONLY );
		return new AssetFileDescriptor( pfd , entry.offset , entry.length );
	}
}
