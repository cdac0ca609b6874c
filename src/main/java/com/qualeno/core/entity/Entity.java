package com.qualeno.core.entity;

/**
 * getName is for display; getSelectorName is used in tag selectors.
 */
public interface Entity {

  LUID getID();

  /**
   * Return the human readable name of the Entity
   */
  String getName();

  /**
   * Return the name of the Entity for a tag selector.
   *
   * @return the name of the Entity to be used in a tag selector.
   */
  String getSelectorName();
}
