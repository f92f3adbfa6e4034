/*
 * Wraps an already-encoded JSON byte array as typed content: length reports the array size and
 * writeTo copies the bytes unchanged to the given stream.
 */
package com.galdetix.net.mime;

import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public class JsonTypedOutput implements TypedOutput, TypedInput {
  private final String mMimeType;
  private final byte[] mJsonBytes;

  JsonTypedOutput(byte[] json, String charset) {
    mJsonBytes = json;

    // The charset is only used as a label; for example "UTF-8" gives "application/json;
    // charset=UTF-8".
    mMimeType = "application/json; charset=" + charset;
  }

  @Override
  public String fileName() {
    return null;
  }

  @Override
  public long length() {
    return mJsonBytes.length;
  }

  @Override
  public String mimeType() {
    return mMimeType;
  }

  @Override
  @SneakyThrows
  public void writeTo(OutputStream out) {
    out.write(mJsonBytes);
  }

  @Override
  public InputStream in() {
    return null;
  }

}
