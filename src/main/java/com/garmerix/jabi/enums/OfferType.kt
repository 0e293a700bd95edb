package com.garmerix.jabi.enums

/**
 * The id is what JSON carries; parcels use the ordinal.
 */
enum class OfferType(val id: Int) {
    /**
     * The ids are sent as they are, so changing one changes the data exchanged.
     */
    OFFER(1),
    WITHDRAW(2),
    ACCEPT(3),
    REJECT(4),
    CANCEL(5),
    BUY(6);

    companion object {
        /**
         * Gives null for an id no constant has, for example 7.
         */
        fun fromId(id: Int): OfferType? = values().firstOrNull { it.id == id }
    }
}
