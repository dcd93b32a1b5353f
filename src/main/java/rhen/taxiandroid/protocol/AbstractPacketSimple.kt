package rhen.taxiandroid.protocol

/**
 * A packet whose body its subclass writes field by field with DataOutput.
 */
abstract class AbstractPacketSimple : Packet()
