package com.android.tools.r8;

/**
 * Stand-in for RecordTag, the base class that the R8/D8 compiler synthesises for desugared Java
 * records; no library holds it. HLSSample extends it and defines its own equals, hashCode and
 * toString.
 */
public abstract class RecordTag {
}
