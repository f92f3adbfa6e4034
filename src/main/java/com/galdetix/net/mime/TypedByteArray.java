/*
 * Holds a byte array with a MIME type and exposes it both ways: in opens a new
 * ByteArrayInputStream over the same array on each call, and writeTo writes the whole array out.
 */
package com.galdetix.net.mime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public class TypedByteArray implements TypedInput, TypedOutput {

  private final String mMimeType;
  private final byte[] mBytes;

  public TypedByteArray(String mimeType, byte[] bytes) {
    // A null type falls back to "application/unknown", while null bytes fail at once because
    // length, in and writeTo all read the array.
    if (mimeType == null) mimeType = "application/unknown";
    if (bytes == null) throw new NullPointerException("bytes");

    mMimeType = mimeType;
    mBytes = bytes;
  }

  public byte[] getBytes() {
    return mBytes;
  }

  @Override
  public String fileName() {
    return null;
  }

  @Override
  public InputStream in() {
    return new ByteArrayInputStream(mBytes);
  }

  @Override
  public long length() {
    return mBytes.length;
  }

  @Override
  public String mimeType() {
    return mMimeType;
  }

  @Override
  @SneakyThrows
  public void writeTo(OutputStream out) {
    out.write(mBytes);
  }

}
