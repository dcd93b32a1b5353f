/*
 * Names whether an order's cost is fixed, approximate or unknown.
 */
package rhen.taxiandroid.protocol

enum class OrderCostType {
    UNKNOWN, FIXED, APPROXIMATE
}
