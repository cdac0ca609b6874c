package com.qualeno.core.structle;

/**
 * Has only a private constructor, so no other class can create instances with new.
 */
public class Sensor {
  private Sensor() {}
}
