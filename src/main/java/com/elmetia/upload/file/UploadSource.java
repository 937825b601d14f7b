/*
 * Describes one uploaded file part by its size, its name and a stream over its content.
 */
package com.elmetia.upload.file;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of one file part of a multipart upload.
 */
public interface UploadSource
{
	long getSize();

	String getName();

	InputStream openStream() throws IOException;
}
