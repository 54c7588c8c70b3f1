/*
 * A radio button that handles its own touches: it consumes down, move and up events, and on
 * release it hands itself to its group and passes its view id to a callback. setInterface must be
 * called before the first release. Otherwise the release is logged and reported as a hard error
 * and nothing is selected; setGroup is optional.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatRadioButton
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import timber.log.Timber

class RHARadioButton : AppCompatRadioButton {
    private val TAG = RHARadioButton::class.java.simpleName

    /**
     * Set by setInterface and invoked with this view's id on release; while null, releases are
     * reported as errors.
     */
    private var callback: ((Int) -> Unit)? = null
    /**
     * Optional; when null, a release only invokes the callback.
     */
    private var radioGroup: RHARadioGroup? = null

    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attr: AttributeSet) : super(context, attr) { init(context) }
    constructor(context: Context, attr: AttributeSet, defStyle: Int) : super(context, attr, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Returning true consumes the event, so the view's own touch handling, including
                // its default click toggle, does not run; other actions such as cancel return
                // false.
                var intercept = false
                when(event.action)
                {
                    MotionEvent.ACTION_DOWN -> {
                        Timber.d("ACTION_DOWN $id")
                        intercept = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        Timber.d("ACTION_MOVE $id")
                        intercept = true
                    }
                    MotionEvent.ACTION_UP -> {
                        intercept = true
                        if(callback == null) {
                            Tracking.logException(TAG, "RhaError! No RhaTouchEventInterface set!")
                            RhaError.handleError("App.Radio Button touch event failure", RhaError.ErrorType.HARD, 0)
                        }
                        else
                        {
                            // The group is given this button before the callback runs.
                            radioGroup?.setRadioButton (this@RHARadioButton)
                            callback?.invoke(id)
                            Timber.d("ACTION_UP $id")
                        }
                    }
                }
                return intercept
            }
        })
    }

    /**
     * Adds only logging to the inherited toggle.
     */
    override fun toggle() {
        super.toggle()
        Timber.d("Setting toggle on button $id")
    }

    fun setInterface(callback: (Int) -> Unit) {
        this.callback = callback
    }

    fun setGroup(radioGroup : RHARadioGroup) {
        this.radioGroup = radioGroup
    }
}
