/*
 * Follows the same handle pattern as IBDecoder but binds a separate set of native methods: the
 * constructor keeps the handle from Initialize, process passes it to Process with each buffer and
 * length, and free hands it to Free.
 */
package com.galtario.iblib.ndk;

public class IBMPEGTSDecoder {
	public long ibDecoderPtr = 0;
	
	public IBMPEGTSDecoder() {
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
