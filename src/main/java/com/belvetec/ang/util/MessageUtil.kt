package com.belvetec.ang.util

/**
 * Only keys 31, 32 and 41 request a tile refresh; every other key returns false.
 */
fun shouldRequestQuickSettingsTileRefresh(messageKey: Int): Boolean {
    return messageKey == 31 ||
        messageKey == 32 ||
        messageKey == 41
}
