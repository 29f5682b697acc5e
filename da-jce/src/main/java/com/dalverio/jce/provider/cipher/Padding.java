package com.dalverio.jce.provider.cipher;

/**
 * The padding of a block cipher. SM6 declares a field of this type and does not use it (it pads
 * PKCS#5 itself), so the type has no members.
 */
interface Padding {
}
