/*
 * Describes a table model stacked over another model. It converts row indexes to and from its
 * direct target and to and from the innermost target at the end of the chain. Util searches such
 * chains for a given model class.
 */
package com.sydatro.gui;

import javax.swing.table.TableModel;

public interface ProxyTableModel extends TableModel
{
  public TableModel getTarget();
  public TableModel getFinalTarget();
  public int rowProxyToTarget(int row);
  public int rowTargetToProxy(int row);

  public int rowProxyToFinalTarget(int row);
  public int rowFinalTargetToProxy(int row);

  public static final class Util
  {
    private Util()
    {
    }

    /**
     * Checks the starting model first, then follows getTarget links until a model is an instance
     * of proxyClass. It returns null if it reaches a model that is not a proxy first, and also
     * when model is null.
     */
    public static <T extends TableModel> T findProxy(TableModel model, Class<T> proxyClass)
    {
      while (!proxyClass.isInstance(model))
      {
        if (!(model instanceof ProxyTableModel))
          return null;
        
        model = ((ProxyTableModel)model).getTarget(); 
      }
      
      return proxyClass.cast(model);
    }
  }
}
