/*
 * Two-constant enum with Key declared before Hash, fixing their ordinals.
 */
package com.fendato.shellpilot.ui.settings

enum class CcField { Key, Hash }
