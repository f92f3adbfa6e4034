package com.galdetix.net.mime;

import java.io.InputStream;

/**
 * Content that can be read back along with its MIME type.
 */
public interface TypedInput {
    String mimeType();
    long length(); // Length of the content.
    InputStream in() ; // Input stream of content
}
