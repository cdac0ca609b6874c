/*
 * All bounds are NO_LIMIT under AND, so isSupported is true for any firmware pair.
 */
package com.qualeno.core.entity;

class FeatureAlwaysSupported extends FeatureSupportRange {

  FeatureAlwaysSupported() {
    super(FeatureSupportRange.NO_LIMIT, FeatureSupportRange.NO_LIMIT, FeatureSupportRange.NO_LIMIT, FeatureSupportRange.NO_LIMIT);
  }
}
