/*
 * Checked exception built from a message and a cause; the cause keeps the original failure of the
 * resource lookup.
 */
package com.draveno.servicelocator;

/**
 * Thrown by the service locators when a shared resource (database, HttpHelper, memory cache)
 * cannot be handed out.
 */
public class ServiceLocatorException extends Exception
{
    private static final long serialVersionUID = 4371509223688045012L;

    public ServiceLocatorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
