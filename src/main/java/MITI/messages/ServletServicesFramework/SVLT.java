/*
 * Defines the framework's log messages as shared constants. Each one pairs a severity with a
 * MessageFormat pattern, and the arguments given to log fill the {0} and {1} slots in order. The
 * DEBUG messages, such as the request and response dumps, print only when the global level is
 * DEBUG.
 */
package MITI.messages.ServletServicesFramework;

import static MITI.util.text.MessageLiteral.*;

import MITI.util.text.MessageLiteral;

//the framework's messages
public interface SVLT
{
    MessageLiteral INITIALIZING = new MessageLiteral(INFO, "Initializing {0}");
    MessageLiteral DEBUG_IS_ON = new MessageLiteral(DEBUG, "Debug logging is on");
    MessageLiteral FAILED_TO_INIT = new MessageLiteral(ERROR, "{0} failed to initialize: {1}");
    MessageLiteral INITIALIZED = new MessageLiteral(INFO, "{0} initialized");
    MessageLiteral REQUEST = new MessageLiteral(DEBUG, "Request to {0}:");
    MessageLiteral XML_DOCUMENT = new MessageLiteral(DEBUG, "{0}");
    MessageLiteral RETURNED_FAILURE = new MessageLiteral(WARNING, "{0} returned a fault: {1}");
    MessageLiteral FAILED = new MessageLiteral(ERROR, "{0} failed: {1}");
    /**
     * For example, RESPONSE.log("echo", 12) prints "DEBUG: Response of echo in 12 ms:" when the
     * level allows it.
     */
    MessageLiteral RESPONSE = new MessageLiteral(DEBUG, "Response of {0} in {1} ms:");
    MessageLiteral LOADED_CONFIG = new MessageLiteral(INFO, "Loaded configuration {0}");
    MessageLiteral CANT_FIND_CONFIG = new MessageLiteral(WARNING, "Cannot find configuration {0}");
    MessageLiteral CANT_LOAD_CONFIG = new MessageLiteral(WARNING, "Cannot load configuration {0}: {1}");
}
