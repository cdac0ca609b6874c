package com.qualeno.core.entity;

/**
 * Where a property came from
 */
enum PropertySource {


    /**
     * A client-specific value
     */
    CLIENT,

    /**
     * A read-back value from the device -- presumed correct.
     */
    DEVICE,

    /**
     * No value has yet been set, or can be obtained.
     */
    NO_VALUE,
}
