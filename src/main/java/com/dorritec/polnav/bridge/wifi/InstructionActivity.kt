package com.dorritec.polnav.bridge.wifi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener

import timber.log.Timber

/**
 * Activity that guides the user through instruction pages.
 * Also displays the app version.
 */
class InstructionActivity : AppCompatActivity() {


    /**
     * Called by Android OS when this activity is created.
     *
     * @param savedInstanceState    saved state, if any
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.e("InstructionActivity:onCreate: ")
        setupWindowUi()
        setContentView(R.layout.instruction)
        setupView()
    }


    /**
     * Initializes some values of the window.
     */
    private fun setupWindowUi() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // statusBarColor only takes effect with this flag set and translucent status cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }


    /**
     * Initializes the views of the activity.
     */
    private fun setupView() {
        // open Google Maps when the text view is clicked
        findViewById<TextView>(R.id.text_view_open_map).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val location = Uri.parse("geo:0,0")
                val mapIntent = Intent(Intent.ACTION_VIEW, location)
                mapIntent.setPackage("com.google.android.apps.maps")
                // Without Maps installed no activity resolves, so the tap does nothing instead of
                // startActivity throwing.
                if (mapIntent.resolveActivity(packageManager) != null) {
                    startActivity(mapIntent)
                }
            }
        })


        // create pager adapter
        findViewById<ViewPager>(R.id.pager).adapter = CustomPagerAdapter(this)
        // The listener property is initialized when the activity is constructed, so it is already
        // set when onCreate runs even though it is declared below.
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(onPageChangeListener)


        // provide version name
        val versionName: String
        try {
            val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            versionName = packageInfo.versionName
            findViewById<TextView>(R.id.text_view_version_name).text = versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // On failure the exception text is shown in place of the version.
            findViewById<TextView>(R.id.text_view_version_name).text = e.toString()
        }
    }


    /**
     * Listener for page change in instruction view.
     */
    private val onPageChangeListener: OnPageChangeListener = object : OnPageChangeListener {
        // Position is the leftmost visible page, so while dragging back the previous dot lights up
        // before the swipe settles. Only positions 0 to 3 have dots.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // highlight the dot of the current page
            findViewById<ImageView>(R.id.image_view_dot_0).isPressed = position == 0
            findViewById<ImageView>(R.id.image_view_dot_1).isPressed = position == 1
            findViewById<ImageView>(R.id.image_view_dot_2).isPressed = position == 2
            findViewById<ImageView>(R.id.image_view_dot_3).isPressed = position == 3
        }

        override fun onPageSelected(position: Int) {
            // do nothing
        }

        override fun onPageScrollStateChanged(state: Int) {
            // do nothing
        }
    }


    /**
     * Class to handle pager adapter.
     *
     * @property[context]   app context
     */
    class CustomPagerAdapter(private val context: Context) : PagerAdapter() {

        /**
         * The order sets the page order and the size sets the page count, so the four entries must
         * match the four dots.
         */
        private val images = arrayListOf(
            R.drawable.step_0,
            R.drawable.step_1,
            R.drawable.step_2,
            R.drawable.step_3
        )

        override fun getCount(): Int {
            return images.size
        }

        /**
         * instantiateItem returns the page view itself as its key, so pages are matched by the
         * view.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated unattached because it is added explicitly below; attaching here as well
            // would add it twice.
            val view = layoutInflater.inflate(R.layout.viewpagerlayout, container, false)
            view.findViewById<ImageView>(R.id.image_view_pager_unit).setImageResource(images[position])
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as ConstraintLayout)
        }
    }
}
