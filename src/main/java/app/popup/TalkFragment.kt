/*
 * Shows one chat's message history and acts on the dialogs it opens. onCreate reads the chat id
 * and user name from the arguments. onCreateView builds a ChatLoader for that chat, a TalkAdapter
 * over its items list and a PagingScrollListener that writes atBottom and calls markAsRead.
 * Dialogs built with PopupDialogBuilder report back through onResult, keyed by request code: 104
 * for the open-chat confirmation, 113 for a message's options and 112 for the delete confirmation.
 * The items list is shared by the adapter, the listener and the delete path, so each change to it
 * must be followed by an adapter notification.
 */
package app.popup

import android.app.Dialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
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
import com.lorrevo.apps.popupnotifier.SettingsActivity
import databinding.FragmentTalkBinding

class TalkFragment : Fragment(), DialogResultListener {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the !! reads in onViewCreated rely on
     * that order.
     */
    private var binding: FragmentTalkBinding? = null
    /**
     * Set by onResume and cleared by onPause, so it is true only while the fragment is resumed.
     */
    var resumed : Boolean = false
    /**
     * Set in onAttach, which runs before onCreateView, so the TalkAdapter receives this fragment;
     * it is cleared again in onDetach.
     */
    var instance: TalkFragment? = null
    lateinit var talkContent: ChatLoader
    lateinit var currentChatId : String
    lateinit var mUserName : String
    /**
     * Written by PagingScrollListener on every scroll and true while the last item is visible.
     */
    var atBottom : Boolean = false
    var adapter: TalkAdapter? = null
    var recyclerView : RecyclerView? = null

