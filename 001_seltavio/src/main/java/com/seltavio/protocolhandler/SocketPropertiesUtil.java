package com.seltavio.protocolhandler;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.tomcat.util.net.SocketProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for logging.
 */
public final class SocketPropertiesUtil
{
   private static final Logger LOGGER = LoggerFactory.getLogger(SocketPropertiesUtil.class);

   private SocketPropertiesUtil()
   {
      
   }


   /**
    * Dumps the given SocketProperties object to the logger for debugging.
    *
    * Note that this can be quite expensive to initialize the logging string.
    * This method will first check to see if trace mode is enabled.
    *
    * @param pProperties
    */
   public static void dumpSocketProperties(SocketProperties pProperties)
   {
      // Checked first so the reflective string is never built when trace is off.
      if (!LOGGER.isTraceEnabled())
      {
         return;
      }

      if (pProperties == null)
      {
         LOGGER.trace("dumpSocketProperties(): pProperties is null.");
         return;
      }

      // Reflection lists every field of the properties object without needing each getter.
      LOGGER.trace(ToStringBuilder.reflectionToString(pProperties));
   }
}
