/*
 * UploadSource backed by a byte array held by reference: the size is the array length and the name
 * is the given fileName. Each openStream call returns a new stream positioned at the start, so the
 * data can be read more than once.
 */
package com.elmetia.upload.file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BytesFile implements UploadSource
{
	private String fileName;
	private byte[] bytes;
	public BytesFile(final String fileName, final byte[] bytes)
	{
		this.fileName = fileName;
		this.bytes = bytes;
	}
	@Override
	public long getSize()
	{
		return this.bytes.length;
	}

	@Override
	public String getName()
	{
		return this.fileName;
	}

	@Override
	public InputStream openStream() throws IOException
	{
		return new ByteArrayInputStream(this.bytes);
	}

}