    override fun onResult(
        dialogTag: String,
        requestCode: Int,
        resultParams: Bundle,
        dlg: Dialog?,
        params: Bundle?
    ) {
        // Each code matches one passed to setRequestCode in this class, and params is the Bundle
        // that was given to setParams.
        when (requestCode) {
            // open-chat confirmation
            104 -> {
                // -1 opens the chat and -3 opens settings, matching the positive and neutral
                // labels set in openChatOrConfirm. -100 and -2 return without dismissing the
                // dialog, and any other value only dismisses it.
                val stat =  resultParams.getInt("result_bundle")
                when(stat) {
                    -100, -2 -> {
                    }
                    -1 -> {
                        openLineChat(
                            params?.getString("CHAT_ID"),
                            params?.getString("OPEN_CONFIRM_APP_PACKAGE")
                        )
                        if (dlg != null) {
                            dlg.dismiss()
                        }
                        return
                    }
                    -3 -> {
                        val intent = Intent(getActivity(), SettingsActivity::class.java)
                        if (dlg != null) {
                            dlg.dismiss()
                        }
                        startActivity(intent)
                        return
                    }
                    else -> {
                        if (dlg != null) {
                            dlg.dismiss()
                        }
                    }
                }
            }
            // talk item options menu
            113 -> {
                val stat =  resultParams.getInt("result_bundle")
                // 0 chains a delete confirmation and 1 copies the message text; any other value
                // falls through without dismissing.
                when(stat) {
                    0 -> {
                        if (dlg != null) {
                            dlg.dismiss()
                        }
                        // The same params are passed on, so case 112 can read
                        // dialog_talk_delete_id from them.
                        val builder2 =
                            PopupDialogBuilder(this@TalkFragment)
                        builder2
                            .setTitle(AppContextHolder.appContext().getString(R.string.common_delete))
                            .setMessage(AppContextHolder.appContext().getString(R.string.popup_delete_confirm))
                            .setRequestCode(112)
                            .setPositiveLabel(AppContextHolder.appContext().getString(R.string.common_delete))
                            .setNegativeLabel(AppContextHolder.appContext().getString(R.string.common_cancel))
                            .setParams(params)
                            .setCancelable(true)
                            .setAppIcon(true)
                            .show()

                        return
                    }
                    1 -> {
                        val messageText =
                            params?.getString("dialog_talk_delete_message") ?: ""
                        val cdItem = ClipData.Item(messageText)
                        val mimeType =
                            arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN)
                        val cd = ClipData(
                            ClipDescription("text_data", mimeType), cdItem
                        )
                        val clipboard: ClipboardManager? = AppContextHolder.appContext().getSystemService(
                                Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard?.setPrimaryClip(cd)
                        // The toast preview is capped at 20 characters: a 25-character message
                        // shows its first 20 plus "...", while a 12-character one is shown whole.
                        val max = if (messageText.length > 20) 20 else messageText.length
                        var disp = messageText.substring(0, max)
                        if (messageText.length > 20) disp += "..."
                        val text: String =  AppContextHolder.appContext().getString(R.string.toast_copied) + " : " + disp
                        Toast.makeText(
                            getContext(),
                            text,
                            Toast.LENGTH_SHORT
                        ).show()
                        if (dlg != null) {
                            dlg.dismiss()
                        }
                        return
                    }
                }
            }
            // delete confirmation
            112 -> {
                val stat =  resultParams.getInt("result_bundle")
                // -1 deletes and -2 only dismisses; -100 and -3 return without dismissing, and
                // anything else dismisses.
                when(stat) {
                    -100, -3 -> {
                    }
                    -1 -> {
                        try {
                            val messageId = params?.getString("dialog_talk_delete_id", null)
                            val historyStore =
                                TalkHistoryStore.getInstance(getContext())
                            historyStore.ensureDatabase()
                            // The chat id is looked up while the message row still exists. A null
                            // result makes chatId!! throw, and like any failure here it ends in
                            // the error toast before the in-memory list is touched.
                            val chatId : String? = historyStore.getChatId(messageId)
                            historyStore.deleteById(messageId)
                            NotifyUtils.deleteChatIfNoHistory(chatId!!)
                            val id = messageId ?: ""
                            // Removing from both items and itemsById keeps them in step. An id
                            // missing from the map gives null, which remove finds nothing to
                            // match, and notifyDataSetChanged redraws the shared list either way.
                            val messages = talkContent.items
                            val removeChat = talkContent.itemsById[id]
                            messages.remove(removeChat)
                            talkContent.itemsById.remove(id)
                            adapter?.notifyDataSetChanged()
                        } catch (e: Exception) {
                            Toast.makeText(
                                getContext(),
                                "ERROR : NP001 : NEW Delete Selected Talk",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        if (dlg != null) {
                            dlg.dismiss()
                        }
                        return
                    }
                    -2 -> {
                        if (dlg != null) {
                            dlg.dismiss()
                        }
                        return
                    }
                    else -> {
                        if (dlg != null) {
                            dlg.dismiss()
                        }
                    }
                }
            }
        }
    }

    override fun onDialogClose(dialogTag: String) {

    }

    fun markAsRead() {

        val userStore = UserStore.getInstance(AppContextHolder.appContext())
        userStore.ensureDatabase()

        val userId = currentChatId

        // Locking the store object serializes this update with other code that synchronizes on the
        // same instance. endTransaction in finally rolls the update back unless
        // setTransactionSuccessful was reached.
        synchronized(userStore) {
            userStore.database.beginTransaction()
            try {
                val values = ContentValues()
                values.put("unread_count",0)
                userStore.database.update(
                    "user",
                    values,
                    "_id = ?",
                    arrayOf(userId))
                userStore.database.setTransactionSuccessful()

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                userStore.database.endTransaction()
            }

        }

    }

    fun loadMoreMessages(scroll : Boolean) {
        // New rows are reported as inserted at the old end: 30 items before and 35 after gives
        // notifyItemRangeInserted(30, 5).
        val beforeCount = talkContent.items.size
        talkContent.loadPage(2)
        val afterCount = talkContent.items.size
        adapter?.notifyItemRangeInserted(beforeCount,afterCount - beforeCount)

        // With scroll set, the list jumps to its last item after the insert.
        if(scroll) {
            recyclerView?.scrollToPosition(talkContent.items.size - 1)
        }
    }

    fun openChatOrConfirm(user_id: String?, appPackage: String?) {
        val pref = PreferenceManager.getDefaultSharedPreferences(getActivity())
        // Confirmation is shown unless the preference is stored as false, and a missing key counts
        // as true.
        val isConfirm: Boolean = pref.getBoolean("open_line_talk_confirm", true)
        if (isConfirm) {
            val params = Bundle()
            // These keys are read back by onResult case 104 to open the chat once the user
            // confirms.
            params.putString("CHAT_ID",user_id)
            params.putString("OPEN_CONFIRM_APP_PACKAGE",appPackage)


            val builder2 =
                PopupDialogBuilder(this)
            builder2.setTitle(getString(R.string.popup_open_app_confirm_title))
                .setMessage(getString(R.string.popup_open_app_confirm_message))
                .setRequestCode(104)
                .setPositiveLabel(getString(R.string.common_open))
                .setNegativeLabel(getString(R.string.common_cancel))
                .setNeutralLabel(getString(R.string.common_settings))
                .setParams(params)
                .setCancelable(true)
                .setAppIcon(true).show()
            return
        }
        openLineChat(user_id, appPackage)
    }


    fun openLineChat(user_id: String?, appPackage: String?) {
        try {
            // A null id is sent as the text "null".
            val chat_id = user_id ?: "null"
            var intent = Intent(Intent.ACTION_VIEW)
            // The lite package is opened at its intro activity with no chat extras. Any other
            // package value, null included, targets the shortcut launcher with the chat id as
            // shortcutTargetId.
            if ((appPackage == "com.linecorp.linelite")) {
                intent.setClassName(
                    "com.linecorp.linelite",
                    "com.linecorp.linelite.ui.android.main.IntroActivity"
                )
            }
            else {
                intent.setClassName(
                    "jp.naver.line.android",
                    "jp.naver.line.android.activity.shortcut.ShortcutLauncherActivity"
                )
                intent.putExtra("shortcutType", "chatmid")
                intent.putExtra("shortcutTargetId", chat_id)
                intent.putExtra("shortcutTargetName", "")
                intent.putExtra("shortcutFromOS", false)
            }
            // When the target app or class is absent, startActivity throws and the catch shows the
            // not-installed toast.
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                getActivity(),
                getString(R.string.line_is_not_installed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        instance = this@TalkFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            // Arguments must be present. Otherwise both lateinit fields stay unset and
            // onCreateView throws when it reads currentChatId.
            currentChatId = arguments.getString("chat_id") ?: "0"
            mUserName = arguments.getString("user_name") ?: ""
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = FragmentTalkBinding.inflate(inflater, container, false)
        val root = binding!!.getRoot()
        val recyclerView: RecyclerView? = root.findViewById(R.id.popup_window_talk)
        // Each new view gets a fresh ChatLoader that replaces any earlier one, and the adapter and
        // listener below share its items list.
        talkContent =
            ChatLoader(currentChatId)
        if (recyclerView != null) {
            this.recyclerView = recyclerView
            recyclerView.setHasFixedSize(true)
            recyclerView.setLayoutManager(LinearLayoutManager(recyclerView.getContext()))
            adapter = TalkAdapter(talkContent.items, instance)
            recyclerView.setAdapter(adapter)
            // An empty chat is marked read here directly.
            if (talkContent.items.size <= 0) {
                markAsRead()
            }
            // Starts the list at its last item.
            recyclerView.scrollToPosition(talkContent.items.size - 1)

            recyclerView.addOnScrollListener(
                PagingScrollListener(
                    recyclerView.getLayoutManager() as LinearLayoutManager,
                    recyclerView.getAdapter() as TalkAdapter,
                    talkContent,
                    this
                )
            )

        }
        return binding!!.getRoot()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }



    override fun onDetach() {
        // Reading talkContent throws UninitializedPropertyAccessException if onCreateView never
        // ran, and the empty catch lets detach go on.
        try {
            talkContent.items.clear()
            talkContent.itemsById.clear()
        } catch (e: java.lang.Exception) {
        }
        instance = null
        adapter = null
        recyclerView = null
        super.onDetach()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // The host shows mUserName. A PopupWindowNewActivity gets it through setPopupName and has
        // its previous button relabelled, while a MainActivity gets it as tab title 0 and its
        // pager adapter is refreshed.
        if (activity != null) {
            if (activity is PopupWindowNewActivity) {
                (activity as PopupWindowNewActivity).setPopupName(mUserName)
                (activity as PopupWindowNewActivity).binding.previousButton
                    .setText(getString(R.string.open_talk_list))
            }
            else if (activity is MainActivity) {
                val adapter = (activity as MainActivity).mTabsPagerAdapter
                adapter.pageTitles[0] = mUserName
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button row is hidden when the host is a PopupWindowNewActivity.
        if (activity != null && activity is PopupWindowNewActivity) {
            binding!!.buttons.visibility = View.GONE
        }
        binding!!.mainMessagePreviousButton.setOnClickListener(FragmentClickListener(this,1))
        binding!!.mainMessageAppOpenButton.setOnClickListener(FragmentClickListener(this,0))
    }
}
