/*
 * Tutorial page that records its step when its view is built, then routes the Next button and the
 * help link back to the hosting activity.
 */
package io.live4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment

class HowToConnectFragment: Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // The cast throws ClassCastException if this fragment is hosted by any other activity.
    val activity = activity as HowToGuideActivity

    activity.logTutorialStepWithoutCamera("howToConnect")

    val view: View = inflater.inflate(R.layout.fragment_howto_page1, container, false)

    view.findViewById<Button>(R.id.btnNext).setOnClickListener { activity.toNextFragment() }

    view.findViewById<TextView>(R.id.getHelp).setOnClickListener {
      activity.logOpenMessengerEvent("howToConnect")
      activity.openGetHelpMessenger()
    }

    return view
  }
}
