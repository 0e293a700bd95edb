package com.garmerix.jabi.enums

enum class CardType {
    VISA, AMERICAN_EXPRESS, MASTERCARD, UNKNOWN
}
