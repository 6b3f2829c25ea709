package app.popup

/**
 * Runs after an older page was appended to the items. The adapter shows them reversed, so the
 * new rows sit at the top: they are announced there and the row read before stays at the top.
 */
internal class ScrollRestorer(
    private val listener: PagingScrollListener,
    private val afterCount: Int,
    private val beforeCount: Int
) : Runnable {
    override fun run() {
        val added = afterCount - beforeCount
        listener.adapter.notifyItemRangeInserted(0, added)
        listener.layoutManager.scrollToPositionWithOffset(added, 0)
    }
}
