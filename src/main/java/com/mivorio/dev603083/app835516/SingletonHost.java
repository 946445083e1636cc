package com.mivorio.dev603083.app835516;

public final class SingletonHost
{
  // Lets the nested holder reach the private constructor.
  SingletonHost(byte accessMarker)
  {
    this();
  }

  private SingletonHost()
  {
  }

  static final class InstanceHolder
  {
    /**
     * Built once, when the JVM first initializes InstanceHolder.
     */
    public static final SingletonHost instance = new SingletonHost((byte) 0);
  }
}
