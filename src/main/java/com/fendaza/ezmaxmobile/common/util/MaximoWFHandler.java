/*
 * Declares MaximoWFHandler, a public class with no fields or methods of its own.
 */
package com.fendaza.ezmaxmobile.common.util;

public class MaximoWFHandler {
}
