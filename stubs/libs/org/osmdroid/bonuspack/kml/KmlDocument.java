/*
 * Small stand-in for the osmbonuspack library's KmlDocument, written for this project (the
 * library is served by no registry here). Only its root folder is read.
 */
package org.osmdroid.bonuspack.kml;

public class KmlDocument {
    public KmlFolder mKmlRoot = new KmlFolder();
}
