/*
 * Empty interface; it declares no methods or constants.
 */
package com.jalsanex.nebulacxsdk;

interface Marker {
}
