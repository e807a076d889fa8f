/*
 * Lists the supported basket variants and maps each to its symbol, description, icon, multiplier
 * and table model. bySymbol reverses getSymbol, and createModel is the factory that chooses the
 * model class per variant, with the rounding variants passing their digit count. Icons are loaded
 * lazily and cached per constant and scale.
 */
package com.tallero.utilx;

import com.tallero.util.OrderMgr;
import com.sydatro.client.Session;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Enum defining basket types (USDX, etc)
 */
public enum BasketType
  {
  USDX,USDXr2,USDXr3,USDXr4;

  public String getSymbol()
    {
    switch (this)
      {
      case USDX: return "^USDX";
      case USDXr2: return "^USDXr2";
      case USDXr3: return "^USDXr3";
      case USDXr4: return "^USDXr4";
      default: return null;
      }
    }

  /**
   * Per-constant cache keyed by type and scale; only successful loads are stored, so a missing
   * image is retried on each call.
   */
  private final Map<IconCacheKey,Icon> _iconCache=new HashMap<IconCacheKey,Icon>();

  public Icon getIcon()
    { return getIcon(1.0); }

  public Icon getIcon(double scale)
    {
    IconCacheKey key=new IconCacheKey(this,scale);

    Icon icon=_iconCache.get(key);
    if (icon!=null)
      return icon;

    try
      {
      // Every variant loads this same image resource; if it is absent or loading fails, the method
      // returns null.
      URL url=getClass().getClassLoader().getResource("images/USDXflags.png");
      if (url!=null)
        icon=new ImageIcon(url);

      if (icon!=null)
        {
        // Sizes are truncated, so a 40-pixel-wide image at scale 0.5 becomes 20 pixels wide.
        int w=(int)(icon.getIconWidth()*scale);
        int h=(int)(icon.getIconHeight()*scale);

        icon=new ImageIcon(((ImageIcon)icon).getImage().getScaledInstance(w,h,Image.SCALE_SMOOTH));
        }
      }

    catch (Exception e)
      { /* ignore */ }

    if (icon!=null)
      _iconCache.put(key,icon);

    return icon;
    }

  public String getDescription()
    {
    switch (this)
      {
      case USDX: return "USDX - US Dollar Index (SPOT)";
      case USDXr2: return "USDXr2 - USDX with Round Foreign Amounts (2 figures)";
      case USDXr3: return "USDXr3 - USDX with Round Foreign Amounts (3 figures)";
      case USDXr4: return "USDXr4 - USDX with Round Foreign Amounts (4 figures)";
      default: return null;
      }
    }

  public double getMultiplier()
    { return 50.14348112; }

  public static BasketType bySymbol(String symbol)
    {
    // Linear search; an unknown or null symbol returns null, because every constant's symbol is
    // non-null.
    for (BasketType t : values())
      if (t.getSymbol().equals(symbol))
        return t;

    return null;
    }

  public BasketTableModel createModel(OrderMgr orderMgr)
    {
    switch (this)
      {
      case USDX: return new USDXModel(Session.getInstance(),orderMgr);
      case USDXr2: return new USDXRoundForeignAmountsModel(Session.getInstance(),orderMgr,2);
      case USDXr3: return new USDXRoundForeignAmountsModel(Session.getInstance(),orderMgr,3);
      case USDXr4: return new USDXRoundForeignAmountsModel(Session.getInstance(),orderMgr,4);
      default: return null;
      }
    }

  private final static class IconCacheKey
    {
    final BasketType _type;
    final double _scale;

    IconCacheKey(BasketType type, double scale)
      {
      _type=type;
      _scale=scale;
      }

    @Override
    public int hashCode()
      { return _type.hashCode()*33+(int)(_scale*100); }

    @Override
    public boolean equals(Object o)
      {
      if (!(o instanceof IconCacheKey))
        return false;

      IconCacheKey that=(IconCacheKey)o;
      return this._type==that._type && Double.compare(this._scale,that._scale)==0;
      }
    }
  }
