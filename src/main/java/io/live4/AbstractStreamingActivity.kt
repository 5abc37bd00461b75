/*
 * Declares an abstract activity that extends BaseActivity and implements IStreamingActivity.
 */
package io.live4

import android.annotation.SuppressLint

@SuppressLint("Registered")
abstract class AbstractStreamingActivity : BaseActivity(), IStreamingActivity {

}
