/*
 * Feeds two main tabs to a ViewPager, titled from string resources at construction, and keeps only
 * the current page's fragment resumed.
 */
package app.popup

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.lorrevo.apps.popupnotifier.MyApplication
import com.lorrevo.apps.popupnotifier.R

class MainPagerAdapter(
	manager: FragmentManager
) : FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

	val pageTitles: ArrayList<CharSequence>
	var currentPosition: Int = 0

	/**
	 * コンストラクタ
	 */
	init {
		pageTitles = arrayListOf(
			MyApplication.instance.getString(R.string.tab_message),
			MyApplication.instance.getString(R.string.tab_menu)
		)
	}

	override fun getCount(): Int {
		return pageTitles.size
	}

	override fun getItem(position: Int): Fragment {
		// Any position other than 0 or 1 also gets a new menu page.
		return when (position) {
			0 -> MessageFragment()
			1 -> MainMenuFragment()
			else -> MainMenuFragment()
		}
	}

	override fun getPageTitle(position: Int): CharSequence {
		return pageTitles[position]
	}

	override fun setPrimaryItem(
		container: ViewGroup,
		position: Int,
		`object`: Any
	) {
		super.setPrimaryItem(container, position, `object`)
		// Tracks the page made primary last; it reads 0 before the first call.
		currentPosition = position
	}
}
