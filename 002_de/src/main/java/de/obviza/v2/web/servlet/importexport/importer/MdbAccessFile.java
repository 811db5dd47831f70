/*
 * Lets libmdb read an Access database through its RandomAccess interface by passing each call
 * straight to a read-only RandomAccessFile.
 */
package de.obviza.v2.web.servlet.importexport.importer;

import java.io.IOException;
import java.io.RandomAccessFile;

import mdbtools.publicapi.RandomAccess;

/**
 * An mdb file opened read-only for libmdb.
 */
public class MdbAccessFile implements RandomAccess
{

	private final RandomAccessFile file;

	public MdbAccessFile(String path) throws IOException
	{
		// Mode "r" opens the file read-only and fails with an IOException if the file does not
		// exist.
		file = new RandomAccessFile(path, "r");
	}

	public void close() throws IOException
	{
		file.close();
	}

	public long length() throws IOException
	{
		return file.length();
	}

	public void seek(long position) throws IOException
	{
		file.seek(position);
	}

	public long read(byte[] buffer, int offset, int length) throws IOException
	{
		// Returns the number of bytes read, or -1 at the end of the file.
		return file.read(buffer, offset, length);
	}
}
