/*
 * Shows the list of conversations and, the first time it is created, runs a one-off data
 * conversion. That conversion shrinks oversized stored icons and copies each user's latest history
 * timestamp into the user table. Arguments from a service can open one chat at once. The
 * RecyclerView adapter shares the items list of UserContent, so the delete-dialog result edits
 * that list and its index before refreshing the adapter. openTalk swaps in a TalkFragment inside
 * whichever container the host activity provides.
 */
package app.popup

import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.AppContextHolder
import com.lorrevo.apps.popupnotifier.MainActivity
import com.lorrevo.apps.popupnotifier.PopupWindowNewActivity
import com.lorrevo.apps.popupnotifier.R
import com.lorrevo.apps.popupnotifier.UserContent

class TalkListFragment : Fragment(), DialogResultListener {

    lateinit var userData: UserContent
    /**
     * Self-reference that is set in onAttach and cleared in onDetach. Because onAttach runs before
     * onCreateView, the adapter receives a non-null value.
     */
    var activeFragment: TalkListFragment? = null
    var resumed = false
    var userListAdapter: UserListAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activeFragment = this@TalkListFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /* Data new format conversion */
        if (!NotifyUtils.getDataPreferences(AppContextHolder.appContext()).getBoolean("done_init_new_popup", false)) {
            NotifyUtils.getDataPreferences(AppContextHolder.appContext()).edit().putBoolean("done_init_new_popup", true).apply()
            val dbUser = UserStore.getInstance(AppContextHolder.appContext())
            dbUser.ensureDatabase()
            val dbHistory = TalkHistoryStore.getInstance(AppContextHolder.appContext())
            dbHistory.ensureDatabase()
            // Erase big icons / users
            var cursor: Cursor? = null
            // Only the query runs under the dbUser lock; reading the cursor happens outside it.
            synchronized(dbUser) {
                cursor = dbUser.database.rawQuery("SELECT _id FROM user WHERE length(user_icon) > 35000", null)
            }
            cursor?.getCount()
            // Each user whose icon is longer than 35000 gets a single zero byte as its icon. A
            // failure on one row is ignored and the loop moves on, and the cursor is always
            // closed.
            if (cursor != null && cursor!!.getCount() > 0) { while (cursor!!.moveToNext()) { try { dbUser.updateIcon(cursor!!.getString(0).orEmpty(), byteArrayOf(0)) } catch (e: Exception) { } } }; if (cursor != null) cursor!!.close()
            // Erase big icons / history
            var cursor3 = dbHistory.queryLargeIcons()
            cursor3?.getCount()
            if (cursor3 != null && cursor3!!.getCount() > 0) { while (cursor3!!.moveToNext()) { try { dbHistory.updateIcon(cursor3!!.getString(0).orEmpty(), byteArrayOf(0)) } catch (e: Exception) { } } }; if (cursor3 != null) cursor3!!.close()
            // Update latest messages / users
            var cursor4 = dbUser.queryUsers("letest_timestamp", arrayOf("_id"), arrayOf("0"))
            if (cursor4 != null && cursor4!!.getCount() > 0) { while (cursor4!!.moveToNext()) {
                try {
                    val userId = cursor4!!.getString(0).orEmpty()
                    var cursor5 = dbHistory.queryByChatId(userId, "1")
                    if (cursor5 != null && cursor5!!.getCount() > 0) { if (cursor5!!.moveToFirst()) {
                        dbUser.updateTimestamp(userId, cursor5!!.getLong(3))
                    } }
                    if (cursor5 != null) { cursor5!!.close() }
                } catch (e: Exception) { }
            } }
            if (cursor4 != null) { cursor4!!.close() }
        }
        val args = arguments
        // Set when the fragment is started from the service. The chat id becomes empty if it is
        // missing, and the user name comes from the first element of getChatInfo.
        if (args != null && args.getBoolean("flag_start_fragment_from_service")) {
            val chatId = args.getString("flag_start_fragment_from_service_chat_id").orEmpty()
            openTalk(chatId, NotifyUtils.getChatInfo(chatId).first as String)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_popup_window_list, container, false)
        val userList = root.findViewById<RecyclerView>(R.id.popup_window_user_list)
        if (userList != null) {
            userList.setHasFixedSize(true)
            userList.layoutManager = LinearLayoutManager(userList.context)
            userData = UserContent()
            // The adapter holds the same items list, so the removals in onResult show up after
            // notifyDataSetChanged.
            userListAdapter = UserListAdapter(userData.items, activeFragment)
            userList.adapter = this@TalkListFragment.userListAdapter
        }
        return root
    }

    /**
     * userData is lateinit and set only when the list view exists. The catch covers a
     * fragment detached before onCreateView.
     */
    override fun onDetach() {
        try {
            userData.items.clear()
            userData.index.clear()
        } catch (ignored: Exception) {
        }
        activeFragment = null; userListAdapter = null
        super.onDetach()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // The host activity decides what is updated: the popup activity gets the talk-list title
        // and a close label on its previous button, and MainActivity gets its first tab title
        // replaced. Any error here is ignored.
        if (isAdded) {
            try {
                val activity = activity
                if (activity is PopupWindowNewActivity) {
                    val controlTitle = getString(R.string.talk_list)
                    activity.setPopupName(controlTitle)
                    val activeButton = getString(R.string.common_close)
                    activity.binding.previousButton.text = activeButton
                } else if (activity is MainActivity) {
                    val controlTitle = getString(R.string.tab_message)
                    val adapter = activity.mTabsPagerAdapter
                    adapter.pageTitles[0] = controlTitle
                    adapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.toString()
            }
        }
    }

    override fun onResult(tag: String, requestCode: Int, result: Bundle, dialog: Dialog?, params: Bundle?) {
        // Request code 115 is the user-delete dialog. Result -1 deletes the user and then
        // dismisses the dialog. Results -100 and -3 return without dismissing, while -2 and any
        // other value only dismiss.
        if (requestCode == 115) {
            // NEW FORMAT : user list - delete
            when (result.getInt("result_bundle")) {
                -1 -> try {
                    // If params is null, userId is null and that null is passed to both stores.
                    val userId = params?.getString("dialog_user_delete_id")
                    // Delete history
                    val dbHistory = TalkHistoryStore.getInstance(context)
                    dbHistory.ensureDatabase()
                    // History for the chat is removed before the user row. If userData was never
                    // initialised because no list view existed, the access below throws, and the
                    // catch shows the error toast.
                    dbHistory.deleteByChat(userId)
                    // Delete user
                    val dbUser = UserStore.getInstance(context)
                    dbUser.ensureDatabase()
                    dbUser.deleteUser(userId)
                    val key = userId.orEmpty()
                    val user = userData.index[key]
                    // The item is removed from both the list and the id index so the two stay
                    // consistent.
                    userData.items.remove(user)
                    userData.index.remove(key)
                    if (userListAdapter != null) { userListAdapter!!.notifyDataSetChanged() }
                } catch (e: Exception) { Toast.makeText(context, "ERROR : NP001 : NEW Delete Selected Talk", Toast.LENGTH_SHORT).show() }
                -100, -3 -> return
                -2 -> { }
            }
            dialog?.dismiss()
        }
    }

    override fun onDialogClose(tag: String) {}
    /**
     * Returns without doing anything when there is no fragment manager. The chat id and user name
     * are passed to TalkFragment in its arguments.
     */
    fun openTalk(chatId: String?, userName: String) { val fm = fragmentManager?: return
        val talkFragment =  TalkFragment()
        val args = Bundle(); args.putString("chat_id", chatId); args.putString("user_name", userName)
        talkFragment.arguments = args
        val ft = fm.beginTransaction()
        // The container is chosen by the host type. For any other host, the transaction carries no
        // replace but is still added to the back stack and committed.
        if (activity != null) { if (activity is PopupWindowNewActivity) {
            ft.replace(R.id.popup_container, talkFragment, "fragment_talk")
        } else if (activity is MainActivity) { ft.replace(R.id.main_message_container, talkFragment, "fragment_talk") } }
        ft.addToBackStack(null); ft.commit()
    }
}
