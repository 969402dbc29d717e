/*
 * A price before tax and its price with 8% tax rounded down, e.g. 498 and 537.
 */
package jp.selveto.noodleinspector

data class PricePair(val ex: Int, val incInt: Int)
