package com.seltavio.common.mx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a channel manager's method that handles one message type: its parameters are the channel
 * the message came in on and the message, and the type of the second picks the messages it gets.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MessageHandler {
}
