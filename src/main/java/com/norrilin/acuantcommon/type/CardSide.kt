/*
 * Names which side of a card is captured or uploaded; IdOptions defaults to Front.
 */
package com.norrilin.acuantcommon.type

enum class CardSide {
    Front, Back
}
