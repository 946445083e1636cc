/*
 * Holds one instance, created when InstanceHolder is first accessed; the private constructor
 * blocks any others.
 */
package com.mivorio.dev603083.app835516;

public final class SingletonHost
{
  private SingletonHost()
  {
  }

  static final class InstanceHolder
  {
    public static final SingletonHost instance = new SingletonHost();
  }
}
