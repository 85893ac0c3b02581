/*
 * Small stand-in for the BlurView library's BlurAlgorithm, written for this project (the library
 * is served by no registry here). The type a BlurView is given to blur with.
 */
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
