/*
 * Declares an empty listener interface with no methods to implement.
 */
package pl.tormedor.rpicamviewer2;

public interface GStreamerListener 
{
}
