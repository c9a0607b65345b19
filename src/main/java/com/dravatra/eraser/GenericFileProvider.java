/*
 * Reuses androidx FileProvider unchanged under this app's own class name.
 */
package com.dravatra.eraser;

import androidx.core.content.FileProvider;

  public class GenericFileProvider extends FileProvider {
}
