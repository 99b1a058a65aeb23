package com.uzmap.pkg.uzkit.fineHttp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies a request body as its length, an input stream and a file name.
 */
public interface BodySource {
    long getLength();
    InputStream createInputStream() throws IOException;
    String getFileName();
}
