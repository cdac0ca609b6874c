/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.qualeno.ota.v1;

class LifxAndroidOTAv1$1 {
}
