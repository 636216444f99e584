/*
 * Holds what a native Process call returns: an output byte array with its length, plus
 * processedLength and contentLength counts set on the native side.
 */
package com.galtario.iblib.ndk;

public class IBDecoderResult {
	public byte[] bytes;
	public int length;
	public int processedLength;
	public int contentLength;

	public IBDecoderResult(byte[] bytes, int length, int processedLength, int contentLength) {
		this.bytes = bytes;
		this.length = length;
		this.processedLength = processedLength;
		this.contentLength = contentLength;
	}
}
