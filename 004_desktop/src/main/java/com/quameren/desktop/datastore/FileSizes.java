package com.quameren.desktop.datastore;

import java.io.File;


public final class FileSizes {
  // Length of the file, or 0 when it does not exist or cannot be read.
  private static final long safeLengthOf(File file) {
    long value;
    try {
      // A missing file gives 0; any throw, such as SecurityException, is caught and also gives 0.
      value = file.exists() ? file.length() : 0L;
    } catch (Throwable e) {
      value = 0L;
    }

    return value;
  }

  public static final long lengthOf(File file) {
    return safeLengthOf(file);
  }
}
