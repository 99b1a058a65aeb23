/*
 * Supplies a file's size, a fresh stream over it and its name for one form part.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file part, sent under the file's own name.
 */
public class BodyFile extends Body {

	private final File mFile;

	public BodyFile(String name, File file) {
		super(name);
		mFile = file;
	}

	@Override
	public long getLength() {
		// Read on each call. The file must keep its size until the body is written, because the
		// declared length is summed from this value.
		return mFile.length();
	}

	@Override
	public InputStream createInputStream() throws IOException {
		return new FileInputStream(mFile);
	}

	@Override
	public String getFileName() {
		return mFile.getName();
	}
}
