/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.qualeno.ota.v2;

class LifxAndroidOTAv2$1 {
}
