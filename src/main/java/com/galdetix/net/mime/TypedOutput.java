package com.galdetix.net.mime;

import java.io.OutputStream;

public interface TypedOutput {

  /**
   * May be null; both implementations here return null.
   */
  String fileName();

  long length(); // Length of the content.

  String mimeType();

  void writeTo(OutputStream out); // writes to output stream
}
