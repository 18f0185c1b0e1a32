/*
 * Lists three desktop operating system kinds: Windows, macOS and Linux.
 */
package com.misalia.launcher;

public enum Platform {
  WINDOWS,
  MAC,
  LINUX
}
