package com.tallero.utilx;

/**
 * Keeps track of whether we are being called from within the manual source
 */


public class ManualSourceType {
  private ManualSourceType() {}

  // per-thread nesting depth counter
  private static final ThreadLocal<int[]> localType = new ThreadLocal<int[]>() {
    protected int[] initialValue() {
      // One-element array, so the count can be changed in place without calling set.
      return new int[1];
    }
  };

  public static void enter() {
    localType.get()[0]++;
  }

  public static void leave() {
    localType.get()[0]--;
  }


  public static boolean isEntered() {
    return localType.get()[0] > 0;
  }

}
