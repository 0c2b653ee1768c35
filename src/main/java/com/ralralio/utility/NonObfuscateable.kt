package com.ralralio.utility

/**
 * Marker interface for classes that are kept even when obfuscation
 * and shrinking rules are otherwise applied.
 */

interface NonObfuscateable
