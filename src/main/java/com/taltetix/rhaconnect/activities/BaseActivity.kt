/*
 * Provides a shared shell for activities. onCreate installs a base layout that holds a toolbar and
 * a container, and subclasses then inflate their own screen into that container with
 * setActivityView. The other helpers look up the same toolbar on each call to set its title,
 * change its visibility or attach cross and back handlers. setActivityView must run after
 * onCreate, because the container only exists once the base layout is set.
 */
package com.taltetix.rhaconnect.activities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.show

abstract class BaseActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

    }

    protected fun setActivityView(layoutId: Int, hideToolbar: Boolean = false){
        val inflater = this.layoutInflater
        val root = findViewById<FrameLayout>(R.id.base_activity_container)

        // Attaching with true places the subclass layout inside the container instead of replacing
        // the base layout.
        inflater.inflate(layoutId, root, true)

        findViewById<RHAToolbar>(R.id.base_toolbar).run {
            if(hideToolbar) gone() else visibility = View.VISIBLE
        }
    }

    /**
     * Returns null when no toolbar is found, otherwise Unit, so callers can tell whether the title
     * was applied.
     */
    protected fun setToolbarTitle(text: String): Unit? =
        findViewById<RHAToolbar>(R.id.base_toolbar)?.run {
            setText(text)
        }

    protected fun setToolbarTitle(textRef: Int): Unit? =
        findViewById<RHAToolbar>(R.id.base_toolbar)?.run {
            setText(getString(textRef))
        }

    protected fun goneToolbar(): Unit? =
        findViewById<RHAToolbar>(R.id.base_toolbar)?.run {
            gone()
        }

    protected fun hideToolbar(): Unit? =
        findViewById<RHAToolbar>(R.id.base_toolbar)?.run {
            hide()
        }

    protected fun showToolbar(): Unit? =
        findViewById<RHAToolbar>(R.id.base_toolbar)?.run {
            show()
        }

    /**
     * A handler is only wired when it is supplied, so passing null leaves any earlier handler on
     * that button in place.
     */
    protected fun updateToolbarAction(crossClick: (() -> Unit)? = null, backClick: (() -> Unit)? = null){
        crossClick?.also {
            findViewById<RHAToolbar>(R.id.base_toolbar)?.apply {
                setOnCrossClick { it() }
            }
        }
        backClick?.also {
            findViewById<RHAToolbar>(R.id.base_toolbar)?.apply {
                setOnBackClick { it() }
            }
        }
    }
}
