/*
 * Immutable snapshot of one channel: identity fields, a nullable current program, and program
 * lists that default to empty.
 */
package com.evrerix.neemovod.data.model

data class Channel(
    val id: String,
    val number: Int,
    val name: String,
    val category: String,
    val serverType: ServerType,
    val currentProgram: Program?,
    val upcomingPrograms: List<Program> = emptyList(),
    val allPrograms: List<Program> = emptyList(),
    val logo: String = ""
)
