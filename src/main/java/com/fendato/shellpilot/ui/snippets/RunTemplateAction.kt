/*
 * Click handler that hands the template's command string to onRun.
 */
package com.fendato.shellpilot.ui.snippets

internal class RunTemplateAction(
    private val onRun: (String) -> Unit,
    private val template: BuiltinTemplate,
) : () -> Unit {
    override fun invoke() {
        onRun(template.command)
    }
}
