/*
 * Exception that carries only a property name, with no message or cause.
 */
package com.seltavio.mailexpress.server.persistence.properties.exception;

public class MissingPropertyException extends PropertyException
{
  public MissingPropertyException(String pProperty)
  {
    super(pProperty);
  }
}
