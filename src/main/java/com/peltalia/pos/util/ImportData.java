/*
 * Declares a public class with no fields or methods.
 */
package com.peltalia.pos.util;

public class ImportData {
    
}
