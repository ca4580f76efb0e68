/*
 * Holds named Koin qualifiers so that two definitions of the same type can be told apart when
 * registering or resolving them.
 */
package hu.jalvera.bdk.di

import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named

/**
 * QUALIFIER.kt
 *
 * Használat:
 *
 * single(QUALIFIER.DEFAULT) { ... }
 * single(QUALIFIER.WITHOUT_LOG) { ... }
 *
 */

object QUALIFIER {
    val DEFAULT: StringQualifier = named("default")
    val WITHOUT_LOG: StringQualifier = named("withoutlog")
}
