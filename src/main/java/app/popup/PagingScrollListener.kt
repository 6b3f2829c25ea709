/*
 * Reacts to scrolling of the talk list. Every call tells the fragment whether the last item is
 * visible, marking the chat read when it is, and at the top of the list loads another page and
 * posts a ScrollRestorer. The loading flag holds off further loads until the item count rises
 * above the highest count seen so far.
 */
package app.popup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class PagingScrollListener(
    layoutManager: LinearLayoutManager,
    adapter: TalkAdapter,
    talkContent: ChatLoader,
    fragment: TalkFragment,
) : RecyclerView.OnScrollListener() {
    private var loading = true
    private var maxItemCount = 0
    private var itemCount : Int
    var layoutManager: LinearLayoutManager
    var adapter: TalkAdapter
    private var talkContent: ChatLoader
    private var fragment: TalkFragment

    init {
        this.layoutManager = layoutManager
        itemCount = 0
        this.adapter = adapter
        this.talkContent = talkContent
        this.fragment = fragment
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // RecyclerViewが持つ子Viewの数
        val childCount = recyclerView.childCount
        // RecyclerViewが持つ（画面外の子Viewも含めた）Viewの総数
        itemCount = layoutManager.itemCount
        //RecyclerView上で、現在表示されている先頭のViewのAdapter Position
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        //Adapterが処理しているアイテムの数と、マックスアイテムの数を比較して、増えていたらLoad完了と判断。loadingフラグをfalseに変更。
        if (loading) {
            // Example: with maxItemCount 20, a load that brings the list to 40 clears the flag on
            // the next scroll and sets the mark to 40.
            if (itemCount > maxItemCount) {
                loading = false
                maxItemCount = itemCount
            }
        }
        //トークのリストを一番下まで降りた、というフラグをセットする。
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        // On an empty list both sides are -1, since findLastVisibleItemPosition returns
        // NO_POSITION, so the chat is still marked read.
        if (lastVisibleItem == itemCount - 1) {
            fragment.atBottom = true
            fragment.markAsRead()
        } else {
            fragment.atBottom = false
        }

        //ロード中フラグが立っていたら、何もしないでリターンする（メソッド終了）
        if (loading) {
            return
        }

        // リストを一番上までスクロールした場合
        if (!recyclerView.canScrollVertically(-1)) {
            // The counts from before and after loadPage(1) go to ScrollRestorer, which is posted
            // to run after this callback returns.
            val beforeCount = talkContent.items.size
            talkContent.loadPage(1)
            val afterCount = talkContent.items.size
            // スクロール位置調整
            recyclerView.post(ScrollRestorer(this, afterCount, beforeCount))
            loading = true //ローディングフラグを立てる
        }
    }
}
