/*
 * Picks how isSupported joins the host and WiFi bound checks.
 */
package com.qualeno.core.entity;

public enum SupportType {
  AND,
  OR;
}
