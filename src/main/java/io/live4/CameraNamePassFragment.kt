/*
 * Shows the tutorial step where the user finds the camera's Wi-Fi name and password, choosing what
 * to display from the camera model picked earlier in PickCameraFragment. onCreateView logs the
 * step and inflates the guide layout. For some models it loads an animated guide into the GIF
 * view; for the others it sets a logo and calls switchViews to swap panels. Every button calls
 * back into the host HowToGuideActivity, so the fragment must be attached to that activity type or
 * the cast fails. The reset button opens a dialog that can send the user to a reset-help web page.
 */
package io.live4

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import pl.droidsonroids.gif.GifImageView

class CameraNamePassFragment : Fragment() {
    companion object {
        // Link to reset your GoPro Password
        private var RESET_PASSWORD_URI = "https://gopro.com/help/articles/block/How-to-Reset-the-Camera-s-Wi-Fi-Name-and-Password"

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val activity = activity as HowToGuideActivity
        activity.logTutorialStepEvent("getCamNamePasswd")
        val view: View = inflater.inflate(R.layout.fragment_video_guide, container, false)

        val gifView = view.findViewById(R.id.gifViewId) as GifImageView
        val cameraImg = view.findViewById(R.id.cameraImg) as ImageView
        // The model key is read from shared state on PickCameraFragment, so that choice must be
        // made before this screen is shown. A key with no branch falls to else and leaves both
        // image views as the layout inflated them.
        when (PickCameraFragment.cameraModelKey) {
            // Four models (H3, H4, H4S, HPLUS) get a logo instead of a GIF, and switchViews shows
            // the reset panel in place of the get-help panel.
            GoProCam.H3 -> {
                cameraImg.setImageResource(R.drawable.hero3_logo)
                switchViews(view)
            }
            GoProCam.H4 -> {
                val layoutParam = gifView.layoutParams
                layoutParam.height = 21
                cameraImg.setImageResource(R.drawable.gopro_camera)
                switchViews(view)
            }
            GoProCam.H4S -> {
                cameraImg.setImageResource(R.drawable.session_logo)
                switchViews(view)
            }
            // H5 and H2018 share one animation, while H5S, H6 and H7 each have their own.
            GoProCam.H5S -> {
                // Set up gif to show how to find GoPro camera's Name and Password
                gifView.setImageResource(R.drawable.hero5_session_wifi_name_password)
            }
            GoProCam.H5 -> {
                // Set up gif to show how to find GoPro camera's Name and Password
                gifView.setImageResource(R.drawable.hero5_2018_wifi_name_password)
            }
            GoProCam.H6 -> {
                // Set up gif to show how to find GoPro camera's Name and Password
                gifView.setImageResource(R.drawable.hero6_wifi_name_password)
            }
            GoProCam.H7-> {
                // Set up gif to show how to find GoPro camera's Name and Password
                gifView.setImageResource(R.drawable.hero7_wifi_name_password)
            }
            GoProCam.HPLUS-> {
                cameraImg.setImageResource(R.drawable.hero_plus_logo)
                switchViews(view)
            }
            GoProCam.H2018-> {
                // Set up gif to show how to find GoPro camera's Name and Password
                gifView.setImageResource(R.drawable.hero5_2018_wifi_name_password)
            }
            else -> {
            }
        }

        val getHelp = view.findViewById(R.id.getHelp) as TextView
        getHelp.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                // The help request is logged under the same step name as the screen, which ties it
                // to this step.
                activity.logOpenMessengerEvent("getCamNamePasswd")
                activity.openGetHelpMessenger()
            }
        })

        val btnDone = view.findViewById(R.id.btnDone) as Button
        btnDone.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                activity.toNextFragment()
            }
        })

        val btnReset = view.findViewById(R.id.noBtnId) as Button
        btnReset.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                activity.logTutorialStepEvent("forgotCamNamePasswd")
                resetPasswordDialog(activity)

            }
        })

        // The Yes and Done buttons both just advance the guide.
        val btnYes = view.findViewById(R.id.yesBtnId) as Button
        btnYes.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                activity.toNextFragment()
            }
        })

        return view
    }


    /**
     * Only the logo branches call this. It changes four visibilities at once, so the logo and
     * reset panel fully replace the GIF and the help panel.
     */
    private fun switchViews(view: View){
        val cameraImag = view.findViewById(R.id.cameraImg) as ImageView
        cameraImag.visibility = View.VISIBLE
        // Show camera logo instead of the GIF
        val gifView = view.findViewById(R.id.gifViewId) as GifImageView
        gifView.visibility = View.GONE
        // Show password reset panel for this specific camera
        val resetPasswordPanel = view.findViewById(R.id.resetPasswordPanelId) as LinearLayout
        resetPasswordPanel.visibility = View.VISIBLE
        //Hide get help panel
        val getHelpPanel = view.findViewById(R.id.getHelpPanelId) as LinearLayout
        getHelpPanel.visibility = View.GONE
    }

    /**
     * The title and message are fixed text, while the button labels come from string resources.
     */
    private fun resetPasswordDialog(activity: HowToGuideActivity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Camera Name & Password")
        builder.setMessage("Forgot your camera name and password?")
        builder.setPositiveButton(R.string.reset,object : DialogInterface.OnClickListener {

            // The event is logged before the dialog closes. An implicit VIEW intent then lets the
            // system pick a browser, and it starts through the fragment, so the fragment must
            // still be attached.
            override fun onClick(dialog: DialogInterface, which: Int) {
                activity.logTutorialStepEvent("resetCamNamePasswd")
                dialog.dismiss()
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(RESET_PASSWORD_URI))
                startActivity(browserIntent)
            }
        })
        // Close only dismisses the dialog and logs nothing, so backing out leaves no event.
        builder.setNegativeButton(R.string.close,object : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        })
        builder.create()
        builder.show()
    }


}
