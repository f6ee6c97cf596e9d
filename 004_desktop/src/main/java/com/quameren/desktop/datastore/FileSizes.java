package com.quameren.desktop.datastore;

import java.io.File;

import kotlin.Result;
import kotlin.ResultKt;

public final class FileSizes {
  // Length of the file, or 0 when it does not exist or cannot be read.
  private static final long safeLengthOf(File file) {
    Object result;
    try {
      // A missing file gives 0; any throw, such as SecurityException, is caught and also gives 0.
      result = Result.constructor_impl(file.exists() ? file.length() : 0L);
    } catch (Throwable e) {
      result = Result.constructor_impl(ResultKt.createFailure(e));
    }

    Object value = result;
    if (Result.isFailure_impl(value)) {
      value = 0L;
    }

    return ((Number) value).longValue();
  }

  public static final long lengthOf(File file) {
    return safeLengthOf(file);
  }
}
