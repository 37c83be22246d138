package com.norrilin.acuantdocumentprocessing.model

import com.norrilin.acuantcommon.type.CardSide

/**
 * Which side is uploaded, whether it is a health card, and whether it replaces an earlier upload.
 */
class IdOptions(var cardSide: CardSide = CardSide.Front, var isHealthCard: Boolean = false, var isRetrying: Boolean = false)
