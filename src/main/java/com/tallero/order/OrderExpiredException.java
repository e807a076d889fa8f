/*
 * Signals an expired order as a command usage exception; each constructor passes its message and
 * cause straight to the superclass.
 */
package com.tallero.order;

import com.sydatro.client.CommandUsageException;
import com.sydatro.util.SerialVersionHelper;

public class OrderExpiredException extends CommandUsageException
{
  private static final long serialVersionUID =
    SerialVersionHelper.getUID(OrderExpiredException.class);

  public OrderExpiredException()
  {
    super();
  }

  public OrderExpiredException(String message)
  {
    super(message);
  }

  public OrderExpiredException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public OrderExpiredException(Throwable cause)
  {
    super(cause);
  }
}
