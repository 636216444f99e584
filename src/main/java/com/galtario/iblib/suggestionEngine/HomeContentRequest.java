/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.galtario.iblib.suggestionEngine;

public class HomeContentRequest {

}
