/*
 * Outcome of loading modules: a module list, no access, or a failure message.
 */
package com.zenvevex.app.data

sealed interface ModulesResult {
    data class Ok(val modules: List<ModuleInfo>) : ModulesResult
    data object NoAccess : ModulesResult
    data class Failed(val message: String) : ModulesResult
}
