package com.quameren.desktop.agentcontrol

import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.ProjectRepository

/**
 * The project session of the running thread. [ProjectSessionContext] installs a session while a
 * coroutine that works on one project runs; outside such a coroutine there is none and callers
 * fall back to the current project of the [ProjectRepository].
 */
object SessionHolder {
    @JvmField
    val threadLocal: ThreadLocal<ProjectSessionHandle?> = ThreadLocal()

    @get:JvmName("currentSessionValue")
    val currentSession: ProjectSessionHandle?
        get() = threadLocal.get()

    fun currentSession(): ProjectSessionHandle? = threadLocal.get()

    fun getCurrentSession(): ProjectSessionHandle? = threadLocal.get()

    fun current(): ProjectSessionHandle? = threadLocal.get()

    /** The session's project when one is installed, else the repository's current project. */
    fun resolveProject(projectRepository: ProjectRepository): Project? =
        currentSession?.project ?: projectRepository.getCurrentProject()

    fun currentProject(projectRepository: ProjectRepository): Project? = resolveProject(projectRepository)
}
