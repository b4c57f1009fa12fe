/*
 * Declares a class with no members, so it carries no behavior.
 */
package org.apache.xml.security.c14n;

public class Canonicalize {

}
