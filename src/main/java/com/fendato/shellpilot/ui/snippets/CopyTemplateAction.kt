/*
 * Click handler that hands the template's command string to onCopy.
 */
package com.fendato.shellpilot.ui.snippets

internal class CopyTemplateAction(
    private val onCopy: (String) -> Unit,
    private val template: BuiltinTemplate,
) : () -> Unit {
    override fun invoke() {
        onCopy(template.command)
    }
}
