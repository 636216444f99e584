/*
 * Empty helper class with no members in the IFF audio package.
 */
package org.jaudiotagger.audio.iff;

public class ChunkHeaderHelper {
}
