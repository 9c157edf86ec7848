package app.coroutines

/**
 * Node attached to a job; disposing it removes it from that job.
 */
internal abstract class JobNode : LinkedListNode(), Incomplete, DisposableHandle {
    /**
     * A bare node counts as active and owns no list.
     */
    override val isActive: Boolean get() = true
    override val list: NodeList? get() = null
    override fun dispose() {
        job.removeNode(this)
    }
    /**
     * Must be assigned before dispose or toString; reading it unassigned throws.
     */
    lateinit var job: JobSupport
    override fun toString(): String = "${this.classSimpleName}@${this.hexAddress}[job@${job.hexAddress}]"
}
