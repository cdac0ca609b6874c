/*
 * Empty package-private class; it declares no fields, constructors or methods.
 */
package com.qualeno.ota;

class LifxAndroidOTAUpdater$1 {}
