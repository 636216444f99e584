/*
 * Wraps a native decoder through a handle: the constructor stores the value Initialize returns in
 * ibDecoderPtr, each process call passes that handle with a byte buffer and length to Process, and
 * free hands it to Free.
 */
package com.galtario.iblib.ndk;

public class IBDecoder {
	public long ibDecoderPtr = 0;
	
	public IBDecoder() {
		ibDecoderPtr = initialize();
	}
	
	// Initialize C/NDK object
	private long initialize() {
		return Initialize();
	}
	
	// Java Wrapper for native function
	public IBDecoderResult process(byte[] bytes, int length) {
		return Process(ibDecoderPtr, bytes, length);
	}
	
	public void free() {
		Free(ibDecoderPtr);
	}
	
	// Native functions
	protected native long Initialize();
	protected native IBDecoderResult Process(long ibDecoder, byte[] bytes, int length);
	protected native void Free(long ibDecoder);
}
