/*
 * Checked exception that carries a message and the original cause from the memory access objects
 * up to callers, who must handle it.
 */
package com.draveno.mao;

/**
 * Checked exception of the memory access objects.
 */
public class MAOException extends Exception {

  private static final long serialVersionUID = 6820315737410954829L;

  public MAOException( final String message, final Throwable cause ) {
    super( message, cause );
  }
}
