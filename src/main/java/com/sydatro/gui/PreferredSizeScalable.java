/*
 * Exposes a float factor applied to a component's preferred size, with getter and setter.
 */
package com.sydatro.gui;

public interface PreferredSizeScalable
{
  float getPreferredSizeScale();
  void setPreferredSizeScale(float scale);
}
