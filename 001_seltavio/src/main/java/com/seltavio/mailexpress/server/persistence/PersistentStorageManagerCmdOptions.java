package com.seltavio.mailexpress.server.persistence;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.Logger;

public class PersistentStorageManagerCmdOptions 
{	
	// get our logger instance
    private static final Logger LOGGER = 
    	Logger.getLogger(PersistentStorageManagerCmdOptions.class);

    /** The resource bundle. */
    private static ResourceBundle resourceBundle 
    ;
    static {
    	final String	RESOURCE_BUNDLE = 
    		PersistentStorageManagerCmdOptions.class.getName();
    	resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
    }

    private final Properties properties;
    private final CommandLine commandLine;
    
    /**
     * The <code>constructor</code> invoked by the instantiating caller.
     * @param pCommandLine - the parsed command line.
     * @throws PersistentStorageException if the options file cannot be read.
     */
    public PersistentStorageManagerCmdOptions(final CommandLine pCommandLine) throws PersistentStorageException
    {
    	this.commandLine = pCommandLine;
    	// Properties must be loaded before system properties are handled, because the file's -D
    	// entries are applied from this field.
    	this.properties = initializeProperties(pCommandLine);
    	this.handleSystemProperties();
    }

    /**
     * Checks whether the option is given on the command line or in the
     * options file.
     */
    public boolean hasOption(final String pOption) 
    {
        // A key in the options file counts as present even when it is not given on the command
        // line.
        boolean _result = this.commandLine.hasOption(pOption)
                || (this.properties != null && this.properties.containsKey(pOption));
        LOGGER.debug("PersistentStorageManagerCmdOptions.hasOption():"
                + " Result for option \"" + pOption + "\": " + _result);
        return _result;
    }

    public String getOptionValue(final String pOption) 
    {
        String _result = null;
        if (this.commandLine.hasOption(pOption)) 
        {
            // The command line takes precedence over the options file when both supply a value.
            _result = this.commandLine.getOptionValue(pOption);
        } else if (this.properties != null
                && this.properties.containsKey(pOption)) {
            _result = this.properties.getProperty(pOption);
        } 
        else 
        {
            _result = null;
        }

        return _result;
    }

    private Properties initializeProperties(final CommandLine pCommandLine)
            throws PersistentStorageException 
    {
        // No options file given, so there are no properties.
        if (!pCommandLine
                .hasOption(PersistentStorageManagerCmd.OPTIONS_FILE_OPTION)) 
        {
            // Null means no options file; hasOption and getOptionValue check for this before using
            // the properties.
            return null;
        }

        String _filename = pCommandLine
                .getOptionValue(PersistentStorageManagerCmd.OPTIONS_FILE_OPTION);
        // Naming the option with an empty or missing value is rejected rather than treated as no
        // file.
        if (_filename != null && !_filename.isEmpty()) 
        {
            File _file = new File(_filename);
            if (_file.exists() && _file.canRead()) 
            {
                BufferedInputStream _bis = null;
                try {
                    _bis = new BufferedInputStream(new FileInputStream(_file));
                    Properties _properties = new Properties();
                    _properties.load(_bis);
                    LOGGER
                            .debug("PersistentStorageManagerCmdOptions.initializeProperties(): "
                                    + "Initialized properties from file \""
                                    + _file.getAbsolutePath()
                                    + "\"");

                    return _properties;
                } catch (Exception pE)
                {
                    // Any read or parse error is reported as an invalid command-line argument,
                    // with the original exception attached as the cause.
                    throw new PersistentStorageException(
                	PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                                resourceBundle
                                        .getString("FailedToLoadErrorMessage"),
                                      pE);
                } finally 
                {
                    // The stream is closed on every path; a failure while closing is ignored so
                    // that it does not mask the result or the original error.
                    if (_bis != null) 
                    {
                        try {
                            _bis.close();
                        } catch (Exception pE) {
                            // Do nothing.
                        }
                    }
                }
            } 
            else 
            {
                throw new PersistentStorageException(
                	   PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                                MessageFormat
                                        .format(
                                                resourceBundle
                                                        .getString("InvalidOptionErrorMessage"),
                                                PersistentStorageManagerCmd.OPTIONS_FILE_OPTION,
                                                resourceBundle
                                                        .getString("UnableToReadFileErrorMessage")));
            }
        } 
        else 
        {
            throw new PersistentStorageException(
            	  PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                        MessageFormat
                                .format(
                                        resourceBundle.getString("InvalidOptionErrorMessage"),
                                        PersistentStorageManagerCmd.OPTIONS_FILE_OPTION,
                                        resourceBundle.getString("NoFileErrorMessage")));
        }
    }

