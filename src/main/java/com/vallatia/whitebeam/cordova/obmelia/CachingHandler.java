/*
 * Declares a public class in this package that has no members.
 */
package com.vallatia.whitebeam.cordova.obmelia;

public class CachingHandler {

}
