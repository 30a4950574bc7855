/*
 * Checks three things in InstructionActivity: its four-page step pager with the page dots, the
 * open-map link and the version text. JUnit makes a new instance for each test, so each test gets
 * its own activity, already set up through resume.
 */
package com.dorritec.polnav.bridge.wifi

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstructionActivityTest {
    private val activity = Robolectric.buildActivity(InstructionActivity::class.java).setup().get()

    @Test
    fun pagesShowTheFourStepsAndTheDotOfThePageShownLightsUp() {
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        val dots = listOf(R.id.image_view_dot_0, R.id.image_view_dot_1, R.id.image_view_dot_2, R.id.image_view_dot_3)
            .map { activity.findViewById<ImageView>(it) }
        assertEquals(4, pager.adapter!!.count)
        // Pages come out of order, so a dot lit by the page before has to go dark again, as when
        // page 3 follows page 0.
        for (page in listOf(0, 3, 1, 2)) {
            pager.setCurrentItem(page, false)
            shadowOf(Looper.getMainLooper()).idle()
            // Exactly the dot of the shown page is pressed: page 3 expects false, false, false,
            // true.
            assertEquals(dots.indices.map { it == page }, dots.map { it.isPressed })
            // The page is built into a throwaway FrameLayout, so its image can be read without
            // relying on which pages the pager holds.
            val view = pager.adapter!!.instantiateItem(FrameLayout(activity), page) as android.view.View
            val image = view.findViewById<ImageView>(R.id.image_view_pager_unit).drawable
            // Expects the ids of step_0 to step_3 to follow one another, so page 2 maps to step_0
            // + 2.
            assertEquals(R.drawable.step_0 + page, shadowOf(image).createdFromResId)
        }
    }

    @Test
    fun openMapStartsGoogleMapsOnlyWhenItIsInstalled() {
        val openMap = activity.findViewById<TextView>(R.id.text_view_open_map)
        openMap.performClick()
        // With no app able to take the intent, a click starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(maps)
        // Implicit activity intents match only filters that carry CATEGORY_DEFAULT, so the filter
        // needs it beside the geo scheme.
        shadowOf(activity.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("geo")
        })
        openMap.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("geo:0,0", started.dataString)
        assertEquals("com.google.android.apps.maps", started.`package`)
    }

    @Test
    fun theVersionShownIsTheManifests() {
        assertEquals("1.0", activity.findViewById<TextView>(R.id.text_view_version_name).text.toString())
    }
}
