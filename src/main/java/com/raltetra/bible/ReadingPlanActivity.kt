package com.raltetra.bible

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import com.raltetra.bible.model.PlanDao
import com.raltetra.bible.plan.ReadingPlanFragment

class ReadingPlanActivity : BaseActivity() {

    companion object {
        private const val itemActive = 1
        private const val itemAll = 2
        private const val stateItem = "reading_plan.item"
    }

    private var current: ReadingPlanFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading_plan)
        title = "Reading plans"

        val bottomNav = findViewById<BottomNavigationView>(R.id.plan_bottom_nav)
        bottomNav.menu.add(0, itemActive, 0, "Today").setIcon(R.drawable.ic_check_circle_black_24dp)
        bottomNav.menu.add(0, itemAll, 1, "All plans").setIcon(R.drawable.ic_notifications_active_black_24dp)
        bottomNav.setOnNavigationItemSelectedListener { item ->
            show(item.itemId == itemActive)
            true
        }

        val first = savedInstanceState?.getInt(stateItem)
                ?: if (PlanDao.instance.getActivePlans().isNotEmpty()) itemActive else itemAll
        bottomNav.selectedItemId = first
        if (current == null) show(first == itemActive)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(stateItem, if (current?.activeOnly == true) itemActive else itemAll)
    }

    override fun onRestart() {
        super.onRestart()
        current?.reload()
    }

    private fun show(activeOnly: Boolean) {
        val fragment = ReadingPlanFragment.newInstance(activeOnly)
        current = fragment
        supportFragmentManager.beginTransaction().replace(R.id.plan_container, fragment).commit()
    }
}
