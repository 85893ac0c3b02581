/*
 * Small stand-in for the osmbonuspack library's KmlFolder, written for this project (the library
 * is served by no registry here). A folder with no content has no bounding box (null).
 */
package org.osmdroid.bonuspack.kml;

import org.osmdroid.util.BoundingBox;

public class KmlFolder {
    BoundingBox mBoundingBox;

    public BoundingBox getBoundingBox() {
        return mBoundingBox;
    }
}
