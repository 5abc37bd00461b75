/*
 * Shows the "connect phone" step of the how-to guide as an animated GIF and logs that step each
 * time its view is created. The help link and rewind button call back into the hosting
 * HowToGuideActivity, so this fragment only works inside that activity.
 */
package io.live4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import pl.droidsonroids.gif.GifImageView

class ConnectToPhoneFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // The unchecked cast throws if the fragment is attached to any other activity.
        val root = activity as HowToGuideActivity
        root.logTutorialStepEvent("connectPhone")

        val view = inflater.inflate(
                R.layout.fragment_video_guide, container, false)

        val gifView: GifImageView = view.findViewById(R.id.gifViewId)

        val getHelpText = view.findViewById(R.id.getHelp) as TextView
        val rewindButton = view.findViewById(R.id.btnDone) as Button

        gifView.setImageResource(R.drawable.connect_to_gopro)

        getHelpText.setOnClickListener {
            root.logOpenMessengerEvent("connectPhone")
            root.openGetHelpMessenger()
        }

        rewindButton.setText(R.string.rewind)

        // Jumps back to the first page with animation and sets swiping to all directions.
        rewindButton.setOnClickListener {
            root.viewPager.setCurrentItem(0, true)
            root.viewPager.swipeDirection = SwipeDirection.all
        }

        return view
    }
}
