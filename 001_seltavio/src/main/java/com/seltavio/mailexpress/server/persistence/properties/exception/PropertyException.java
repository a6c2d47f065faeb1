/*
 * Checked base exception for property errors that keeps the failing property's name next to the
 * usual message and cause, so a handler can report which property failed through getProperty.
 */
package com.seltavio.mailexpress.server.persistence.properties.exception;

public class PropertyException extends Exception
{
  private final String property;

  /**
   * Leaves the message and cause null; only the property name is recorded.
   */
  public PropertyException(String pProperty)
  {
    property = pProperty;
  }

  public PropertyException(String pProperty, String pMessage)
  {
    super(pMessage);
    property = pProperty;
  }

  public PropertyException(String pProperty, String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
    property = pProperty;
  }

  public PropertyException(String pProperty, Throwable pCause)
  {
    super(pCause);
    property = pProperty;
  }

  public String getProperty()
  {
    return property;
  }
}
