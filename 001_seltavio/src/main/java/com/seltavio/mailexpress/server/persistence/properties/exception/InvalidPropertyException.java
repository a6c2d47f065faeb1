/*
 * Signals a property whose value is rejected, carrying the property name, a message and,
 * optionally, the underlying cause.
 */
package com.seltavio.mailexpress.server.persistence.properties.exception;

public class InvalidPropertyException extends PropertyException
{
  public InvalidPropertyException(String pProperty, String pMessage)
  {
    super(pProperty, pMessage);
  }

  public InvalidPropertyException(String pProperty, String pMessage, Throwable pCause)
  {
    super(pProperty, pMessage, pCause);
  }
}
