/*
 * Declares an empty class with no fields or methods.
 */
package com.peltalia.pos.sales.delivery;

public class Driver {
}
