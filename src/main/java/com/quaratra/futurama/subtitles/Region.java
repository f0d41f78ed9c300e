/*
 * An empty class with no fields or methods, holding no state.
 */
package com.quaratra.futurama.subtitles;

public class Region {

}