    private void handleSystemProperties() {
        // The file is applied second, so its values override the same -D keys given on the command
        // line.
        handleSystemPropertiesOnCommandLine();
        handleSystemPropertiesInProperties();
    }

    /**
     * Here we handle the arg-list of the command line invocation.
     */
    private void handleSystemPropertiesOnCommandLine() 
    {
        // Loop through the args to the command line
        // "-D<key>=<value>" properties both file-based and command line are
        // set on the system so they can be configured via either place.
        // NOTE: The command line is processed before the file, so a system
        // property set in both places ends up with the file's value.
        String[] _args = this.commandLine.getArgs();
        
        if ( _args != null 
           && 
           _args.length != 0 )
        {
            for (String _arg : _args) 
            {
                LOGGER.debug("Processing unrecognized argument: " + _arg);
                // At least one character after -D is required; a bare "-D" is skipped.
                if ( _arg.startsWith("-D") 
                       && 
                   _arg.length() >= 3 ) 
                {
                    // Format is <key>=<value>
                    String _remainder = _arg.substring(2);
                    int _indexOfEquals = _remainder.indexOf('=');
                    // An argument such as "-D=x" has no key and is ignored.
                    if (_indexOfEquals == 0) 
                    {
                    	// no key given, ignore the argument
                    } 
                    else 
                    {
                        if (_indexOfEquals < 0) 
                        {
                            // No '=', so set property value to empty string.
                            System.setProperty(_remainder, "");
                            LOGGER
                                    .debug("Setting system property: "
                                            + _remainder);
                        } 
                        else 
                        {
                            String _key = _remainder.substring(0, _indexOfEquals);
                            // An argument such as "-Dkey=" sets key to the empty string, the same
                            // as "-Dkey".
                            if ( _indexOfEquals == (_remainder.length() - 1) ) 
                            {
                                // '=' charcter found at the end of the string,
                                // so set property value to empty string.
                                System.setProperty(_key, "");
                                LOGGER.debug("Setting system property: " + _key);
                            } 
                            else 
                            {
                                // Only the first '=' splits the argument, so "-Da=b=c" sets a to
                                // "b=c".
                                String _value = 
                                    _remainder.substring
                                      (_indexOfEquals + 1, _remainder.length());
                                System.setProperty(_key, _value);
                                LOGGER.debug("Setting system property: " + _key
                                        + " to " + _value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Here we handle the file that was sent in as the arg-list during 
     * the command line invocation.
     */
    private void handleSystemPropertiesInProperties() 
    {
        if ( this.properties == null ) 
        {
            return;
        }

        // Proceed if we have a valid properties file
        for (String _key : this.properties.stringPropertyNames()) 
        {
            // Only file keys written with a -D prefix become system properties; other keys remain
            // ordinary options.
            if ( _key.startsWith("-D") 
                   &&
                 _key.length() > 2 ) {
                // Indeed, the key in the properties file starts with '-D'
                // and therefore is meant to be a system property.
                String _value = this.properties.getProperty(_key);
                // stringPropertyNames includes defaults, which getProperty also returns; the null
                // check skips any key without a value.
                if (_value == null) 
                {
                    continue;
                }

                String _systemProperty = _key.substring(2);
                LOGGER.debug("PersistentStorageManagerCmdOptions." +
                		     "handleSystemPropertiesInProperties():"
                		     + " Setting system property \"" + _systemProperty
		                     + "\" to \""  + _value );
                
                System.setProperty(_systemProperty, _value);
            }
        }
    }
}
