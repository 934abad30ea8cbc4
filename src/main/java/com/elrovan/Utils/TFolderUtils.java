/*
 * Declares TFolderUtils, an empty class with no fields or methods.
 */
package com.elrovan.Utils;

public class TFolderUtils {
}
