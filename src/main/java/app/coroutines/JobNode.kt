/*
 * Base for list nodes registered on a JobSupport. Each node reports itself active and has no node
 * list of its own, and dispose removes it from job. job is lateinit, so dispose and toString throw
 * until it is assigned.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "OPT_IN_USAGE_ERROR", "DEPRECATION_ERROR")

package app.coroutines

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Incomplete
import kotlinx.coroutines.JobSupport
import kotlinx.coroutines.NodeList
import kotlinx.coroutines.classSimpleName
import kotlinx.coroutines.hexAddress
import kotlinx.coroutines.internal.LockFreeLinkedListNode as LinkedListNode

/**
 * Node attached to a job; disposing it removes it from that job.
 */
internal abstract class JobNode : LinkedListNode(), Incomplete, DisposableHandle {
    override val isActive: Boolean get() = true
    override val list: NodeList? get() = null
    override fun dispose() {
        job.removeNode(this)
    }
    lateinit var job: JobSupport
    override fun toString(): String = "${this.classSimpleName}@${this.hexAddress}[job@${job.hexAddress}]"
}
