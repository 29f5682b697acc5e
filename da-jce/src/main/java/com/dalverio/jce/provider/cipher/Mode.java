package com.dalverio.jce.provider.cipher;

/**
 * The mode of a block cipher. SM6 declares a field of this type and does not use it (it keeps the
 * mode in SCB2Mode), so the type has no members.
 */
interface Mode {
}
