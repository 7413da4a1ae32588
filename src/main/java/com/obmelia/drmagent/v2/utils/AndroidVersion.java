/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.obmelia.drmagent.v2.utils;

public class AndroidVersion {
}
