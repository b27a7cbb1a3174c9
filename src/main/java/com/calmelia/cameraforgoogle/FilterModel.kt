/*
 * Holds one thumbnail bitmap that FilterAdapter draws into a row.
 */
package com.calmelia.cameraforgoogle

import android.graphics.Bitmap

data class FilterModel(var bitmap:Bitmap) {
}
