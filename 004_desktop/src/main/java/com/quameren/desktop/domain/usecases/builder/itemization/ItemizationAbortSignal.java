package com.quameren.desktop.domain.usecases.builder.itemization;

/**
 * Control-flow exception with no message, no cause, no suppression and no stack trace.
 */
final class ItemizationAbortSignal
extends RuntimeException
{
  public ItemizationAbortSignal()
  {
    // Suppression and the stack trace are disabled, so throwing is cheap; getMessage and getCause
    // return null.
    super(null, null, false, false);
  }
}
