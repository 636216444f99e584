/*
 * Declares an empty class with no fields and no superclass other than Object.
 */
package com.galtario.iblib.api.request;

public class GetHomeContentRequest {
}
